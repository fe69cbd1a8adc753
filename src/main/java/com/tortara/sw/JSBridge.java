/*
 * Static bridge between the LayaAir script side and Android. Calls from script update
 * MainActivity.mSplashDialog or forward social requests to NDKPlatform. javaCallNative sends
 * results back by running a JavaScript call through ConchJNI.RunJS. All UI and platform work is
 * posted to a main-looper handler, so it runs on the main thread whichever thread calls in.
 */
package com.tortara.sw;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import layaair.game.browser.ConchJNI;

import org.json.JSONArray;
import org.json.JSONException;

public class JSBridge {
	public static Handler m_Handler = new Handler(Looper.getMainLooper());
	public static Activity mMainActivity = null;
	/**
	 * Must be nonzero before javaCallNative delivers anything. While it is 0, results are logged
	 * and dropped.
	 */
	public static int nJsInited = 0;

	public static void hideSplash(){
		m_Handler.post(new Runnable() {
	       	public void run() {
				MainActivity.mSplashDialog.dismissSplash();
	    	}
 	   });
	}

	public static String testString(String str){
		Log.d("JSBridge", "java: " + str);
		String runjsstr = "java2js('abc')";
		ConchJNI.RunJS(runjsstr);
		return "LayaBox";
	}

	public static void setFontColor(String color){
		Log.d("", "setFontColor: color." + color);
	}

	public static void setTips(final JSONArray tips){
		m_Handler.post(new Runnable() {
			public void run() {
				try {
					String[] str = new String[tips.length()];
		            for (int i = 0; i < tips.length(); i ++) {
		                str[i] = tips.getString(i);
		            }
		            MainActivity.mSplashDialog.setTips(str);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
 	   });
	}

	public static void bgColor(final String color){
		m_Handler.post(new Runnable() {
       	    public void run() {
       	    	try {
       	    		MainActivity.mSplashDialog.setBackgroundColor(Color.parseColor(color));
       	    	} catch (IllegalArgumentException e) {
       	    		e.printStackTrace();
       	    	}
	    	}
 	   });
	}

	/**
	 * percent is truncated toward zero, so 42.9 shows as 42.
	 */
	public static void loading(final double percent){
		Log.d("JSBridge loading", "percent: " + percent);
		m_Handler.post(new Runnable() {
			public void run() {
				MainActivity.mSplashDialog.setPercent((int)percent);
			}
		});
	}

	public static void showTextInfo(final boolean islive){
		m_Handler.post(new Runnable() {
       	   public void run() {
       		   MainActivity.mSplashDialog.showTextInfo(islive);
	    	}
 	   });
	}

	public static void nativeCallJava(double nType, String value){
		// The two JS log request types skip this logcat line.
		if (NDKPlatform.Social_SIGN_JS_LOG != nType && NDKPlatform.Social_SIGN_JS_LOG_AND_UPLOAD != nType)
		{
			Log.d("JSBridge conenttosocial", "nType: " + nType + ",value:" + value);
		}

		// Script numbers arrive as double, and the cast truncates them, so 3.0 becomes 3.
		int num = (int) nType;
		m_Handler.post(new Runnable() {
			public void run() {
				NDKPlatform.CallConentToSocial(num, value);
			}
		});
	}

	public static void javaCallNative(int nType, int result, final String value){
		Log.d("JSBridge javaCallNative", "nType: " + nType + ",result:" + result + ",value:" + value);
		if (nJsInited == 0)
		{
			Log.d("JSBridge javaCallNative", "err nJsInited == 0");
			return;
		}
		m_Handler.post(new Runnable() {
			public void run() {
				// value is Base64-encoded with its newlines removed, so it fits inside one
				// double-quoted JS string. For example, type 5, result 1 and value "ok" run
				// javaCallNative(5,1,"b2s=").
				String strBase64 = Base64.encodeToString(value.getBytes(), Base64.DEFAULT).replaceAll("\\n", "");
				Log.d("JSBridge javaCallNative", "strBase64: " + strBase64);
				ConchJNI.RunJS("javaCallNative("+nType+","+result+",\""+strBase64+"\")");
			}
		});
	}
}
