/*
 * Stand-in for the game engine's JNI bridge (LayaAir's ConchJNI). The real engine runs the script
 * in its JavaScript VM; this one logs it under the tag "ConchJNI", which is where tests read the
 * replies that Java sends to the engine.
 */
package layaair.game.browser;

import android.util.Log;

public class ConchJNI {
	public static void RunJS(String script) {
		Log.i("ConchJNI", script);
	}
}
