package com.obtabex.sdk.net;

import android.os.Handler;
import android.os.Looper;

import com.obtabex.sdk.log.SdkLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class NetUtil {
	private static final int TIMEOUT = 15000;

	/**
	 * HTTP GET off the main thread; the body, or null on any failure, goes to the callback on the
	 * main looper.
	 */
	public static void get(final String url, final ResponseCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] body = getBytes(url);
				final String response = body == null ? null : new String(body, StandardCharsets.UTF_8);
				if (callback != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(response);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The same, the body sent to the handler as a message's obj; no answer when the handler is null.
	 */
	public static void get(String url, final Handler handler) {
		get(url, handler == null ? null : new ResponseCallback() {
			@Override
			public void onResponse(String response) {
				handler.obtainMessage(0, response).sendToTarget();
			}
		});
	}

	/**
	 * A blocking GET on the calling thread: the body, or null on any failure or a status other than 200.
	 */
	public static byte[] getBytes(String url) {
		SdkLogger.log("GET " + url);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				SdkLogger.log("GET " + url + " failed with status " + status);
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return in.readAllBytes();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			SdkLogger.log("GET " + url + " failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** makes the string one safe query value */
	public static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
