/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.login): starts the Facebook login
 * screen for result and turns its answer into the current AccessToken. The screen's request and
 * answer format is told at the top of com.facebook.CallbackManager.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class LoginManager {
    private static LoginManager instance;

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(CallbackManager.LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
                return;
            }
            String token = data != null ? data.getStringExtra(CallbackManager.EXTRA_ACCESS_TOKEN) : null;
            String error = CallbackManager.error(data);
            if (error != null || token == null) {
                callback.onError(new FacebookException(error != null ? error : "the login answer holds no access token"));
                return;
            }
            ArrayList<String> granted = data.getStringArrayListExtra(CallbackManager.EXTRA_GRANTED_PERMISSIONS);
            AccessToken.setCurrentAccessToken(new AccessToken(token,
                    granted != null ? granted : Collections.<String>emptyList()));
            callback.onSuccess(new LoginResult());
        });
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    /**
     * Only the current token is cleared here; the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        // The SDK opens its own login activity or the Facebook app, but this stub starts its
        // ACTION_LOGIN screen, so a test must answer it.
        Intent intent = new Intent(CallbackManager.ACTION_LOGIN);
        intent.putStringArrayListExtra(CallbackManager.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        intent.putExtra(CallbackManager.EXTRA_LOGIN_BEHAVIOR, loginBehavior.name());
        activity.startActivityForResult(intent, CallbackManager.LOGIN_REQUEST_CODE);
    }
}
