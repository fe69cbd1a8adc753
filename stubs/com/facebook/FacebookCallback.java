/*
 * Stand-in for the Facebook SDK's FacebookCallback (com.facebook): how a login or dialog ends.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
