/*
 * Handles the config download. A non-empty response is saved with its time under the keys
 * AppConfig reads, then passed on. A null or empty one passes the earlier cached content instead
 * and leaves the cache alone.
 */
package com.obtabex.networks;

import android.content.SharedPreferences;

import com.obtabex.sdk.net.ResponseCallback;

final class ConfigCallback
  implements ResponseCallback
{
  private final SharedPreferences prefs;
  private final ConfigListener listener;
  private final String fallbackContent;

  ConfigCallback(SharedPreferences prefs, ConfigListener listener, String fallbackContent)
  {
    this.prefs = prefs;
    this.listener = listener;
    this.fallbackContent = fallbackContent;
  }

  @Override
  public final void onResponse(String response) {
    if ((response == null) || (response.equals("")))
    {
      listener.onConfigResult(fallbackContent);
      return;
    }

    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("content", response);
    editor.putLong("upgradetime", System.currentTimeMillis());
    // commit writes synchronously, so the cache is stored before the listener runs.
    editor.commit();

    listener.onConfigResult(response);
  }
}
