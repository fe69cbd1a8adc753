/*
 * Stand-in for Google Play services' Task. The stand-in's tasks are made already complete, with
 * either a result or the exception they failed with; listeners are called on the main thread, as
 * Play services does, once the current work there is done.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
	private final TResult mResult;
	private final Exception mException;

	private Task(TResult result, Exception exception) {
		mResult = result;
		mException = exception;
	}

	public static <TResult> Task<TResult> forResult(TResult result) {
		return new Task<TResult>(result, null);
	}

	public static <TResult> Task<TResult> forException(Exception exception) {
		return new Task<TResult>(null, exception);
	}

	public boolean isComplete() {
		return true;
	}

	/** The result; a failure of type exceptionType is thrown as is, any other one wrapped. */
	public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
		if (mException != null) {
			if (exceptionType.isInstance(mException)) {
				throw exceptionType.cast(mException);
			}
			throw new RuntimeException(mException);
		}
		return mResult;
	}

	public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
		// Activity ignored; Play services unregisters the listener when it stops.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}
}
