package com.tortara.sw;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes an uncaught exception's stack trace to crash_app.txt under the logs path, where Logger's
 * LOG_TYPE_UPLOAD_CRASH finds and uploads it at the next start, then passes the exception on to
 * the handler that was in place before, so the process ends as it would have.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler _instance = null;
	private String _tag = "CrashHandler";
	private static final String CRASH_FILE_NAME = "crash_app.txt";
	private Thread.UncaughtExceptionHandler _defaultHandler = null;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		if (null == _instance) {
			// Created on first call.
			_instance = new CrashHandler();
		}
		return _instance;
	}

	/**
	 * Called at every activity start; the handler is only replaced when it is not already this
	 * one, so this never becomes the handler it passes crashes on to.
	 */
	public void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			// Kept so that crashes still reach the earlier handler, which ends the process.
			_defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// 先保存崩溃信息，下次启动时由Logger上传
		saveCrash(thread, ex);
		if (_defaultHandler != null) {
			_defaultHandler.uncaughtException(thread, ex);
		} else {
			// With no earlier handler the JVM would only print the trace.
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			ex.printStackTrace();
		}
	}

	private void saveCrash(Thread thread, Throwable ex) {
		try {
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			// "SS" is milliseconds padded to at least two digits: 7 ms prints "07" and 123 ms
			// prints "123".
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS").format(new Date());
			String str = time + "    thread " + thread.getName() + "\n" + trace.toString();
			// Appended, so a crash not yet uploaded is kept with the new one.
			FileOutputStream fos = new FileOutputStream(HttpUrl.getLogsPath("") + CRASH_FILE_NAME, true);
			// getBytes uses the platform's default charset.
			fos.write(str.getBytes());
			fos.close();
		} catch (Exception e) {
			Log.e(this._tag, "Exception", e);
		}
	}
}
