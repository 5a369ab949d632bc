/*
 * Interstitial calls an adapter offers: load it, check readiness, show it.
 */
package com.obtabex.networks.core;

public interface IInterstitialPlatform {
	void loadInterstitial();

	boolean isInterstitialReady();

	void showInterstitial();
}
