/*
 * Banner calls an adapter offers: place by coordinates, place relatively, remove.
 */
package com.obtabex.networks.core;

public interface IBannerPlatform {
	void showBannerABS(int x, int y, int timeOut);

	void showRelationBanner(int y, int z, int timeOut);

	void removeBanner();
}
