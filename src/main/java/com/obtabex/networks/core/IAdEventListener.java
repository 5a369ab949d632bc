package com.obtabex.networks.core;

/**
 * Receives the events of the ad adapters. Types: 0 banner, 1 interstitial, 2 app wall, 3 video.
 */
public interface IAdEventListener {
	void onLoadedSuccess(int type, Object data, PlatformAdapter adapter);

	void onLoadedFail(int type, Object data, PlatformAdapter adapter);

	void onAdOpened(int type, Object data, PlatformAdapter adapter);

	void onAdClosed(int type, Object data, PlatformAdapter adapter);

	void onAdClicked(int type, Object data, PlatformAdapter adapter);

	void onOtherEvent(String action, int type, Object data, PlatformAdapter adapter);
}
