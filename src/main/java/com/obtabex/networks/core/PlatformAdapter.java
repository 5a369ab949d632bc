package com.obtabex.networks.core;

import android.app.Activity;

/**
 * Base of every ad network adapter. A concrete adapter also has
 * {@code public static boolean isSDKAvailable()}, which AdapterManager calls by reflection.
 */
public abstract class PlatformAdapter {
	public boolean isTesting = false;
	protected IAdEventListener listener;
	protected Activity activity;
	protected String config;
	protected String placement;
	protected String options;

	public void initPlatform(Activity activity, String config, String placement, String options) {
		this.activity = activity;
		this.config = config;
		this.placement = placement;
		this.options = options;
	}

	public void setListener(IAdEventListener listener) {
		this.listener = listener;
	}

	public void setContext(Activity activity) {
		this.activity = activity;
	}

	public String getPlatformName() {
		return getClass().getName();
	}
}
