/*
 * Picks and builds ad-network adapters for four ad types: 0 banner, 1 interstitial, 2 app wall and
 * 3 video. configure must run first. It stores the settings, hands each listed adapter's jar to
 * PluginLoader, probes each adapter class by reflection and files it into per-type lists with
 * weight totals, each list sorted heaviest first. getAdapter then moves that type's index, either
 * in turn (mode 0) or by weighted random draw, and returns the adapter at that index. Each adapter
 * object is kept on its AdapterInfo, so every type that lists it shares one instance.
 */
package com.obtabex.networks;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.obtabex.plugin.loader.PluginLoader;
import com.obtabex.networks.core.IAdEventListener;
import com.obtabex.networks.core.IAppWallPlatform;
import com.obtabex.networks.core.IBannerPlatform;
import com.obtabex.networks.core.IInterstitialPlatform;
import com.obtabex.networks.core.IVideoPlatform;
import com.obtabex.networks.core.PlatformAdapter;
import com.obtabex.sdk.core.SdkInfo;
import com.obtabex.sdk.core.UrlProvider;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

class AdapterManager {
  /**
   * Copied into each new adapter's isTesting and turns on the debug log in getAdapter.
   */
  public boolean testing = false;

  private int mode = 0; // 1 for weight

  private IAdEventListener listener;

  /**
   * Joined with AdapterInfo.name to form the class name, e.g. name "Foo" gives
   * "com.obtabex.networks.adapters.Foo".
   */
  private static String adapterPackage = "com.obtabex.networks.adapters.";

  /**
   * One AdapterInfo can sit in several lists when its class implements several platform
   * interfaces.
   */
  private ArrayList bannerAdapters = new ArrayList();
  private ArrayList appWallAdapters = new ArrayList();
  private ArrayList interstitialAdapters = new ArrayList();
  private ArrayList videoAdapters = new ArrayList();

  /**
   * Each sum totals the weights in the matching list and bounds the random draw in
   * pickWeightedIndex.
   */
  private int bannerWeightSum = 0;
  private int videoWeightSum = 0;
  private int appWallWeightSum = 0;
  private int interstitialWeightSum = 0;

  /**
   * -1 means nothing has been picked yet; the first in-turn update sets it to 0.
   */
  private int videoIndex = -1;
  private int appWallIndex = -1;
  private int interstitialIndex = -1;
  private int bannerIndex = -1;

  /**
   * Lists and sums are only appended to, so calling this twice adds every adapter again.
   */
  public final void configure(Activity activity, IAdEventListener listener, boolean testing, int mode, ArrayList adapters) {
    this.mode = mode;
    this.testing = testing;
    this.listener = listener;

    // Settings are still stored; with no lists filled, getAdapter returns null for types 0 to 3.
    if (adapters == null) {
      return;
    }

    // Load Adapter Jars
    loadAdapterJars(adapters, activity);

    // 检查SDK包
    for (Iterator iterator = adapters.iterator(); iterator.hasNext(); ) {
      // Jar loading comes before this probe, and getSupportedTypes looks each class up through
      // this class's loader.
      AdapterInfo adapter = (AdapterInfo)iterator.next();

      int[] types;
      // A class implementing both the banner and video interfaces yields {0, 3}, so it joins both
      // lists and its weight counts in both sums.
      if ((types = getSupportedTypes(adapter.name)) != null) {
        for (int i = 0; i < types.length; i++) {
          int type = types[i];
          if (type == 2) {
            appWallAdapters.add(adapter);
            appWallWeightSum += adapter.weight;
          }
          if (type == 0) {
            bannerAdapters.add(adapter);
            bannerWeightSum += adapter.weight;
          }
          if (type == 1) {
            interstitialAdapters.add(adapter);
            interstitialWeightSum += adapter.weight;
          }
          if (type == 3) {
            videoAdapters.add(adapter);
            videoWeightSum += adapter.weight;
          }
        }
      }
    }
    // Sorting is stable, so adapters of equal weight keep their configured order.
    Collections.sort(bannerAdapters, new WeightComparator(this));
    Collections.sort(interstitialAdapters, new WeightComparator(this));
    Collections.sort(videoAdapters, new WeightComparator(this));
    Collections.sort(appWallAdapters, new WeightComparator(this));
  }

