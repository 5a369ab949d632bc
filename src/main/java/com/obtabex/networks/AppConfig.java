/*
 * Loads the app's configuration string from the server and sends ad event reports. loadConfig
 * stores the app id that report needs; until loadConfig has run with a non-null id, report does
 * nothing. Fetched content is cached in SharedPreferences under keys that ConfigCallback writes.
 */
package com.obtabex.networks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.format.DateUtils;

import com.obtabex.sdk.net.NetUtil;
import com.obtabex.sdk.core.SdkInfo;
import com.obtabex.sdk.core.UrlProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class AppConfig
{
  private static String configPath = "obtabex/api/config.php";
  private static String reportPath = "obtabex/api/report.php";
  private static String appId;

  /**
   * The cached content goes to the callback even when useCache is false, so an empty response can
   * still fall back to it.
   */
  public static void loadConfig(Activity activity, String appId, ConfigListener listener, boolean useCache)
  {
    AppConfig.appId = appId;
    if (appId == null) {
      return;
    }

    SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("jXVBs2azWVZRAf", Context.MODE_PRIVATE);
    String config = sp.getString("content", "");
    long time = sp.getLong("upgradetime", 0L);
    long now = System.currentTimeMillis();
    // Content saved 23 hours ago is served from cache; content 25 hours old triggers a fetch.
    if ((useCache) && (!config.equals(""))) {
      long passed = now - time;
      if (passed < DateUtils.DAY_IN_MILLIS) {
        listener.onConfigResult(config);
        return;
      }
    }
    try {
      String version = URLEncoder.encode(SdkInfo.version, "UTF-8");
      String url = UrlProvider.getBaseUrl() + configPath;
      String paraString = "?act=load&appid=" + appId + "&v=" + version;
      url = url + paraString;
      NetUtil.get(url, new ConfigCallback(sp, listener, config));
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace(); }
  }

  /**
   * The adapter's package prefix is stripped, and all fields go NetUtil-encoded into one param
   * value, sent with no handler.
   */
  public static void report(String adapter, int adtype, String action) {
    if (appId == null) return;
    adapter = adapter.replaceAll("com.obtabex.networks.adapters.", "");
    String paraString = "act=record&adapter=" + adapter + "&adtype=" + adtype + "&e=" + action + "&t=" + System.currentTimeMillis() + "&appid=" + appId;
    paraString = "?param=" + NetUtil.encode(paraString);
    NetUtil.get(UrlProvider.getBaseUrl() + reportPath + paraString, (Handler) null);
  }
}
