package com.obtabex.sdk.net;

public interface ResponseCallback {
	/** the response body, or null when the request failed or did not answer 200 */
	void onResponse(String response);
}
