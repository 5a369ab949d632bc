/*
 * Video calls an adapter offers: load it, check readiness, show it.
 */
package com.obtabex.networks.core;

public interface IVideoPlatform {
	void loadVideo();

	boolean isVideoReady();

	void showVideo();
}
