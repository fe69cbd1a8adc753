package com.tortara.sw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Test helper: plays the engine's part. It starts MainActivity as Android does, sends messages
 * through JSBridge.nativeCallJava and reads the replies that reached ConchJNI.RunJS.
 */
final class Engine {
	/**
	 * Matches one reply as logged, e.g. javaCallNative(40,1,"<Base64>"): group 1 is the type,
	 * group 2 the result (may be negative), group 3 the Base64 value.
	 */
	private static final Pattern REPLY = Pattern.compile("javaCallNative\\((\\d+),(-?\\d+),\"([^\"]*)\"\\)");

	/** Starts MainActivity (created, started, resumed, visible) and sends 8123, JS init. */
	static MainActivity start() {
		// Cleared so replies are held back until the 8123 sent below; statics can outlive a test.
		JSBridge.nJsInited = 0;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		send(NDKPlatform.Social_SIGN_JS_INIT, "");
		return controller.get();
	}

	/** The engine's call: JSBridge.nativeCallJava, then the main looper runs what it posted. */
	static void send(int type, String value) {
		JSBridge.nativeCallJava(type, value);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each reply of this type that reached RunJS, as "result:value" with the value decoded. */
	static List<String> replies(int type) {
		// Runs what other code posted to the main looper first, so those replies are in the log
		// before it is read.
		idle();
		List<String> found = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ConchJNI")) {
			Matcher m = REPLY.matcher(item.msg);
			if (m.matches() && Integer.parseInt(m.group(1)) == type) {
				// For example "storage:0" encoded under type 40 with result 1 gives "1:storage:0".
				found.add(m.group(2) + ":" + new String(Base64.decode(m.group(3), Base64.DEFAULT)));
			}
		}
		return found;
	}

	/** The last reply of this type, or null when there is none. */
	static String last(int type) {
		List<String> found = replies(type);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	/** The n-th reply of this type, waiting for replies that other threads post back. */
	static String await(int type, int n) throws InterruptedException {
		// Each poll calls replies(), which also idles the main looper, so replies that other
		// threads post there can land.
		waitFor(type + " reply " + n, () -> replies(type).size() >= n);
		List<String> found = replies(type);
		// Exactly n: an extra reply fails here, and the message lists them all.
		assertEquals(found.toString(), n, found.size());
		return found.get(n - 1);
	}

	/** Waits up to 10 s for work on other threads, then checks that it is done. */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// 500 polls of 20 ms make the 10 s limit.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(what, done.getAsBoolean());
	}

	private Engine() {
	}
}
