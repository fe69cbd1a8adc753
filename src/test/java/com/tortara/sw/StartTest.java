/*
 * Tests MainActivity's start and its links to the engine: the splash and engine view, the offline
 * prompt and the return from settings, the self-managed update answer, splash updates driven by
 * JSBridge and loading messages, the quit and init-error dialogs, replies gated on JS init,
 * permission checks and requests, and the pay log. Each test starts its activity through Engine,
 * except the JS-init test, which builds it directly so that init is not sent. It then inspects
 * views, dialogs and Robolectric logs. Static state such as mSplashDialog and JSBridge.nJsInited
 * lives across tests in the process.
 */
package com.tortara.sw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import layaair.game.Market.GameEngine;
import layaair.game.config.config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The start, the splash, the prompts and the engine's bridge. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsSplashThenEngineViewWithItsOptions() throws Exception {
		Field logger = Logger.class.getDeclaredField("_instance");
		logger.setAccessible(true);
		logger.set(null, null); // a new process: the log file is begun again
		MainActivity activity = Engine.start();

		// The start records the activity in a static field and makes CrashHandler the default
		// uncaught-exception handler.
		assertSame(activity, MainActivity.dipanMainAct);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		assertTrue(MainActivity.mSplashDialog.isShowing());
		// mPlugin is private, so it is read by reflection to check the GameEngine's proxy and
		// options.
		Field plugin = MainActivity.class.getDeclaredField("mPlugin");
		plugin.setAccessible(true);
		GameEngine engine = (GameEngine) plugin.get(activity);
		assertTrue(engine.proxy instanceof RuntimeProxy);
		assertEquals("false", engine.options.get("localize"));
		assertTrue(engine.options.get("gameUrl").endsWith("/runtime.json"));
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The engine's view must be the first child of the content frame.
		assertSame(engine.game_plugin_get_view(), content.getChildAt(0));

		File log = new File(HttpUrl.getLogsPath("") + "log_1.txt");
		// The log file is written off the main thread, so the test polls until it is non-empty.
		Engine.waitFor("log_1.txt written", () -> log.exists() && log.length() > 0);
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Begin"));
	}

	@Test
	public void offlineStartAsksForNetworkSettings() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved so it can be set again later to bring the device back online.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network makes the start treat the device as offline and show the prompt.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity activity = Engine.start();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getTitle().toString().startsWith("连接失败"));
		dialog.onBackPressed(); // the back key leaves it up: a choice is needed
		assertTrue(dialog.isShowing());
		// The positive button opens wireless settings for a result, with AR_CHECK_UPDATE as the
		// request code.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Engine.idle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.intent.getAction());
		assertEquals(MainActivity.AR_CHECK_UPDATE, settings.requestCode);

		// Back online, the return from settings reruns the check, which starts the engine.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		// Only the request code matters here; a result code of 0 with null data still reruns the
		// check.
		activity.onActivityResult(settings.requestCode, 0, null);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// A child in the content frame shows that the engine view was added.
		assertTrue(content.getChildCount() > 0);

		// Offline on a rerun it asks again, and 否 finishes.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.onActivityResult(settings.requestCode, 0, null);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// A new dialog is built for each prompt rather than the old one being shown again.
		assertFalse(again == dialog);
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Engine.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void selfManagedUpdateHandsOnAutoUpdateAnswer() {
		MainActivity activity = Engine.start();
		// With IsHandleUpdateAPK=1 loaded, checkApkUpdate answers 1 before it returns and logs a
		// line starting with ">>>" under the empty tag.
		config.GetInstance().init(new ByteArrayInputStream("IsHandleUpdateAPK=1\n".getBytes()));
		// An array, so the lambda can write the answer.
		final int[] answer = {0};
		activity.checkApkUpdate(activity, value -> answer[0] = value);
		assertEquals(1, answer[0]);
		assertTrue(ShadowLog.getLogsForTag("").stream().anyMatch(item -> item.msg.startsWith(">>>")));
	}

	@Test
	@Config(instrumentedPackages = "com.tortara.sw") // its System.currentTimeMillis follows the looper's clock
	public void splashFollowsTheEngine() {
		MainActivity activity = Engine.start();
		SplashDialog splash = MainActivity.mSplashDialog;
		ImageView fill = splash.findViewById(R.id.loading_icon_160);
		ImageView head = splash.findViewById(R.id.loading_icon_162);

		// Progress is clamped to 0..100 and scaled by 100 into the drawable level: 150 gives
		// 10000, -3 gives 0 and 50 gives 5000.
		JSBridge.loading(150);
		Engine.idle();
		assertEquals(10000, fill.getDrawable().getLevel());
		JSBridge.loading(-3);
		Engine.idle();
		assertEquals(0, fill.getDrawable().getLevel());
		JSBridge.loading(50);
		Engine.idle();
		assertEquals(5000, fill.getDrawable().getLevel());
		// Positions are scaled from a 720-px design width; at 720 px the factor is 1 and the head
		// at 50% lands at (720-636)/2 + 318 - 20.5 + 5 = 344.5.
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		float factor = width / 720.0f;
		assertEquals((width - factor * 636) / 2 + factor * 318 - factor * 41 / 2 + factor * 5, head.getX(), 0.01);

		JSBridge.bgColor("#102030");
		Engine.idle();
		ColorDrawable background = (ColorDrawable) splash.findViewById(R.id.layout).getBackground();
		// The parsed colour gets full alpha, so "#102030" becomes 0xFF102030.
		assertEquals(0xFF102030, background.getColor());
		JSBridge.bgColor("#123"); // a form that Color.parseColor refuses leaves the colour as it was
		Engine.idle();
		assertEquals(0xFF102030, ((ColorDrawable) splash.findViewById(R.id.layout).getBackground()).getColor());

		Engine.send(NDKPlatform.Social_SIGN_LOADING_TIPS_1, "first");
		// The value "3" is not shown as text: tip_2 shows the loading_tips_3 string resource
		// instead.
		Engine.send(NDKPlatform.Social_SIGN_LOADING_TIPS_2, "3");
		Engine.send(NDKPlatform.Social_SIGN_LOADING_TIPS_3, "third");
		assertEquals("first", ((TextView) splash.findViewById(R.id.tip_1)).getText().toString());
		assertEquals(activity.getString(R.string.loading_tips_3),
				((TextView) splash.findViewById(R.id.tip_2)).getText().toString());
		assertEquals("third", ((TextView) splash.findViewById(R.id.tip_3)).getText().toString());

		// Dismissed no sooner than 2 s after it was shown.
		Engine.send(NDKPlatform.Social_SIGN_CLOSE_LOADING, "");
		// The looper clock moves only with idleFor, so after 1900 ms the splash still shows, and a
		// further 200 ms passes the limit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertTrue(splash.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(splash.isShowing());
	}

	@Test
	public void backAsksToQuitAndNoKeepsPlaying() {
		MainActivity activity = Engine.start();
		// The back key on the splash shows the quit prompt.
		MainActivity.mSplashDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Engine.idle();
		assertEquals("Quit the game?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Reset, so that getLatestAlertDialog can only return the prompt shown for CLOSE_APP.
		ShadowAlertDialog.reset();
		Engine.send(NDKPlatform.Social_SIGN_CLOSE_APP, "");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit the game?", shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "No"
		Engine.idle();
		assertFalse(prompt.isShowing());
		// Answering "No" closes the prompt and the activity keeps running.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void engineInitErrorShowsNetworkFailure() {
		Engine.start();
		Engine.send(NDKPlatform.Social_SIGN_LAYA_INIT_ERROR, "");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("A network failure occurred"));
		// In the init-error dialog the negative button reads "Yes".
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void repliesReachTheEngineOnlyAfterJsInit() {
		// Reset without Engine.start, so JS init is not sent until the test sends it.
		JSBridge.nJsInited = 0;
		Robolectric.buildActivity(MainActivity.class).setup();
		Engine.send(NDKPlatform.Social_SIGN_Check_Permission, "storage");
		// Before JS init the reply is never logged to ConchJNI.
		assertTrue(Engine.replies(NDKPlatform.Social_SIGN_Check_Permission).isEmpty());

		Engine.send(NDKPlatform.Social_SIGN_JS_INIT, "");
		Engine.send(NDKPlatform.Social_SIGN_Check_Permission, "storage");
		// The reply is type 40 with result 1 and the value "storage:0", Base64-encoded without
		// line wrapping, and it is matched exactly in the log.
		String encoded = Base64.encodeToString("storage:0".getBytes(), Base64.NO_WRAP);
		assertTrue(ShadowLog.getLogsForTag("ConchJNI").stream()
				.anyMatch(item -> item.msg.equals("javaCallNative(40,1,\"" + encoded + "\")")));

		// testString returns a fixed string, and the last ConchJNI entry is java2js('abc').
		assertEquals("LayaBox", JSBridge.testString("hello"));
		assertEquals("java2js('abc')", ShadowLog.getLogsForTag("ConchJNI").get(ShadowLog.getLogsForTag("ConchJNI").size() - 1).msg);
	}

	@Test
	public void permissionsAreCheckedAndRequested() {
		MainActivity activity = Engine.start();
		Engine.send(NDKPlatform.Social_SIGN_Check_Permission, "phone");
		// The phone permission was never granted, so its value is 0; storage was granted just
		// before its check, so it gives 1.
		assertEquals("1:phone:0", Engine.last(NDKPlatform.Social_SIGN_Check_Permission));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Engine.send(NDKPlatform.Social_SIGN_Check_Permission, "storage");
		assertEquals("1:storage:1", Engine.last(NDKPlatform.Social_SIGN_Check_Permission));

		Engine.send(NDKPlatform.Social_SIGN_Grant_Permission, "phone");
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
		// A denial result of -1 is passed on as the reply's value.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
		assertEquals("1:phone:-1", Engine.last(NDKPlatform.Social_SIGN_Grant_Permission));
	}

	@Test
	public void googlePayLogNeedsProductAndParam() {
		Engine.start();
		Engine.send(NDKPlatform.Social_SIGN_GOOGLE_PAY, "gems_100");
		// A product without a param logs nothing; "id|param" logs both fields under the IABBuy
		// tag.
		assertTrue(ShadowLog.getLogsForTag("JSBridge IABBuy").isEmpty());
		Engine.send(NDKPlatform.Social_SIGN_GOOGLE_PAY, "gems_100|order-7");
		assertEquals("productId: gems_100,parm:order-7", ShadowLog.getLogsForTag("JSBridge IABBuy").get(0).msg);
	}
}
