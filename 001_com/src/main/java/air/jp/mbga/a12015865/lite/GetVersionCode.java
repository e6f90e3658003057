/*
 * Prints the version string 2.7.0 to standard output and nothing else.
 */
package air.jp.mbga.a12015865.lite;

public class GetVersionCode {

    public static void main(String[] args) {
        System.out.println("2.7.0");
    }
}
