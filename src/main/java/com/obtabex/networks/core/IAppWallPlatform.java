/*
 * App-wall calls an adapter offers: load it, check readiness, show it.
 */
package com.obtabex.networks.core;

public interface IAppWallPlatform {
	void loadAppWall();

	boolean isAppWallReady();

	void showAppWall();
}
