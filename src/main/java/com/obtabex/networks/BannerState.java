package com.obtabex.networks;

/**
 * The last banner placement asked for, replayed after the config arrives and on retries.
 */
final class BannerState {
	boolean active = false;
	boolean relative = false;
	int x;
	int y;
	int timeOut;

	void set(boolean relative, int x, int y, int timeOut) {
		this.relative = relative;
		this.x = x;
		this.y = y;
		this.timeOut = timeOut;
		this.active = true;
	}
}