  /**
   * The index moves before the pick, so repeated calls step on. With three banner adapters,
   * in-turn mode gives 0, 1, 2, 0. Returns null when the type's list is empty or the adapter can't
   * be built.
   */
  public final PlatformAdapter getAdapter(int adType, Activity activity) {
    // update adapter index
    if (adType == 2) {
      if (this.mode == 0) {
        // The isEmpty test keeps the modulo from dividing by zero.
        if (this.appWallIndex < 0 || this.appWallAdapters.isEmpty()) this.appWallIndex = 0;
        else this.appWallIndex = ((this.appWallIndex + 1) % this.appWallAdapters.size());
      }
      else {
        this.appWallIndex = pickWeightedIndex(this.appWallAdapters, this.appWallWeightSum);
      }
    }
    else if (adType == 0) {
      if (this.mode == 0) {
        if (this.bannerIndex < 0 || this.bannerAdapters.isEmpty()) this.bannerIndex = 0;
        else this.bannerIndex = ((this.bannerIndex + 1) % this.bannerAdapters.size());
      }
      else {
        this.bannerIndex = pickWeightedIndex(this.bannerAdapters, this.bannerWeightSum);
      }
    }
    else if (adType == 1) {
      if (this.mode == 0) {
        if (this.interstitialIndex < 0 || this.interstitialAdapters.isEmpty()) this.interstitialIndex = 0;
        else this.interstitialIndex = ((this.interstitialIndex + 1) % this.interstitialAdapters.size());
      }
      else {
        this.interstitialIndex = pickWeightedIndex(this.interstitialAdapters, this.interstitialWeightSum);
      }
    }
    else if (adType == 3) {
      if (this.mode == 0) {
        if (this.videoIndex < 0 || this.videoAdapters.isEmpty()) this.videoIndex = 0;
        else this.videoIndex = ((this.videoIndex + 1) % this.videoAdapters.size());
      }
      else {
        this.videoIndex = pickWeightedIndex(this.videoAdapters, this.videoWeightSum);
      }
    }

    // create adapter
    AdapterInfo adInfo = null;
    // The empty check follows the index update, so an index of 0 on an empty list is never used.
    if (adType == 2) {
      if (this.appWallAdapters.size() <= 0) return null;
      adInfo = (AdapterInfo)this.appWallAdapters.get(this.appWallIndex);
    }
    else if (adType == 0) {
      if (this.bannerAdapters.size() <= 0) return null;
      adInfo = (AdapterInfo)this.bannerAdapters.get(this.bannerIndex);
    }
    else if (adType == 1) {
      if (this.interstitialAdapters.size() <= 0) return null;
      adInfo = (AdapterInfo)this.interstitialAdapters.get(this.interstitialIndex);
    }
    else if (adType == 3) {
      if (this.videoAdapters.size() <= 0) return null;
      adInfo = (AdapterInfo)this.videoAdapters.get(this.videoIndex);
    }

    if (this.testing) {
      Log.d(AdapterManager.class.getName(), "obtain  Adapter " + adInfo.name + " for type " + adType);
    }

    // Creation is lazy, so the first pick of an adapter builds it and later picks reuse it.
    return createAdapter(adInfo, activity);
  }

  /**
   * Makes one PluginLoader per adapter, named "<name>.jar", and skips "ObtabexAdapter". The query
   * carries the Play services version and the URL-encoded SDK version, and ends with an empty
   * file= parameter.
   */
  private void loadAdapterJars(ArrayList adapters, Activity activity) {
    ArrayList loaders = new ArrayList();
    for (Iterator iterator = adapters.iterator(); iterator.hasNext(); ) {
      AdapterInfo adapter = (AdapterInfo)iterator.next();
      if ("ObtabexAdapter".equals(adapter.name)) {
        continue;
      }
      loaders.add(new PluginLoader(adapter.name + ".jar"));
    }

    // Nothing to fetch when the list is empty or holds only ObtabexAdapter.
    if (loaders.size() <= 0) {
      return;
    }
    int gmsVersion = getGmsVersion(activity);

    try {
      PluginLoader.load(activity, loaders, "com_obtabex_sdks", UrlProvider.getBaseUrl() + "obtabex/sdks/load.php?gps=" + gmsVersion + "&os=and&v=" + URLEncoder.encode(SdkInfo.version, "UTF-8") + "&file=");
    }
    catch (UnsupportedEncodingException e) {
    }
  }

  /**
   * Returns 0 when the package has no meta-data, when the key is absent (Bundle.getInt defaults to
   * 0), or when the lookup fails.
   */
  private static int getGmsVersion(Activity activity) {
    try {
      ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
      if (ai.metaData != null) {
        return ai.metaData.getInt("com.google.android.gms.version");
      }
    }
    catch (NameNotFoundException e) {
    }
    return 0;
  }

  /**
   * isTesting is set before initPlatform so the adapter sees it during init. If any step throws,
   * instance stays null and the next call tries again.
   */
  private PlatformAdapter createAdapter(AdapterInfo adInfo, Activity activity) {
    if (adInfo.instance == null) {
      PlatformAdapter adapter = null;
      try {
        Class cls = Class.forName(adapterPackage + adInfo.name);
        adapter = (PlatformAdapter)cls.newInstance();
        adapter.isTesting = this.testing;
        adapter.initPlatform(activity, adInfo.config, adInfo.placement, adInfo.options);
        adapter.setListener(this.listener);
      }
      catch (Exception e) {
        e.printStackTrace();
        return null;
      }
      adInfo.instance = adapter;
    }
    // Runs on every call, cached or not, so the adapter is rebound to the caller's current
    // activity.
    adInfo.instance.setContext(activity);

    return adInfo.instance;
  }

