/*
 * Stand-in for the Facebook SDK's GameRequestDialog (com.facebook.share.widget): starts the
 * Facebook game request dialog for result; its answer reaches the callback registered on this
 * dialog through the CallbackManager (request and answer format at the top of
 * com.facebook.CallbackManager).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;

public class GameRequestDialog {
    /** What a sent game request gives its callback. */
    public static final class Result {
        /**
         * Empty here; the SDK's Result gives the request id and its recipients.
         */
        private Result() {
        }
    }

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.register(CallbackManager.GAME_REQUEST_REQUEST_CODE, (resultCode, data) ->
                CallbackManager.answer(callback, resultCode, data, new Result()));
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent(CallbackManager.ACTION_GAME_REQUEST);
        intent.putExtra(CallbackManager.EXTRA_MESSAGE, content.getMessage());
        intent.putStringArrayListExtra(CallbackManager.EXTRA_RECIPIENTS, new ArrayList<>(content.getRecipients()));
        intent.putExtra(CallbackManager.EXTRA_ACTION_TYPE, String.valueOf(content.getActionType()));
        intent.putExtra(CallbackManager.EXTRA_OBJECT_ID, content.getObjectId());
        activity.startActivityForResult(intent, CallbackManager.GAME_REQUEST_REQUEST_CODE);
    }
}
