package com.obtabex.sdk.core;

public final class SdkInfo {
	/** the SDK version sent to the service as v= */
	public static String version = "1.0";
}
