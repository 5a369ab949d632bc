package com.obtabex.networks.core;

import android.widget.RelativeLayout;

/**
 * Base of the banner adapters: the subclass puts its banner into the overlay handed here.
 */
public abstract class BannerPlatformAdapter extends PlatformAdapter implements IBannerPlatform {
	protected RelativeLayout containerLayout;

	public void setContainerLayout(RelativeLayout containerLayout) {
		this.containerLayout = containerLayout;
	}
}
