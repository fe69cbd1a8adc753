/*
 * Stand-in for the game engine's runtime-proxy interface: the engine is handed one by the host
 * activity. This engine stand-in calls nothing on it.
 */
package layaair.game.IMarket;

public interface IPluginRuntimeProxy {
}
