/*
 * Captures System.out while GetVersionCode.main runs, restoring the original stream in finally
 * even if main throws, and checks that the trimmed output is exactly 2.7.0.
 */
package air.jp.mbga.a12015865.lite;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GetVersionCodeTest {

    @Test
    public void printsItsVersion() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            GetVersionCode.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertEquals("2.7.0", out.toString().trim());
    }
}
