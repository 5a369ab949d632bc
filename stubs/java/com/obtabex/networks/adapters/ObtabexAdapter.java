/*
 * STAND-IN for the ad networks, the house network behind ObtabexAdapter included: ad services, not rebuilt
 * here. On the test class path only, never in the library jar. It answers as a network would, later on the
 * main looper, never inside the call: a load succeeds when the adapter has a key (config), else it fails;
 * a banner is a plain solid view in the overlay that AdManager hands over.
 */
package com.obtabex.networks.adapters;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.obtabex.networks.core.BannerPlatformAdapter;
import com.obtabex.networks.core.IAppWallPlatform;
import com.obtabex.networks.core.IInterstitialPlatform;
import com.obtabex.networks.core.IVideoPlatform;

public class ObtabexAdapter extends BannerPlatformAdapter
		implements IInterstitialPlatform, IVideoPlatform, IAppWallPlatform {
	private static final int BANNER_WIDTH = 320;
	private static final int BANNER_HEIGHT = 50;
	private static final int[] HORIZONTAL = { RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_HORIZONTAL,
			RelativeLayout.ALIGN_PARENT_RIGHT };
	private static final int[] VERTICAL = { RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_VERTICAL,
			RelativeLayout.ALIGN_PARENT_BOTTOM };

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final boolean[] ready = new boolean[4];
	private View banner;

	public static boolean isSDKAvailable() {
		return true;
	}

	private void load(final int type) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ready[type] = config != null;
				if (ready[type]) {
					listener.onLoadedSuccess(type, null, ObtabexAdapter.this);
				} else {
					listener.onLoadedFail(type, "no key", ObtabexAdapter.this);
				}
			}
		});
	}

	private void show(final int type) {
		if (!ready[type]) {
			return;
		}
		ready[type] = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAdOpened(type, null, ObtabexAdapter.this);
				listener.onAdClosed(type, null, ObtabexAdapter.this);
			}
		});
	}

	private void placeBanner(final RelativeLayout.LayoutParams params) {
		final RelativeLayout container = containerLayout;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (config == null) {
					listener.onLoadedFail(0, "no key", ObtabexAdapter.this);
					return;
				}
				banner = new View(container.getContext());
				banner.setBackgroundColor(Color.rgb(255, 160, 0));
				banner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						listener.onAdClicked(0, null, ObtabexAdapter.this);
					}
				});
				container.addView(banner, params);
				listener.onLoadedSuccess(0, null, ObtabexAdapter.this);
			}
		});
	}

	@Override
	public void showBannerABS(int x, int y, int timeOut) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(BANNER_WIDTH, BANNER_HEIGHT);
		params.leftMargin = x;
		params.topMargin = y;
		placeBanner(params);
	}

	@Override
	public void showRelationBanner(int y, int z, int timeOut) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(BANNER_WIDTH, BANNER_HEIGHT);
		params.addRule(HORIZONTAL[y]);
		params.addRule(VERTICAL[z]);
		placeBanner(params);
	}

	@Override
	public void removeBanner() {
		if (banner != null && banner.getParent() != null) {
			((RelativeLayout) banner.getParent()).removeView(banner);
		}
		banner = null;
	}

	@Override
	public void loadInterstitial() {
		load(1);
	}

	@Override
	public boolean isInterstitialReady() {
		return ready[1];
	}

	@Override
	public void showInterstitial() {
		show(1);
	}

	@Override
	public void loadAppWall() {
		load(2);
	}

	@Override
	public boolean isAppWallReady() {
		return ready[2];
	}

	@Override
	public void showAppWall() {
		show(2);
	}

	@Override
	public void loadVideo() {
		load(3);
	}

	@Override
	public boolean isVideoReady() {
		return ready[3];
	}

	@Override
	public void showVideo() {
		show(3);
	}
}
