package com.tortara.sw;

import android.app.Activity;

import layaair.game.IMarket.IPluginRuntimeProxy;

/**
 * The engine's way back to the host activity. MainActivity.initEngine creates it and hands it to
 * the engine; the engine calls nothing on it here.
 */
public class RuntimeProxy implements IPluginRuntimeProxy {
	/**
	 * The activity is not kept; the constructor does nothing with it.
	 */
	public RuntimeProxy(Activity activity) {
	}
}
