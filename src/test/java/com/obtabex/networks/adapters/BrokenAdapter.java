package com.obtabex.networks.adapters;

/** An adapter whose network cannot start: creating it throws. */
public class BrokenAdapter extends ObtabexAdapter {
	public BrokenAdapter() {
		throw new IllegalStateException("network not started");
	}
}
