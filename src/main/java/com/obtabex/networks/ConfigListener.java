/*
 * Callback through which a config request hands back its result string.
 */
package com.obtabex.networks;

interface ConfigListener {
	void onConfigResult(String result);
}
