/*
 * Shared setup for the Robolectric tests of AdManager. Before each test it resets the singleton
 * and the service root by reflection, takes a new manager and a new Activity, and gives tests a
 * listener that writes each event as "name type" into events and its adapter into sources. The
 * helpers build platform lists of ObtabexAdapter entries and find the banner overlay. waitFor
 * turns the main looper, where the adapters and the network callbacks post their work, until a
 * condition holds.
 */
package com.obtabex.networks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obtabex.networks.core.IAdEventListener;
import com.obtabex.networks.core.PlatformAdapter;
import com.obtabex.sdk.core.ServerConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A fresh AdManager and activity for each test, and a listener that records the events as text. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
	protected Activity activity;
	protected AdManager manager;
	/**
	 * events and sources grow together in record, so index i of both describes the same event.
	 */
	protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	protected final IAdEventListener listener = new IAdEventListener() {
		public void onLoadedSuccess(int type, Object data, PlatformAdapter adapter) { record("onLoadedSuccess", type, adapter); }
		public void onLoadedFail(int type, Object data, PlatformAdapter adapter) { record("onLoadedFail", type, adapter); }
		public void onAdOpened(int type, Object data, PlatformAdapter adapter) { record("onAdOpened", type, adapter); }
		public void onAdClosed(int type, Object data, PlatformAdapter adapter) { record("onAdClosed", type, adapter); }
		public void onAdClicked(int type, Object data, PlatformAdapter adapter) { record("onAdClicked", type, adapter); }
		public void onOtherEvent(String action, int type, Object data, PlatformAdapter adapter) { record(action, type, adapter); }
	};
	/** the adapters of the recorded events, in order */
	protected final List<PlatformAdapter> sources = Collections.synchronizedList(new ArrayList<PlatformAdapter>());

	private void record(String event, int type, PlatformAdapter adapter) {
		// Tests compare against this text, such as "onLoadedSuccess 1" for an interstitial load.
		events.add(event + " " + type);
		sources.add(adapter);
	}

	@Before
	public void freshManager() throws Exception {
		// the singleton and the service settings are static and outlive a test in Robolectric's sandbox
		Field instance = AdManager.class.getDeclaredField("instance");
		// The private static field is cleared so that getInstance below builds a new manager
		// instead of returning the last test's one.
		instance.setAccessible(true);
		instance.set(null, null);
		// Without this, a root set by an earlier test would still point requests at its service.
		ServerConfig.setWebRoot(null);
		manager = AdManager.getInstance();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	protected static ArrayList<AdapterInfo> platforms(AdapterInfo... infos) {
		ArrayList<AdapterInfo> list = new ArrayList<AdapterInfo>();
		Collections.addAll(list, infos);
		return list;
	}

	/**
	 * The key becomes the adapter's config; ObtabexAdapter fails every load when it is null, so
	 * adapter(w, null) makes a platform that always fails.
	 */
	protected static AdapterInfo adapter(int weight, String key) {
		return new AdapterInfo("ObtabexAdapter", weight, key, null, null);
	}

	/**
	 * The overlay is taken to be the last child of the content view; if anything is added after
	 * it, the cast or the lookup is wrong.
	 */
	protected static RelativeLayout overlay(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
	}

	/** turns the main looper until the condition holds, for at most ten seconds */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// One last turn runs tasks posted while the final check was made, and the assert fails the
		// test with "timed out" if the ten seconds ran out.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}
}
