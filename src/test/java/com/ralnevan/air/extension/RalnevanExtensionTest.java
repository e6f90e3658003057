package com.ralnevan.air.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Acts as the AIR runtime: creates the extension's context on a host activity and calls its functions. */
@RunWith(RobolectricTestRunner.class)
public class RalnevanExtensionTest {
	private final List<String> events = new ArrayList<String>();
	private FREContext context;

	@Before
	public void setUp() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		context = new RalnevanFREExtension().createContext(null);
		context.attach(host, new FREContext.StatusEventListener() {
			@Override
			public void onStatusEvent(FREContext ctx, String code, String level) {
				events.add(level.isEmpty() ? code : code + " " + level);
			}
		});
	}

	private void call(String name, Object... args) throws Exception {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			objects[i] = args[i] instanceof Double ? FREObject.newObject((Double) args[i]) : FREObject.newObject((String) args[i]);
		}
		context.getFunctions().get(name).call(context, objects);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sdkErrorGoesToTheErrorId() throws Exception {
		call("RalnevanAdEventReporter_sendCustomEvent", "", "ok", "err");
		assertEquals(Arrays.asList("err [{\"code\":400,\"description\":\"Bad request\"}]"), events);
	}

	@Test
	public void argumentErrorGoesToExceptionOnly() throws Exception {
		assertEquals(23, context.getFunctions().size());
		call("RalnevanAdEventReporter_sendCustomEvent", "", "ok", "err", "extra");
		call("Profanity_checkProfanity", "text", "ok");
		call("Leaderboard_updateCurrentUserScore", "board", "many", "ok", "err");
		call("People_getUsers", "u1", "ok", "err");
		call("Ralnevan_openUpgradeDialog", 2.0, "dismissed");
		assertEquals(5, events.size());
		for (String event : events) {
			assertTrue(event, event.startsWith("exception "));
		}
	}
}
