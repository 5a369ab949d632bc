package com.obtabex.networks;

import android.app.Activity;
import android.util.Log;

import com.obtabex.networks.core.IAdEventListener;

final class ObtabexConfigCallback implements ConfigListener {
    private final IAdEventListener listener;
	private final Activity activity;
	private AdManager adManager;

	ObtabexConfigCallback(AdManager adManager,IAdEventListener listener,Activity activity) {
		this.adManager = adManager;
		this.listener = listener;
		this.activity=activity;
	}

	@Override
	public final void onConfigResult(String result) {
		try {
			adManager.logCall("initFromObtabexService", "loadConfigComplete");
			// A null or empty result reports initObtabexFailed and stops, and nothing pending is
			// replayed.
			if (result == null || "".equals(result)) {
				Log.e("com.obtabex.networks","load config from keymobservice fail with data result "+result);
				if (this.listener != null) {
					this.listener.onOtherEvent("initObtabexFailed", 2, "load config from obtabex service  fail", null);
				}
				return;
			}
			// Success is announced before parsing. A config that fails to parse therefore yields
			// initObtabexSuccess followed by initObtabexFailed from the catch.
			if (this.listener != null) {
				this.listener.onOtherEvent("initObtabexSuccess", 2, "load config Success", null);
			}
			// Parsing must finish first, because every replay below returns early while config is
			// missing.
			this.adManager.initFromJSON(this.activity, result,this.listener);
			//load the requests made before the config was ready
            if(this.adManager.bannerState.active){//banner load
                if(this.adManager.bannerState.relative){//relation banner
                    this.adManager.showRelationBanner(this.adManager.bannerState.x, this.adManager.bannerState.y,this.adManager.bannerState.timeOut);
                }else{//absolute banner
                    this.adManager.showBannerABS(this.adManager.bannerState.x, this.adManager.bannerState.y,this.adManager.bannerState.timeOut);
                }
            	
            }
            // Pending loads run with the activity stored at init, not the one passed to the
            // original request.
            if(this.adManager.loadAppWallPending){
            	this.adManager.loadAppWallPending = false;
                this.adManager.loadAppWall();
            }
            if(this.adManager.loadVideoPending){
            	this.adManager.loadVideoPending = false;
                this.adManager.loadVideo();
            }
            if(this.adManager.loadInterstitialPending){
            	this.adManager.loadInterstitialPending = false;
            	this.adManager.loadInterstitial();
            }
		} catch (Exception e) {
			if (this.listener!= null) {
				this.listener.onOtherEvent("initObtabexFailed", 2, e.getMessage(), null);
			}
			e.printStackTrace();
		}

	}

}
