/*
 * Stand-in for the Facebook SDK's CallbackManager (com.facebook), written for this project: it
 * hands the answers of the Facebook screens to the callbacks registered for them.
 *
 * The stand-in's screens and their answers (its own format):
 * - LoginManager starts ACTION_LOGIN for result with request code LOGIN_REQUEST_CODE, extras
 *   EXTRA_PERMISSIONS (the asked permissions, a String ArrayList) and EXTRA_LOGIN_BEHAVIOR.
 *   ShareDialog starts ACTION_SHARE (SHARE_REQUEST_CODE) with EXTRA_CONTENT_URL; GameRequestDialog
 *   starts ACTION_GAME_REQUEST (GAME_REQUEST_REQUEST_CODE) with EXTRA_MESSAGE, EXTRA_RECIPIENTS,
 *   EXTRA_ACTION_TYPE and EXTRA_OBJECT_ID.
 * - The answer comes back through Activity.onActivityResult, whose code forwards it here:
 *   RESULT_CANCELED is a cancel (onCancel); RESULT_OK with EXTRA_ERROR (a message) is a failure
 *   (onError); any other RESULT_OK is done (onSuccess). A login's answer must also hold
 *   EXTRA_ACCESS_TOKEN, with EXTRA_GRANTED_PERMISSIONS (a String ArrayList) for what was granted,
 *   or it is a failure; it becomes the current AccessToken.
 * Request codes nobody registered (other SDKs' results) are ignored.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    public static final int SHARE_REQUEST_CODE = 0xFB02;
    public static final int GAME_REQUEST_REQUEST_CODE = 0xFB03;

    public static final String ACTION_LOGIN = "com.facebook.standin.LOGIN";
    public static final String ACTION_SHARE = "com.facebook.standin.SHARE";
    public static final String ACTION_GAME_REQUEST = "com.facebook.standin.GAME_REQUEST";

    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_LOGIN_BEHAVIOR = "login_behavior";
    public static final String EXTRA_CONTENT_URL = "content_url";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_RECIPIENTS = "recipients";
    public static final String EXTRA_ACTION_TYPE = "action_type";
    public static final String EXTRA_OBJECT_ID = "object_id";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_GRANTED_PERMISSIONS = "granted_permissions";

    /** What a screen's answer is handed to. */
    public interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, ResultHandler> handlers = new HashMap<>();

    private CallbackManager() {
    }

    /** The last handler registered for a request code is the one that gets its answers. */
    public void register(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onActivityResult(resultCode, data);
        return true;
    }

    /** Hands a dialog's answer to its callback: cancelled, failed with EXTRA_ERROR, or done with result. */
    public static <R> void answer(FacebookCallback<R> callback, int resultCode, Intent data, R result) {
        String error = error(data);
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (error != null) {
            callback.onError(new FacebookException(error));
        } else {
            callback.onSuccess(result);
        }
    }

    /** The answer's error message, or null when it has none. */
    public static String error(Intent data) {
        return data != null ? data.getStringExtra(EXTRA_ERROR) : null;
    }
}
