/*
 * Stand-in for the Facebook SDK's ShareDialog (com.facebook.share.widget): starts the Facebook
 * share dialog for result; its answer reaches the callback registered on this dialog through the
 * CallbackManager (request and answer format at the top of com.facebook.CallbackManager).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(CallbackManager.SHARE_REQUEST_CODE, (resultCode, data) ->
                CallbackManager.answer(callback, resultCode, data, new Sharer.Result()));
    }

    /** Only a link with a URL can be shared. */
    public boolean canShow(ShareLinkContent content) {
        return content != null && content.getContentUrl() != null
                && !content.getContentUrl().toString().isEmpty();
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(CallbackManager.ACTION_SHARE);
        intent.putExtra(CallbackManager.EXTRA_CONTENT_URL, String.valueOf(content.getContentUrl()));
        activity.startActivityForResult(intent, CallbackManager.SHARE_REQUEST_CODE);
    }
}
