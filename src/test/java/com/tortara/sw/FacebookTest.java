/*
 * Tests Facebook login, friend lists, game invites, link sharing and feed posts, either by sending
 * messages through Engine or by calling FaceBookSDK directly. Each Facebook screen is answered
 * with answer(), and the test then reads the Base64-decoded replies that Engine collects from the
 * ConchJNI log as "result:value", with 1 for success and 0 for failure. Graph calls go to a
 * loopback HttpServer set as GraphRequest's base URL. That server records each request in
 * graphRequests and answers it with the next queued body from graphReplies, so a test must queue
 * one body per Graph call before it triggers the call.
 */
package com.tortara.sw;

import static com.facebook.CallbackManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Facebook login, friends, invites, sharing and feed posts, with a loopback Graph server. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * Bodies the handler hands out, one per Graph request in queue order; the queue is concurrent
	 * because the handler runs on the server's thread, not the test's.
	 */
	private final Queue<String> graphReplies = new ConcurrentLinkedQueue<>();
	/**
	 * Each request recorded as "METHOD URI BODY" in arrival order and read by index; copy-on-write
	 * lets the test read while the server thread appends.
	 */
	private final List<String> graphRequests = new CopyOnWriteArrayList<>();
	private HttpServer graph;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 0 asks HttpServer for its
		// default queue length.
		graph = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		graph.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			graphRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			byte[] reply = graphReplies.remove().getBytes(StandardCharsets.UTF_8);
			// Any body containing "error" is sent with status 400, so the SDK's error path sees a
			// failed response; every other body gets 200.
			exchange.sendResponseHeaders(new String(reply).contains("\"error\"") ? 400 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		graph.start();
		// Graph requests resolve against this base, so the recorded URIs begin with the version
		// path, as in /v3.2/me.
		System.setProperty(GraphRequest.BASE_URL_PROPERTY, "http://127.0.0.1:" + graph.getAddress().getPort());
		activity = Engine.start();
		// The current token and FaceBookSDK's statics outlive a test.
		LoginManager.getInstance().logOut();
		// Drains every start-for-result left over from startup, so answer() later pops the screen
		// the test triggered rather than an older one; the loop body is empty because each call
		// removes the entry it returns.
		while (shadowOf(activity).getNextStartedActivityForResult() != null) {
		}
	}

	@After
	public void tearDown() {
		// stop(0) closes without waiting, and clearing the property keeps the next test from
		// reaching a closed port.
		graph.stop(0);
		System.clearProperty(GraphRequest.BASE_URL_PROPERTY);
	}

	@Test
	public void loginRepliesWithTheUser() throws Exception {
		// Queued before the send because the /me call that follows the login is answered from this
		// queue.
		graphReplies.add("{\"id\":\"42\",\"email\":\"ann@example.com\",\"name\":\"Ann\"}");
		Engine.send(100, "");
		// The login screen must be answered before the login can finish; its request intent shows
		// which read permissions were asked for.
		Intent screen = answer(ACTION_LOGIN, Activity.RESULT_OK, token());
		assertEquals(Arrays.asList("email", "public_profile", "user_friends"), screen.getStringArrayListExtra(EXTRA_PERMISSIONS));
		// await is needed because the /me answer is handled off the main thread; the value is
		// id|email|name.
		assertEquals("1:42|ann@example.com|Ann", Engine.await(100, 1));
		// The trailing space is the empty GET body in the record, and access_token=tok comes from
		// token().
		assertEquals("GET /v3.2/me?fields=id%2Cname%2Cemail&access_token=tok ", graphRequests.get(0));

		// A second login logs out first, so the screen shows again; a missing email is sent as "0".
		graphReplies.add("{\"id\":\"7\",\"name\":\"Bob\"}");
		Engine.send(100, "");
		answer(ACTION_LOGIN, Activity.RESULT_OK, token());
		// await(100, 2) counts replies, so it waits for the second login's reply instead of
		// returning the first one.
		assertEquals("1:7|0|Bob", Engine.await(100, 2));
	}

	@Test
	public void loginCancelAndErrors() throws Exception {
		Engine.send(100, "");
		answer(ACTION_LOGIN, Activity.RESULT_CANCELED, null);
		// A cancelled screen with null data gives "0:Cancel" at once, with no Graph call, so
		// last() is enough here.
		assertEquals("0:Cancel", Engine.last(100));

		Engine.send(100, "");
		answer(ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra(EXTRA_ERROR, "denied"));
		// An error extra in an OK result is sent with the "facebook Error : " prefix.
		assertEquals("0:facebook Error : denied", Engine.last(100));

		graphReplies.add("{\"error\":{\"code\":190,\"message\":\"Invalid OAuth access token\"}}");
		Engine.send(100, "");
		answer(ACTION_LOGIN, Activity.RESULT_OK, token());
		// This is the third reply of type 100 in the test; the Graph error's message is passed on,
		// without its code.
		assertEquals("0:Invalid OAuth access token", Engine.await(100, 3));
	}

	@Test
	public void checkFacebookInitLogsInOnlyWithoutToken() {
		// With no current token this starts the login screen, and once the screen is answered a
		// reply of type 99 reports "loggedin".
		FaceBookSDK.checkFacebookInit();
		answer(ACTION_LOGIN, Activity.RESULT_OK, token());
		assertEquals(Arrays.asList("1:loggedin"), Engine.replies(99));

		FaceBookSDK.checkFacebookInit();
		// The token now exists, so no screen starts, yet a second "loggedin" reply is still sent.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList("1:loggedin", "1:loggedin"), Engine.replies(99));
	}

	@Test
	public void friendsAreSentAsIdNamePairs() throws Exception {
		graphReplies.add("{\"data\":[{\"id\":\"1\",\"name\":\"Ann\"},{\"id\":\"2\",\"name\":\"Bob\"}]}");
		// Without a token the friends request logs in first and then calls /me/friends; the list
		// comes back as id|name pairs joined by commas.
		FaceBookSDK.requestPlayedFriends();
		answer(ACTION_LOGIN, Activity.RESULT_OK, token());
		assertEquals("1:1|Ann,2|Bob", Engine.await(103, 1));

		graphReplies.add("{\"data\":[{\"id\":\"3\",\"name\":\"Cy\"}]}");
		FaceBookSDK.requestInvitableFriends();
		// The token from the first login is reused, so no screen needs answering.
		assertEquals("1:3|Cy", Engine.await(102, 1));
		graphReplies.add("{}");
		FaceBookSDK.requestInvitableFriends();
		// A body without a data array is reported as "no data".
		assertEquals("0:no data", Engine.await(102, 2));
		graphReplies.add("{\"error\":{\"code\":4,\"message\":\"Too many calls\"}}");
		FaceBookSDK.requestPlayedFriends();
		// For friends, a Graph error is sent as "code : message", unlike login, which sends only
		// the message.
		assertEquals("0:4 : Too many calls", Engine.await(103, 2));
		// Index 0 is the friends call and index 1 the invitable call, in the order the server
		// received them.
		assertTrue(graphRequests.get(0).startsWith("GET /v3.2/me/friends?access_token=tok"));
		assertTrue(graphRequests.get(1).startsWith("GET /v3.2/me/invitable_friends?access_token=tok"));
	}

	@Test
	public void gameInviteShowsTheDialogAndSendsItsAnswer() {
		FaceBookSDK.requestGameInvite("1,2|Join me");
		// A value with only two '|' fields is refused at once with "param error", and no screen
		// starts.
		assertEquals("0:param error", Engine.last(104));

		// The fields are comma-separated recipients, message, action type and a fourth field; the
		// dialog gets the action type upper-cased.
		FaceBookSDK.requestGameInvite("1,2|Join me|askfor|obj9");
		answer(ACTION_LOGIN, Activity.RESULT_OK, token());
		Intent dialog = answer(ACTION_GAME_REQUEST, Activity.RESULT_OK, new Intent());
		assertEquals(Arrays.asList("1", "2"), dialog.getStringArrayListExtra(EXTRA_RECIPIENTS));
		assertEquals("ASKFOR", dialog.getStringExtra(EXTRA_ACTION_TYPE));
		assertEquals("Join me", dialog.getStringExtra(EXTRA_MESSAGE));
		assertEquals("1:succ", Engine.last(104));

		// The token is still held, so the invite dialog starts directly, without a login screen.
		FaceBookSDK.requestGameInvite("3|Help|turn|obj9");
		answer(ACTION_GAME_REQUEST, Activity.RESULT_CANCELED, null);
		assertEquals("0:Cancel", Engine.last(104));
	}

	@Test
	public void shareLinkAnswersWithTheGivenType() {
		// The second argument is the reply type, so the answer arrives as type 110; the fields are
		// title, text and link.
		FaceBookSDK.requestShareLink("title|text|https://example.com/game", 110);
		answer(ACTION_LOGIN, Activity.RESULT_OK, token());
		// An OK result with null data from the share dialog counts as success.
		Intent dialog = answer(ACTION_SHARE, Activity.RESULT_OK, null);
		assertEquals("https://example.com/game", dialog.getStringExtra(EXTRA_CONTENT_URL));
		assertEquals("1:succ", Engine.last(110));

		// An empty link field fails before any dialog is shown, and the failure is sent as type
		// 109.
		FaceBookSDK.requestShareLink("title|text||x", 109);
		assertEquals("0:cannot show share link content", Engine.last(109));
	}

	@Test
	public void publishAsksForPublishPermissionThenPostsToTheFeed() throws Exception {
		FaceBookSDK.checkFacebookInit();
		answer(ACTION_LOGIN, Activity.RESULT_OK, token("email", "public_profile", "user_friends"));

		// Logged in with read permissions only: the publish-permission screen shows first.
		FaceBookSDK.requestPublishNoDialog("Hello|https://example.com/game|0");
		// The publish-permission screen asks only for publish_actions, and cancelling it sends
		// "0:Cancel" for type 108.
		Intent screen = answer(ACTION_LOGIN, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("publish_actions"), screen.getStringArrayListExtra(EXTRA_PERMISSIONS));
		assertEquals(Arrays.asList("0:Cancel"), Engine.replies(108));
		// Each retry asks again, because publish_actions is still not granted.
		FaceBookSDK.requestPublishNoDialog("Hello|https://example.com/game|0");
		answer(ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra(EXTRA_ERROR, "denied"));
		assertEquals("0:facebook Error : denied", Engine.last(108));

		// Queued for the feed POST that follows the grant of publish_actions.
		graphReplies.add("{\"id\":\"post1\"}");
		FaceBookSDK.requestPublishNoDialog("Hello|https://example.com/game|0");
		answer(ACTION_LOGIN, Activity.RESULT_OK, token("publish_actions"));
		// This is the third reply of type 108, after the cancel and the error; the login made no
		// Graph call, so the POST is request 0.
		assertEquals("1:succ", Engine.await(108, 3));
		String post = graphRequests.get(0);
		// The fields are message, link and picture, and a "0" picture field leaves picture out of
		// the form body.
		assertTrue(post, post.startsWith("POST /v3.2/me/feed ") && post.contains("message=Hello")
				&& post.contains("link=https%3A%2F%2Fexample.com%2Fgame") && !post.contains("picture"));

		graphReplies.add("{\"error\":{\"code\":200,\"message\":\"Permissions error\"}}");
		// Now that publish_actions is held, no screen starts, and the Graph error's message
		// becomes the reply.
		FaceBookSDK.requestPublishNoDialog("Hi|0|0");
		assertEquals("0:Permissions error", Engine.await(108, 4));
	}

	@Test
	public void publishWithoutTokenLogsInThenAsksForPublishPermission() throws Exception {
		graphReplies.add("{\"id\":\"post2\"}");
		// With no token, the first screen is the read login, the second is the publish-permission
		// screen, and then the feed is posted.
		FaceBookSDK.requestPublishNoDialog("Hi|0|0");
		answer(ACTION_LOGIN, Activity.RESULT_OK, token("email"));
		answer(ACTION_LOGIN, Activity.RESULT_OK, token("publish_actions"));
		assertEquals("1:succ", Engine.await(108, 1));
		assertTrue(graphRequests.get(0).startsWith("POST /v3.2/me/feed "));
	}

	/** Answers the Facebook screen started last, as Android delivers it, and returns its request. */
	private Intent answer(String action, int resultCode, Intent data) {
		// Takes the next recorded start-for-result; if there is none, started is null and the line
		// after fails with a NullPointerException.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		// Delivered with the recorded request code, so the SDK can match the result to the request
		// it started.
		activity.onActivityResult(started.requestCode, resultCode, data);
		// Runs what the result posted to the main looper, so replies sent from there are logged
		// before the test reads them.
		Engine.idle();
		return started.intent;
	}

	/** A login answer with token "tok" and these granted permissions. */
	private static Intent token(String... granted) {
		// "tok" is what appears as access_token in the recorded Graph URIs; an empty granted list
		// means no permissions.
		return new Intent().putExtra(EXTRA_ACCESS_TOKEN, "tok")
				.putStringArrayListExtra(EXTRA_GRANTED_PERMISSIONS, new ArrayList<>(Arrays.asList(granted)));
	}
}
