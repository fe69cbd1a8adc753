/*
 * Stand-in for the game engine (LayaAir's GameEngine). It renders nothing and runs no game: it keeps
 * the proxy and options it is given and shows a plain view, so the host activity runs as it would.
 */
package layaair.game.Market;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;

public class GameEngine implements IPlugin {
	public final Map<String, String> options = new HashMap<String, String>();
	public IPluginRuntimeProxy proxy = null;
	private final View mView;

	public GameEngine(Context context) {
		mView = new View(context);
	}

	public void game_plugin_set_runtime_proxy(IPluginRuntimeProxy proxy) {
		this.proxy = proxy;
	}

	public void game_plugin_set_option(String key, String value) {
		options.put(key, value);
	}

	public void game_plugin_init(int threadMode) {
	}

	public View game_plugin_get_view() {
		return mView;
	}

	public void game_plugin_onPause() {
	}

	public void game_plugin_onResume() {
	}

	public void game_plugin_onDestory() {
	}
}
