package com.obtabex.sdk.core;

public final class UrlProvider {
	/** the web root set through ServerConfig, to which the callers append their paths */
	public static String getBaseUrl() {
		return ServerConfig.webRoot;
	}
}
