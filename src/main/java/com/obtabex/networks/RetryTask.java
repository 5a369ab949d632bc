/*
 * Runs on the UI thread after a failed load and re-requests an ad of one type through AdManager
 * while that type's retry budget in platformCounts is above zero.
 */
package com.obtabex.networks;

import android.app.Activity;

final class RetryTask implements Runnable {

	private final Activity activity;
	private final int type;
	private AdEventRelay listener;

	RetryTask(AdEventRelay listener, int type, Activity activity) {
		this.listener = listener;
		this.type = type;
		this.activity = activity;

	}

	@Override
	public final void run() {
		if (this.listener.manager.platformCounts[this.type] > 0) {
			// Read before the reload because each load method resets the count to platformCount;
			// writing counts - 1 afterwards still shrinks the budget, e.g. 3, 2, 1, 0 over three
			// failed retries, then nothing until a refill.
			int counts = this.listener.manager.platformCounts[this.type];
			if (type == 2) {
				this.listener.manager.loadAppWall(activity);
			}
			if (type == 0) {
				// Banner retries replay the position and timeout saved in bannerState by the last
				// show call.
				if (this.listener.manager.bannerState.relative) {// relation banner load
					this.listener.manager.showRelationBanner(this.listener.manager.bannerState.x, this.listener.manager.bannerState.y,this.listener.manager.bannerState.timeOut, this.activity);
				} else {// absolute banner load
					this.listener.manager.showBannerABS(this.listener.manager.bannerState.x, this.listener.manager.bannerState.y,this.listener.manager.bannerState.timeOut, this.activity);
				}
			}
			if (type == 1) {
				this.listener.manager.loadInterstitial(activity);
			}
			if (type == 3) {
				this.listener.manager.loadVideo(activity);
			}
			this.listener.manager.platformCounts[this.type] = counts - 1;
		}
	}

}
