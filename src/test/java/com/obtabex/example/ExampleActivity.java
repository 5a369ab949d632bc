/*
 * An Activity that drives AdManager the way an app would. It takes the service root from the
 * intent, starts the manager with its own key and itself as listener, and asks for ads at once. It
 * prints each event and shows the interstitial when its load succeeds. interstitialClosed is the
 * flag the Example test polls to know the run is over.
 */
package com.obtabex.example;

import android.app.Activity;
import android.os.Bundle;

import com.obtabex.networks.AdManager;
import com.obtabex.networks.core.IAdEventListener;
import com.obtabex.networks.core.PlatformAdapter;

/**
 * An app's Activity using the library: config from the service, an interstitial and a banner asked for at
 * once, the interstitial shown as soon as it has loaded.
 */
public class ExampleActivity extends Activity implements IAdEventListener {
	/**
	 * The service serves this app's config from a file named after this key, as Example writes it.
	 */
	static final String APP_KEY = "example-app";
	/**
	 * Set only from onAdClosed, which runs on the main looper that Example turns while polling
	 * this flag.
	 */
	boolean interstitialClosed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root must be set before initFromObtabexService, which builds its request from it.
		AdManager ads = AdManager.getInstance();
		ads.wsetWebRoot(getIntent().getStringExtra("webRoot"));
		ads.initFromObtabexService(this, APP_KEY, this, true);
		// These two requests are made before the config has come back; the tests expect the
		// manager to act on them once it arrives.
		ads.loadInterstitial();
		ads.showBannerABS(0, 0, 30);
	}

	private void print(String event, int type, PlatformAdapter adapter) {
		System.out.println("event " + event + ", type " + type + (adapter == null ? "" : ", " + adapter.getPlatformName()));
	}

	@Override
	public void onLoadedSuccess(int type, Object data, PlatformAdapter adapter) {
		print("onLoadedSuccess", type, adapter);
		// Type 1 is an interstitial; readiness is checked again so that show is only called when
		// the current adapter holds one.
		if (type == 1 && AdManager.getInstance().isInterstitialReady()) {
			AdManager.getInstance().showInterstitial();
		}
	}

	@Override
	public void onLoadedFail(int type, Object data, PlatformAdapter adapter) {
		print("onLoadedFail", type, adapter);
	}

	@Override
	public void onAdOpened(int type, Object data, PlatformAdapter adapter) {
		print("onAdOpened", type, adapter);
	}

	@Override
	public void onAdClosed(int type, Object data, PlatformAdapter adapter) {
		print("onAdClosed", type, adapter);
		// The flag stays true once any interstitial has closed; later events of other types cannot
		// clear it.
		interstitialClosed |= type == 1;
	}

	@Override
	public void onAdClicked(int type, Object data, PlatformAdapter adapter) {
		print("onAdClicked", type, adapter);
	}

	@Override
	public void onOtherEvent(String action, int type, Object data, PlatformAdapter adapter) {
		print(action, type, adapter);
	}
}
