/*
 * Receives every event from the ad adapters that AdManager configures and passes it to the app
 * listener in AdManager.eventListener, dropping events from any adapter that is no longer the one
 * AdManager stores for that ad type. Loads, load failures and clicks are also reported through
 * AppConfig.report. A load success refills the type's retry budget, and a load failure posts a
 * RetryTask on the UI thread of the activity recorded for that type.
 */
package com.obtabex.networks;

import android.app.Activity;

import com.obtabex.networks.core.IAdEventListener;
import com.obtabex.networks.core.PlatformAdapter;

final class AdEventRelay implements IAdEventListener {

	AdEventRelay(AdManager adManager) {
		this.manager=adManager;
	}

	@Override
	public final void onLoadedSuccess(int type, Object data, PlatformAdapter adapter) {
		// Identity check against the adapter AdManager last stored for this type; callbacks from a
		// replaced adapter neither reach the app nor start a retry.
		if(this.manager.getAdapter(type)!=adapter)return;
		// Refills the retry budget, e.g. with 3 configured platforms the count goes back to 3
		// however many retries were spent.
		this.manager.platformCounts[type] = this.manager.platformCount;
		AppConfig.report(adapter.getPlatformName(), type, "onLoadedSuccess");
		if (this.manager.eventListener != null)
			this.manager.eventListener.onLoadedSuccess(type, data, adapter);
	}

	@Override
	public final void onLoadedFail(final int type, Object data, final PlatformAdapter adapter) {
		if(this.manager.getAdapter(type)!=adapter)return;
		AppConfig.report(adapter.getPlatformName(),type, "onLoadedFail");
		if (this.manager.eventListener != null)
			this.manager.eventListener.onLoadedFail(type, data, adapter);
		// Prefers the activity the last load of this type used, then the init activity; with
		// neither there is no retry.
		Activity activity = this.manager.platformActivities[type];
		if (activity == null)
			activity = this.manager.activity;
		if (activity == null)
			return;
		// RetryTask itself decides from platformCounts whether another load happens.
		activity.runOnUiThread(new RetryTask(this,type,activity));

	}
	
	private void scheduleRetry(int type){
		Activity activity = this.manager.platformActivities[type];
		if (activity == null)
			activity = this.manager.activity;
		if (activity == null)
			return;
		activity.runOnUiThread(new RetryTask(this,type,activity));
	}

	@Override
	public final void onAdOpened(int type, Object data, PlatformAdapter adapter) {
		if(this.manager.getAdapter(type)!=adapter)return;
		if (this.manager.eventListener != null)this.manager.eventListener
				.onAdOpened(type, data, adapter);
	}

	@Override
	public final void onAdClosed(int type, Object data, PlatformAdapter adapter) {
		if(this.manager.getAdapter(type)!=adapter)return;
		if (this.manager.eventListener != null)
			this.manager.eventListener.onAdClosed(type, data, adapter);
	}

	@Override
	public final void onAdClicked(int type, Object data, PlatformAdapter adapter) {
		if(this.manager.getAdapter(type)!=adapter)return;
		AppConfig.report(adapter.getPlatformName(), type, "onAdClicked");
		if (this.manager.eventListener != null)
			this.manager.eventListener.onAdClicked(type, data, adapter);
	}

	@Override
	public final void onOtherEvent(String action, int type, Object data, PlatformAdapter adapter) {
		if(this.manager.getAdapter(type)!=adapter)return;
		if (this.manager.eventListener != null)
			this.manager.eventListener.onOtherEvent(action, type, data, adapter);
	}
	/**
	 * RetryTask reads counts, activities and banner state through this field.
	 */
	AdManager manager;
}
