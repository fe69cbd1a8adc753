/*
 * Tests Google sign-in, sign-in query and logout (types 120 to 122), the push token reply (17) and
 * the device id reply (21), each test starting its own activity through Engine and reading the
 * decoded replies. reset clears the static token and device-id caches so values from an earlier
 * test in the same process are not sent back.
 */
package com.tortara.sw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The device id (21), the push token (17) and Google sign-in (120-122). */
@RunWith(RobolectricTestRunner.class)
public class GoogleServicesTest {
	/**
	 * The sign-in screen must be started with this request code, and the test hands the result
	 * back with it.
	 */
	private static final int RC_SIGN_IN = 19853;

	@Before
	public void reset() {
		NDKPlatform.fcmToken = null;
		YTUUID.platformDeviceId = "";
		YTUUID.platformDeviceIdBackup = "";
	}

	@Test
	public void signInScreenAnswersLoginQueryAndLogout() {
		MainActivity activity = Engine.start();

		// Cancelled screen: no account, so 120 fails through ApiException and 121 has none.
		Engine.send(120, "");
		assertEquals(RC_SIGN_IN, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		// A cancelled result with null data fails with ApiException and leaves no account, so the
		// next 121 reply is "0:" with an empty value.
		activity.onActivityResult(RC_SIGN_IN, Activity.RESULT_CANCELED, null);
		assertEquals("0:login to google failed : ApiException", Engine.last(120));
		Engine.send(121, "");
		assertEquals("0:", Engine.last(121));

		// The screen answers with an account.
		Engine.send(120, "");
		assertEquals(RC_SIGN_IN, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		// The extras id, email and displayName come back in the 121 reply as id|email|displayName.
		Intent data = new Intent().putExtra("id", "g-1001")
				.putExtra("email", "ann@example.com").putExtra("displayName", "Ann");
		activity.onActivityResult(RC_SIGN_IN, Activity.RESULT_OK, data);
		assertEquals("1:succ", Engine.last(120));
		Engine.send(121, "");
		assertEquals("1:g-1001|ann@example.com|Ann", Engine.last(121));

		// Logout.
		Engine.send(122, "");
		assertEquals("1:succ", Engine.last(122));
		Engine.send(121, "");
		assertEquals("0:", Engine.last(121));
	}

	@Test
	public void pushTokenIsTheFirebaseToken() {
		MainActivity activity = Engine.start();
		Engine.send(17, "");
		// Sent twice to show that each query gets its own reply, both with the same token.
		Engine.send(17, "");
		String token = FirebaseInstanceId.getInstance().getToken();
		assertEquals(Arrays.asList("1:" + token, "1:" + token), Engine.replies(17));
		// saveToken followed by getFcmToken returns the same value through FCMUtil.
		FCMUtil.saveToken(activity, token);
		assertEquals(token, FCMUtil.getFcmToken(activity));
	}

	@Test
	public void deviceIdIsCachedWithFirebaseIdAsBackup() {
		MainActivity activity = Engine.start();
		// Granted so that the reply includes the id set on the shadow phone.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId("359000000000001");
		Engine.send(21, "");
		// The reply joins the phone's id and the Firebase instance id with '|'.
		String expected = "1:359000000000001|" + FirebaseInstanceId.getInstance().getId();
		assertEquals(expected, Engine.last(21));

		// New process state, same cache: the cached id is sent, not the phone's new one.
		YTUUID.platformDeviceId = "";
		YTUUID.platformDeviceIdBackup = "";
		// The changed phone id is not sent, because the id cached on the first send is used
		// instead.
		phone.setDeviceId("359000000000002");
		Engine.send(21, "");
		assertEquals(expected, Engine.last(21));
	}
}
