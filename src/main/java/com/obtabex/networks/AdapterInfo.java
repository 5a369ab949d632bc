package com.obtabex.networks;

import com.obtabex.networks.core.PlatformAdapter;

/**
 * One configured ad platform: the adapter class name in com.obtabex.networks.adapters, its weight and keys.
 */
public class AdapterInfo {
	public String name;
	public int weight;
	public String config;
	public String placement;
	public String options;
	/** the adapter created once by AdapterManager */
	public PlatformAdapter instance;

	public AdapterInfo(String name, int weight, String config, String placement, String options) {
		this.name = name;
		this.weight = weight;
		this.config = config;
		this.placement = placement;
		this.options = options;
	}
}
