/*
 * Tests the log file appended by 8116, the upload done by 8117, the crash file written on 8124 and
 * uploaded at the next start, and the HttpUrl helpers. A loopback HttpServer records each /upload
 * body, answers /fail with 500 and echoes other bodies, and Log_Upload_Url points at it. setUp
 * clears the _instance field of CrashHandler and Logger by reflection, so each test begins as a
 * fresh process would. tearDown restores the default uncaught-exception handler, which
 * Engine.start replaces with CrashHandler.
 */
package com.tortara.sw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Logs (8116, 8117, 8124 and the crash upload at the next start) and HttpUrl. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {
	private HttpServer server;
	private String base;
	/**
	 * Upload bodies in arrival order; copy-on-write because the server thread appends while
	 * waitFor polls from the test thread.
	 */
	private final List<String> uploads = new CopyOnWriteArrayList<>();
	/**
	 * Saved so that tearDown can undo the CrashHandler that Engine.start installs as the default
	 * handler.
	 */
	private Thread.UncaughtExceptionHandler original;

	@Before
	public void setUp() throws Exception {
		original = Thread.getDefaultUncaughtExceptionHandler();
		newProcess(CrashHandler.class);
		newProcess(Logger.class);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = ex.getRequestURI().getPath();
			if (path.equals("/upload")) {
				uploads.add(body);
			}
			// Echoes "got:BODY\nend"; httpHelpers shows executeHttpPost returning it without the
			// newline, as "got:a=1&b=2end".
			byte[] reply = ("got:" + body + "\nend").getBytes(StandardCharsets.UTF_8);
			// /fail answers 500, so executeHttpPost returns null for it.
			ex.sendResponseHeaders(path.equals("/fail") ? 500 : 200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		NDKPlatform.Log_Upload_Url = base + "/upload";
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(original);
		server.stop(0);
	}

	/** A new process: the singleton's static instance is gone. */
	private static void newProcess(Class<?> singleton) throws Exception {
		// A private static field, reached by reflection; getDeclaredField throws if the class has
		// no _instance.
		java.lang.reflect.Field f = singleton.getDeclaredField("_instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	private static String read(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// A missing or unreadable file reads as empty, so a waitFor on its contents simply
			// keeps polling.
			return "";
		}
	}

	private String upload(String fileName) {
		for (String body : uploads) {
			// Finds an upload by the filename of its multipart file part, or returns null when no
			// such upload has arrived yet.
			if (body.contains("name=\"file\";filename=\"" + fileName + "\"")) {
				return body;
			}
		}
		return null;
	}

	@Test
	public void logLineIsAppendedAndUploaded() throws Exception {
		Engine.start();
		String log = HttpUrl.getLogsPath("") + "log_1.txt";
		Engine.send(NDKPlatform.Social_SIGN_JS_LOG, "first line");
		Engine.waitFor("8116 appended", () -> read(log).contains("first line"));
		// A fresh Logger begins the file with a --Begin-- marker.
		assertTrue(read(log).contains("--Begin--"));
		// 8116 only appends to the file and posts nothing.
		assertTrue(uploads.isEmpty());

		Engine.send(NDKPlatform.Social_SIGN_JS_LOG_AND_UPLOAD, "second line");
		// The upload runs on another thread, so the test polls until it arrives.
		Engine.waitFor("8117 uploaded", () -> upload("app_log.txt") != null);
		String body = upload("app_log.txt");
		assertTrue(body.contains("first line") && body.contains("second line"));
		String trackId = Locale.getDefault().getCountry() + "_" + Build.MODEL;
		// The parm field carries country_model: a US locale gives "US_" followed by Build.MODEL.
		assertTrue(body.contains("name=\"parm\"\r\n\r\n" + trackId + "\r\n"));
		assertTrue(read(log).contains("second line"));
	}

	@Test
	public void crashIsWrittenAndUploadedAtNextStart() throws Exception {
		List<Throwable> handed = new CopyOnWriteArrayList<>();
		// Installed before start, so CrashHandler, which start makes the default, passes
		// exceptions on to this handler; the single entry shows that the second start did not
		// chain it twice.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
		Engine.start();
		// The activity starts again in the same process, so init runs twice.
		Engine.start();
		Throwable crash = null;
		try {
			// The exception thrown while handling 8124 escapes through the looper idle into this
			// call.
			Engine.send(NDKPlatform.Social_SIGN_TEST_CRASH, "");
			fail("8124 did not crash");
		} catch (RuntimeException e) {
			crash = e;
		}
		assertTrue(crash instanceof ArithmeticException);
		// As Android does with an exception out of the main looper.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertEquals(1, handed.size());
		assertSame(crash, handed.get(0));
		String crashFile = HttpUrl.getLogsPath("") + "crash_app.txt";
		assertTrue(read(crashFile).contains("java.lang.ArithmeticException"));
		// The stack trace names the frame NDKPlatform.CallConentToSocial, spelled as in the code.
		assertTrue(read(crashFile).contains("NDKPlatform.CallConentToSocial"));
		// In the crashing process the crash is only written to disk, not uploaded.
		assertTrue(uploads.isEmpty());

		// Clearing only Logger and starting again makes the start upload the crash file found on
		// disk and then delete it.
		newProcess(Logger.class);
		Engine.start();
		Engine.waitFor("crash uploaded", () -> upload("app_crash.txt") != null);
		assertTrue(upload("app_crash.txt").contains("java.lang.ArithmeticException"));
		assertFalse(new File(crashFile).exists());
	}

	@Test
	public void httpHelpers() throws Exception {
		Engine.start();
		assertEquals("got:a=1&b=2end", HttpUrl.executeHttpPost(base + "/reply", "a=1&b=2"));
		// A non-2xx status gives null instead of the body.
		assertNull(HttpUrl.executeHttpPost(base + "/fail", "a=1"));

		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.txt");
		assertTrue(file.createNewFile());
		HttpUrl.delFile(file.getPath());
		assertFalse(file.exists());
		// Deleting a file that is already gone must not throw.
		HttpUrl.delFile(file.getPath());

		String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		String pack = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(perm);
		// With storage permission denied, both helpers return the private data path, ignoring the
		// file name and package.
		assertEquals(MainActivity.getPrivateDataPath(), HttpUrl.getLogsPath("a.txt"));
		assertEquals(MainActivity.getPrivateDataPath(), HttpUrl.getLogsPathByPackName("a.txt", "p.q"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perm);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted, no storage root is prefixed and the file name is left off.
		assertEquals("/gametrendlogs/" + pack + "/", HttpUrl.getLogsPath(""));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String sd = Environment.getExternalStorageDirectory().getPath() + "/gametrendlogs/";
		// Mounted storage gives the external directory, then /gametrendlogs/, the package and the
		// name; getLogsPathByPackName puts the given package in place of the app's own.
		assertEquals(sd + pack + "/a.txt", HttpUrl.getLogsPath("a.txt"));
		assertEquals(sd + "p.q/a.txt", HttpUrl.getLogsPathByPackName("a.txt", "p.q"));
	}
}
