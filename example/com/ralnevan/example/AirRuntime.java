/*
 * Drives AIR native extensions under Robolectric from a text script. The constructor initializes
 * each FREExtension, creates a context, attaches it to the host activity with a listener that
 * prints status events, and keeps the contexts in order. run reads the calls file line by line;
 * call turns each line's tokens into FREObjects, invokes the first context that has the named
 * function and prints its result. After each call, settle pumps the main looper and launches the
 * activities the call started, so asynchronous results and events print before the next line.
 */
package com.ralnevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the AIR runtime on the host activity: creates each extension's context through its
 * FREExtension, calls the functions a calls file names (one call a line: name and arguments) and
 * prints each event dispatched back. Arguments: 12 (int), 1.5 (Number), true/false, [a,b] (Array of
 * strings), "text with spaces", or a plain word (String).
 */
final class AirRuntime {

    /**
     * The alternatives are tried in order: quoted text (group 1, quotes dropped, may be empty), a
     * bracketed list (group 2), or any run of non-space (group 3). For example, login "a b" [x,y]
     * 3 gives login, a b, x,y and 3.
     */
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|\\[([^\\]]*)\\]|(\\S+)");

    private final Activity host;
    private final List<FREContext> contexts = new ArrayList<FREContext>();

    AirRuntime(Activity host, FREExtension... extensions) {
        this.host = host;
        for (FREExtension extension : extensions) {
            extension.initialize();
            FREContext context = extension.createContext(null);
            context.attach(host, new FREContext.StatusEventListener() {
                @Override
                public void onStatusEvent(FREContext ctx, String code, String level) {
                    // The level is printed only when it is non-empty, as in "  event LOGIN ok" or
                    // "  event LOGIN".
                    System.out.println("  event " + code + (level == null || level.isEmpty() ? "" : " " + level));
                }
            });
            contexts.add(context);
        }
    }

    void run(String callsFile) throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader(callsFile));
        try {
            for (String line; (line = reader.readLine()) != null;) {
                line = line.trim();
                // Trimming first lets indented comments and whitespace-only lines be skipped too.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                call(line);
            }
        } finally {
            reader.close();
        }
    }

    private void call(String line) throws Exception {
        Matcher m = TOKEN.matcher(line);
        // run skips empty lines, so this find always succeeds. m.group() is the whole match, so a
        // quoted name keeps its quotes.
        m.find();
        String name = m.group();
        List<FREObject> args = new ArrayList<FREObject>();
        while (m.find()) {
            // Quoted tokens stay strings even when they look like numbers: "12" in quotes is a
            // String, while a bare 12 is an int.
            args.add(m.group(1) != null ? FREObject.newObject(m.group(1))
                    : m.group(2) != null ? array(m.group(2)) : value(m.group(3)));
        }
        System.out.println(line);
        // Contexts are searched in the order the extensions were given; the first one with the
        // name wins, and later ones are not called.
        for (FREContext context : contexts) {
            FREFunction function = context.getFunctions().get(name);
            if (function != null) {
                FREObject result = function.call(context, args.toArray(new FREObject[0]));
                if (result != null) {
                    System.out.println("  returned " + text(result));
                }
                // Settling also runs when the result is null, so posted work finishes before the
                // next line.
                settle();
                return;
            }
        }
        // When no context has the function, nothing is settled.
        System.out.println("  no such function");
    }

    /**
     * Tries a string, then a boolean, then a number; a value that is none of these lets the last
     * FRETypeMismatchException propagate out of run.
     */
    private static String text(FREObject value) throws Exception {
        try {
            return value.getAsString();
        } catch (FRETypeMismatchException notString) {
            try {
                return String.valueOf(value.getAsBool());
            } catch (FRETypeMismatchException notBool) {
                return String.valueOf(value.getAsDouble());
            }
        }
    }

    private static FREObject value(String token) throws Exception {
        // The checks run in order: "12" becomes an int and "1.5" or "-.5" a double, while "1." and
        // "1e3" stay strings. Digits beyond the int range make parseInt throw
        // NumberFormatException.
        if (token.matches("-?\\d+")) {
            return FREObject.newObject(Integer.parseInt(token));
        } else if (token.matches("-?\\d*\\.\\d+")) {
            return FREObject.newObject(Double.parseDouble(token));
        } else if (token.equals("true") || token.equals("false")) {
            return FREObject.newObject(Boolean.parseBoolean(token));
        }
        return FREObject.newObject(token);
    }

    private static FREObject array(String items) throws Exception {
        // "[]" or "[ ]" gives an empty Array rather than one empty string. Items are trimmed but
        // never typed, so "[1, 2]" gives the strings "1" and "2".
        String[] parts = items.trim().isEmpty() ? new String[0] : items.split(",");
        FREArray array = FREArray.newArray(parts.length);
        for (int i = 0; i < parts.length; i++) {
            array.setObjectAt(i, FREObject.newObject(parts[i].trim()));
        }
        return array;
    }

    /**
     * Runs what the call posted (waiting a little for answers from the network), and launches the
     * activities it started, as Android would.
     */
    @SuppressWarnings("unchecked")
    private void settle() throws Exception {
        // Always runs 20 rounds of 25 ms, about half a second per call; each round idles the main
        // looper and launches at most one started activity.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(host).getNextStartedActivity();
            // Implicit intents without a component are skipped, not launched.
            if (started == null || started.getComponent() == null) {
                continue;
            }
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
            // setup takes the activity through creation to the resumed state, and the looper is
            // idled again so that its posted work runs.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, started).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // An activity that finished itself during setup or the idled work is torn down through
            // pause, stop and destroy; one still running stays alive.
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
            }
        }
    }
}
