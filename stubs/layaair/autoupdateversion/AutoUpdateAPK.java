/*
 * Stand-in for the game engine's APK self-update check (LayaAir's AutoUpdateAPK). There is no update
 * server here, so it answers 1, no newer APK, through the callback.
 */
package layaair.autoupdateversion;

import android.content.Context;
import android.webkit.ValueCallback;

public class AutoUpdateAPK {
	public AutoUpdateAPK(Context context, ValueCallback<Integer> callback) {
		callback.onReceiveValue(1);
	}
}
