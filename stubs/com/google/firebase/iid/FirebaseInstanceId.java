/*
 * Stand-in for Firebase's FirebaseInstanceId. The instance id is made once per app install (16
 * random bytes, URL-safe base64) and kept in the app's shared preferences, so later calls and
 * later processes get the same one. The push token is the one the stand-in gives for that
 * instance: the id, ':' and the URL-safe base64 SHA-256 of the id, so it follows the id and
 * stays the same with it. The app's context is the running application, as Firebase finds it.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class FirebaseInstanceId {
	private static final String PREFS = "com.google.firebase.iid.standin";
	private static final String KEY_ID = "id";
	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
	private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return sInstance;
	}

	public synchronized String getId() {
		SharedPreferences prefs = application().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			id = Base64.encodeToString(bytes, FLAGS);
			prefs.edit().putString(KEY_ID, id).commit();
		}
		return id;
	}

	public String getToken() {
		// Never null here; Firebase returns null until a token is fetched.
		String id = getId();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
			return id + ":" + Base64.encodeToString(digest, FLAGS);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Context application() {
		Context app = null;
		try {
			app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
		}
		if (app == null) {
			throw new IllegalStateException("no running application for FirebaseInstanceId");
		}
		return app;
	}
}
