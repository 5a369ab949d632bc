/*
 * Singleton entry point for four ad types, indexed 0 banner, 1 interstitial, 2 app wall and 3
 * video. Configuration arrives once, from the Obtabex service via ObtabexConfigCallback, from a
 * JSON string or from a ready list, and ends in initWithConfig creating the AdapterManager; later
 * init calls return early. Load and banner show calls made before that only set a pending flag or
 * bannerState, which ObtabexConfigCallback replays once the service config loads. Afterwards each
 * load asks the AdapterManager for an adapter, stores it as current for its type and refills that
 * type's retry budget in platformCounts. Adapter events return through AdEventRelay, which
 * forwards only those from current adapters and retries failed loads with RetryTask.
 */
package com.obtabex.networks;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obtabex.networks.core.BannerPlatformAdapter;
import com.obtabex.networks.core.IAdEventListener;
import com.obtabex.networks.core.IAppWallPlatform;
import com.obtabex.networks.core.IBannerPlatform;
import com.obtabex.networks.core.IInterstitialPlatform;
import com.obtabex.networks.core.IVideoPlatform;
import com.obtabex.networks.core.PlatformAdapter;
import com.obtabex.sdk.core.SdkInfo;
import com.obtabex.sdk.core.ServerConfig;
import com.obtabex.sdk.log.SdkLogger;

import java.util.ArrayList;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ad load and show entry
 */
