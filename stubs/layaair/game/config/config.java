/*
 * Stand-in for the game engine's configuration (LayaAir's config): the key=value lines of
 * assets/config.ini, read by init.
 */
package layaair.game.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class config {
	private static final config sInstance = new config();
	private Properties mProperties = new Properties();
	public boolean m_bCheckNetwork = true;

	public static config GetInstance() {
		return sInstance;
	}

	/** Replaces what was read before with the lines of this stream. */
	public void init(InputStream in) {
		Properties properties = new Properties();
		try {
			properties.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mProperties = properties;
	}

	public String getProperty(String key, String defaultValue) {
		return mProperties.getProperty(key, defaultValue);
	}
}
