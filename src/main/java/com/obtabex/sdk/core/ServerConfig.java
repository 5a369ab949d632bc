package com.obtabex.sdk.core;

/**
 * The Obtabex service's base URL. No host is built in: until a root is set, requests fail.
 */
public final class ServerConfig {
	static String webRoot;

	public static void setWebRoot(String webRoot) {
		ServerConfig.webRoot = webRoot;
	}
}