public class AdManager implements IAppWallPlatform, IBannerPlatform,
        IInterstitialPlatform, IVideoPlatform {
    /**
     * Log tag used by logCall.
     */
    private static String packageName = "com.obtabex.networks";
    private static int statusIdle = 0;
    private static int statusActive = 1;

    public static boolean debugLog = false;
    private static AdManager instance = null;
    /**
     * Set by initFromObtabexService. When true, it forces testing mode on for the JSON config that
     * arrives later.
     */
    private boolean testing = false;
    /**
     * Activity from the last init call; the overloads without an activity argument use it.
     */
    protected Activity activity;

    /**
     * detect is config file is inited
     */
    public boolean isConfigInited() {
        // A non-null AdapterManager is the only sign of initialization, and every public load,
        // check and show call tests it.
        if (this.adapterManager != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * get the ad manager object
     */
    public final static AdManager getInstance() {
        // Created on first use; later calls return the same object, so init state, pending flags
        // and banner state live in one place.
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * web root path
     * 
     * @param webRoot
     */
    public void wsetWebRoot(String webRoot) {
        ServerConfig.setWebRoot(webRoot);
    }

    /**
     * enable the sdk log
     * 
     * @param enable
     */
    public static void setEnableLog(Boolean enable) {
        SdkLogger.setEnabled(enable);
    }

    /**
     * 修改sdk版本号
     * 
     * @param version
     */
    public void wsetSDKVersionName(String version) {
        SdkInfo.version = version;
    }

    /**
     * initial data from obtabex service
     * 
     * @param activity
     * @param appKey
     * @param listener
     */
    public void initFromObtabexService(Activity activity, String appKey,
            IAdEventListener listener, boolean testing) {
        // Once configured, later init calls are ignored, listener included.
        if (isConfigInited()) {
            return;
        }
        // Kept so that initFromJSON, run later by the callback, can force testing on even when the
        // downloaded JSON says false.
        this.testing = testing;
        this.activity = activity;
        // Loading completes in ObtabexConfigCallback, which calls initFromJSON and replays
        // requests made meanwhile; the last argument is the inverse of testing.
        AppConfig.loadConfig(activity, appKey, new ObtabexConfigCallback(this,
                listener, activity), !testing);
    }

    /**
     * initial data from json config
     * 
     * @param activity
     * @param config
     * @param listener
     */
    @SneakyThrows
    public void initFromJSON(Activity activity, String config,
            IAdEventListener listener) {
        boolean isTesting = false;
        int rateModel = 0;
        if (isConfigInited()) {
            return;
        }
        // SneakyThrows lets this checked exception leave the method undeclared; on the service
        // path ObtabexConfigCallback catches it and reports initObtabexFailed.
        if (config == null || config.equals("")) {
            throw new Exception(
                    "json config error format with data " + config);
        }
        this.activity = activity;
        final JSONObject json = new JSONObject(config);
        // isTesting, rateModel, platforms and each platform's class and priority are required, so
        // a missing key makes the JSON getters throw, while key1, key2 and param fall back to
        // null.
        isTesting = json.getBoolean("isTesting");
        // Can only turn testing on: a false JSON value is overridden when initFromObtabexService
        // was called with testing true.
        if (this.testing) {
            isTesting = this.testing;
        }
        rateModel = json.getInt("rateModel");
        final JSONArray platformArray = json.getJSONArray("platforms");
        final ArrayList platformsList = new ArrayList();
        final int length = platformArray.length();
        // Walks the array from last to first, so the list handed on is in reverse JSON order;
        // entries A, B, C become C, B, A.
        for (int i = length - 1; i >= 0; i--) {
            final JSONObject platform = platformArray.getJSONObject(i);
            String key1 = null;
            String key2 = null;
            String param = null;
            if (platform.has("key1"))
                key1 = platform.getString("key1");
            if (platform.has("key2"))
                key2 = platform.getString("key2");
            if (platform.has("param"))
                param = platform.getString("param");
            final AdapterInfo adapterInfo = new AdapterInfo(
                    platform.getString("class"),
                    platform.getInt("priority"), key1, key2,
                    param);
            platformsList.add(adapterInfo);
        }
        initWithConfig(activity, isTesting, rateModel, platformsList, listener);
    }

    /**
     * initial data from manual setting
     * 
     * @param activity
     */
    public void initWithConfig(Activity activity, boolean testing,
            int rateModel, ArrayList platforms, IAdEventListener listener) {
        if (adapterManager != null) {
            return;
        }
        this.activity = activity;
        // Every ad type starts tied to the init activity, which retries use until a type-specific
        // load records another one.
        this.platformActivities[0] = this.platformActivities[1] = this.platformActivities[2] = this.platformActivities[3] = activity;
        // The retry budget per type; 0 platforms means RetryTask never reloads.
        this.platformCount = platforms == null ? 0 : platforms.size();
        adapterManager = new AdapterManager();
        // Adapters report to the relay rather than to the app listener, so stale adapters can be
        // filtered and failed loads retried.
        IAdEventListener listenerRelay = new AdEventRelay(this);
        adapterManager.configure(activity, listenerRelay, testing, rateModel,
                platforms);
        // Set after configure, so events raised during configure are not forwarded; the relay
        // checks for null.
        this.eventListener = listener;
        if (platforms == null || platforms.size() <= 0) {
            Log.w("com.obtabex.networks.AdManager",
                    "you have not config any ad platform,so you will never see any ad");
        }
    }

    /**
     * 预装载广告-积分墙
     */
    public void loadAppWall(Activity activity) {
        // Before config is ready, the request is only flagged; ObtabexConfigCallback replays it
        // after the config loads.
        if (!isConfigInited()) {
            // Stays set until ObtabexConfigCallback clears and replays it; on the JSON and list
            // init paths nothing reads it.
            loadAppWallPending = true;
            return;
        }
        // Records the activity for retries and refills the retry budget before fetching an
        // adapter; RetryTask relies on this refill happening inside the load call.
        platformActivities[2] = activity;
        this.platformCounts[2] = this.platformCount;
        // The stored adapter becomes current for type 2, and AdEventRelay ignores events from any
        // other.
        appWallPlatform = (IAppWallPlatform) this.adapterManager.getAdapter(
                2, activity);
        if (appWallPlatform == null) {
            return;
        }
        this.logCall(appWallPlatform.toString(), "loadAppWall");
        appWallPlatform.loadAppWall();
    }

    /**
     * 预装载广告-积分墙
     */
    @Override
    public void loadAppWall() {
        // Uses the activity from the last init call.
        this.loadAppWall(activity);
    }

    /**
     * 检测积分墙广告是否装载好
     */
    @Override
    public boolean isAppWallReady() {
        if (!isConfigInited()) {
            return false;
        }
        // Null until a loadAppWall call after configuration obtained an adapter.
        if (appWallPlatform == null) {
            return false;
        }
        this.logCall(appWallPlatform.toString(), "isAppWallReady");
        return appWallPlatform.isAppWallReady();
    }

    /**
     * 显示积分墙广告
     */
    @Override
    public void showAppWall() {
        if (!isConfigInited()) {
            return;
        }
        if (appWallPlatform == null) {
            return;
        }
        this.logCall(appWallPlatform.toString(), "showAppWall");
        appWallPlatform.showAppWall();
    }

    /**
     * Current adapter per ad type, read back by getAdapter for AdEventRelay's filter; each is
     * replaced on every load or show call of its type.
     */
    IAppWallPlatform appWallPlatform;
    IBannerPlatform bannerPlatform;
    IVideoPlatform videoPlatform;
    IInterstitialPlatform interstitialPlatform;
    /**
     * Requests made before config arrived, consumed by ObtabexConfigCallback.
     */
    boolean loadAppWallPending = false;
    boolean loadInterstitialPending = false;
    // 视频广告 预装载视频广告
    boolean loadVideoPending = false;

    @Override
    public void loadVideo() {
        this.loadVideo(activity);
    }

    /**
     * 预装载广告-视频广告
     */
    public void loadVideo(Activity activity) {
        // Same flow as loadAppWall for type 3: flag while unconfigured, otherwise record the
        // activity, refill the budget, fetch and store the adapter, then load.
        if (!isConfigInited()) {
            loadVideoPending = true;
            return;
        }
        platformActivities[3] = activity;
        this.platformCounts[3] = this.platformCount;
        videoPlatform = (IVideoPlatform) this.adapterManager.getAdapter(
                3, activity);
        if (videoPlatform == null) {
            return;
        }
        this.logCall(videoPlatform.toString(), "loadVideo");
        videoPlatform.loadVideo();

    }

    @Override
    public boolean isVideoReady() {
        if (!isConfigInited()) {
            return false;
        }
        if (videoPlatform == null) {
            return false;
        }
        this.logCall(videoPlatform.toString(), "isVideoReady");
        return videoPlatform.isVideoReady();
    }

    /**
     * 显示视频广告
     */
    @Override
    public void showVideo() {
        if (!isConfigInited()) {
            return;
        }

        if (videoPlatform == null) {
            return;
        }
        this.logCall(videoPlatform.toString(), "showVideo");
        videoPlatform.showVideo();
    }

    /**
     * 预装载广告-插屏
     */
    @Override
    public void loadInterstitial() {
        this.loadInterstitial(activity);
    }

    /**
     * Type 1 counterpart of loadAppWall(Activity), with the same pending flag, budget refill and
     * adapter replacement.
     */
    public void loadInterstitial(Activity activity) {
        if (!isConfigInited()) {
            loadInterstitialPending = true;
            return;
        }
        platformActivities[1] = activity;
        this.platformCounts[1] = this.platformCount;
        interstitialPlatform = (IInterstitialPlatform) this.adapterManager.getAdapter(
                1, activity);
        if (interstitialPlatform == null) {
            return;
        }
        this.logCall(interstitialPlatform.toString(), "loadInterstitial");
        interstitialPlatform.loadInterstitial();
    }

    /**
     * 检测插屏是否装载好
     */
    @Override
    public boolean isInterstitialReady() {
        if (!isConfigInited()) {
            return false;
        }
        if (interstitialPlatform == null) {
            return false;
        }
        this.logCall(interstitialPlatform.toString(), "isInterstitialReady");
        return interstitialPlatform.isInterstitialReady();
    }

    /**
     * 显示插屏广告
     */
    @Override
    public void showInterstitial() {
        if (!isConfigInited()) {
            return;
        }
        if (interstitialPlatform == null) {
            return;
        }
        this.logCall(interstitialPlatform.toString(), "showInterstitial");
        interstitialPlatform.showInterstitial();
    }

    @Override
    public void showBannerABS(int x, int y, int timeOut) {
        this.showBannerABS(x, y, timeOut, this.activity);
    }

    /**
     * banner广告 绝对位置 xy表示坐标
     * 
     * @param x
     * @param y
     * @param timeOut
     */
    public void showBannerABS(int x, int y, int timeOut, Activity activity) {
        // Removes any banner already shown before the new request is recorded.
        this.removeBanner();
        // Stored even before configuration so ObtabexConfigCallback and RetryTask can replay the
        // same position and timeout.
        this.bannerState.set(false, x, y, timeOut);
        if (!isConfigInited()) {
            return;
        }
        this.platformCounts[0] = this.platformCount;
        bannerPlatform = (IBannerPlatform) this.adapterManager.getAdapter(
                0, activity);
        if (bannerPlatform == null) {
            return;
        }
        this.logCall(bannerPlatform.toString(), "showBannerABS");
        // The banner adapter must be a BannerPlatformAdapter, since the cast hands it the overlay
        // container the banner is drawn in.
        this.ensureBannerContainer(activity);
        ((BannerPlatformAdapter) bannerPlatform)
                .setContainerLayout(bannerContainer);
        bannerPlatform.showBannerABS(x, y, timeOut);

    }

    @Override
    public void showRelationBanner(int y, int z, int timeOut) {
        this.showRelationBanner(y, z, timeOut, this.activity);
    }

    /**
     * banner广告 相对位置
     * 
     * @param timeOut
     */
    public void showRelationBanner(int y, int z, int timeOut, Activity activity) {
        this.removeBanner();
        // Recorded with relative set to true, so replays go back through showRelationBanner.
        this.bannerState.set(true, y, z, timeOut);

        if (!isConfigInited()) {
            return;
        }
        this.platformCounts[0] = this.platformCount;
        bannerPlatform = (IBannerPlatform) this.adapterManager.getAdapter(
                0, activity);
        if (bannerPlatform == null) {
            return;
        }
        this.logCall(bannerPlatform.toString(), "showRelationBanner");
        this.ensureBannerContainer(activity);
        ((BannerPlatformAdapter) bannerPlatform)
                .setContainerLayout(bannerContainer);
        bannerPlatform.showRelationBanner(y, z, timeOut);
    }

    @Override
    public void removeBanner() {
        // Cleared first, so before configuration a pending banner request is cancelled and not
        // replayed by ObtabexConfigCallback.
        this.bannerState.active = false;
        if (!isConfigInited()) {
            return;
        }
        if (bannerPlatform == null) {
            return;
        }
        this.logCall(bannerPlatform.toString(), "removeBanner");
        bannerPlatform.removeBanner();
    }

    /**
     * get current running platform
     * 
     * @param type
     */
    public PlatformAdapter getCurrentPlatform(int type) {
        if (!isConfigInited()) {
            return null;
        }
        // Queries AdapterManager with the init activity instead of returning the adapter stored by
        // the last load.
        return adapterManager.getAdapter(type, activity);
    }

    /**
     * debug call ,only send to the logger
     * 
     * @param target
     * @param method
     */
    final void logCall(String target, String method) {
        // Logs only before configuration or when the AdapterManager's testing field is set.
        if (this.adapterManager == null || this.adapterManager.testing) {
            Log.d(packageName, target + "  " + method);
        }
    }

    @SneakyThrows
    private static AdapterInfo parsePlatform(JSONObject data) {
        String key1 = null;
        String key2 = null;
        String param = null;
        if (data.has("key1"))
            key1 = data.getString("key1");
        if (data.has("key2"))
            key2 = data.getString("key2");
        if (data.has("param"))
            param = data.getString("param");
        return new AdapterInfo(data.getString("class"),
                data.getInt("priority"), key1, key2, param);
    }

    private void ensureBannerContainer(Activity activity) {
        if (bannerContainer == null) {
            // A full-screen RelativeLayout laid over the activity's content holds the banner.
            bannerContainer = new RelativeLayout(activity);
            activity.addContentView(bannerContainer,
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT,
                            RelativeLayout.LayoutParams.FILL_PARENT));
        } else {
            // When the banner moves to another activity, the old container is detached from its
            // parent and a new one is attached there, and that activity is recorded for type 0.
            if (activity != this.platformActivities[0]) {
                if (bannerContainer.getParent() != null) {
                    ((ViewGroup) bannerContainer.getParent())
                            .removeView(bannerContainer);
                }
                bannerContainer = new RelativeLayout(activity);
                activity.addContentView(bannerContainer,
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.FILL_PARENT,
                                RelativeLayout.LayoutParams.FILL_PARENT));
                this.platformActivities[0] = activity;
            }
        }
    }

    // indexed by ad type: 0 banner, 1 interstitial, 2 app wall, 3 video
    int[] platformCounts = new int[4];
    // ad state

    BannerState bannerState = new BannerState();
    /**
     * Number of configured platforms, copied into platformCounts whenever a load or show call or a
     * load success refills a retry budget.
     */
    int platformCount = 4;
    /**
     * Activity used for each type's retries, indexed like platformCounts; the banner entry also
     * tracks which activity holds bannerContainer.
     */
    Activity[] platformActivities = new Activity[4];
    /**
     * Created on the first banner show and recreated per activity by ensureBannerContainer.
     */
    private RelativeLayout bannerContainer;
    private AdapterManager adapterManager;

    /**
     * Maps an ad type to its stored current adapter; any type outside 0 to 3 gives null.
     */
    PlatformAdapter getAdapter(int type) {
        if (type == 2) {
            return (PlatformAdapter) this.appWallPlatform;
        } else if (type == 0) {
            return (PlatformAdapter) this.bannerPlatform;
        } else if (type == 1) {
            return (PlatformAdapter) this.interstitialPlatform;
        } else if (type == 3) {
            return (PlatformAdapter) this.videoPlatform;
        }
        return null;
    }

    /**
     * The app listener; AdEventRelay forwards filtered events to it, and when null events are only
     * reported.
     */
    IAdEventListener eventListener;
}