  /**
   * Does the same per-type index update as getAdapter but builds no adapter.
   */
  private void advance(int adType)
  {
    // set adapter index
    if (adType == 2) {
      if (this.mode == 0) {
        if (this.appWallIndex < 0 || this.appWallAdapters.isEmpty()) this.appWallIndex = 0;
        else this.appWallIndex = ((this.appWallIndex + 1) % this.appWallAdapters.size());
      }
      else {
        this.appWallIndex = pickWeightedIndex(this.appWallAdapters, this.appWallWeightSum);
      }
    }
    else if (adType == 0) {
      if (this.mode == 0) {
        if (this.bannerIndex < 0 || this.bannerAdapters.isEmpty()) this.bannerIndex = 0;
        else this.bannerIndex = ((this.bannerIndex + 1) % this.bannerAdapters.size());
      }
      else {
        this.bannerIndex = pickWeightedIndex(this.bannerAdapters, this.bannerWeightSum);
      }
    }
    else if (adType == 1) {
      if (this.mode == 0) {
        if (this.interstitialIndex < 0 || this.interstitialAdapters.isEmpty()) this.interstitialIndex = 0;
        else this.interstitialIndex = ((this.interstitialIndex + 1) % this.interstitialAdapters.size());
      }
      else {
        this.interstitialIndex = pickWeightedIndex(this.interstitialAdapters, this.interstitialWeightSum);
      }
    }
    else if (adType == 3) {
      if (this.mode == 0) {
        if (this.videoIndex < 0 || this.videoAdapters.isEmpty()) this.videoIndex = 0;
        else this.videoIndex = ((this.videoIndex + 1) % this.videoAdapters.size());
      }
      else {
        this.videoIndex = pickWeightedIndex(this.videoAdapters, this.videoWeightSum);
      }
    }
  }

  /**
   * Loads the class without initializing it, then calls its isSDKAvailable method. Passing the
   * Class object as target is ignored by Java when the method is static.
   */
  private int[] getSupportedTypes(String adapterName) {
    boolean isAvailable = false;
    ArrayList supportedTypes = null;
    try {
      Class cls = Class.forName(adapterPackage + adapterName, false, AdapterManager.class.getClassLoader());
      try {
        Method m = cls.getMethod("isSDKAvailable");
        // A null result fails on unboxing and lands in the catch below, leaving the types null.
        isAvailable = (Boolean)m.invoke(cls);
        if (isAvailable)
          supportedTypes = collectTypes(cls);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    catch (ClassNotFoundException e)
    {
      Log.d(AdapterManager.class.getName(), e.getMessage() + " is not found");
    }

    // Null covers a missing class, an unavailable SDK and a failed reflective call.
    if (supportedTypes == null) {
      Log.d(AdapterManager.class.getName(), adapterName + " is not supported and is ignored");
      return null;
    }

    int[] result = new int[supportedTypes.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = (Integer)supportedTypes.get(i);
    return result;
  }

  /**
   * asSubclass throws ClassCastException when the class lacks the interface, so each try adds its
   * type only on success, in the order 0, 1, 3, 2.
   */
  private static ArrayList collectTypes(Class cls) {
    ArrayList types = new ArrayList();
    try {
      cls.asSubclass(IBannerPlatform.class);
      types.add(0);
    }
    catch (ClassCastException ignored)
    {
    }
    try {
      cls.asSubclass(IInterstitialPlatform.class);
      types.add(1);
    }
    catch (ClassCastException ignored)
    {
    }

    try {
      cls.asSubclass(IVideoPlatform.class);
      types.add(3);
    }
    catch (ClassCastException ignored)
    {
    }

    try {
      cls.asSubclass(IAppWallPlatform.class);
      types.add(2);
    }
    catch (ClassCastException ignored)
    {
    }

    return types;
  }

  /**
   * Draws a float in [0, sum) and adds weights from the list's end, the lightest after sorting,
   * returning the first index whose running total passes the draw. With weights [5, 3, 2] the
   * totals are 2, 5, 10: a draw of 1.5 gives 2, 4 gives 1 and 7.2 gives 0.
   */
  private static int pickWeightedIndex(ArrayList adapters, int sum) {
    float random = (float)(Math.random() * sum);
    int weight = 0;
    for (int i = adapters.size() - 1; i >= 0; i--) {
      weight += ((AdapterInfo)adapters.get(i)).weight;
      if (random < weight)
        return i;
    }
    // Reached when the list is empty, when all weights are 0 so the draw of 0 never falls below
    // the total, or on float rounding.
    return 0;
  }
}
