/*
 * Tests each ad type end to end through one or two ObtabexAdapter platforms. Every test inits the
 * manager with a manual config, calls the load or show methods, and waits on the recorded events.
 * The checks cover the order of events, readiness before and after a show, where the banner view
 * ends up, the retry count kept per type in platformCounts, and that events from an adapter that
 * is no longer current for its type are dropped.
 */
package com.obtabex.networks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Interstitial, video, app wall, banner, and the events relayed to the app. */
public class AdTypesTest extends AdTestBase {

	/**
	 * The adapter answers on the main looper and never inside the call, so ready must still be
	 * false right after load and turn true only once the success event has been recorded.
	 */
	private void loadAndShow(int type, Runnable load, BooleanSupplier ready, Runnable show) throws Exception {
		manager.initWithConfig(activity, false, 0, platforms(adapter(1, "key")), listener);
		load.run();
		assertFalse(ready.getAsBoolean());
		waitFor(() -> events.contains("onLoadedSuccess " + type));
		assertTrue(ready.getAsBoolean());
		show.run();
		waitFor(() -> events.contains("onAdClosed " + type));
		// Exactly three events in this order: a show yields opened then closed, and nothing else
		// is relayed.
		assertEquals(Arrays.asList("onLoadedSuccess " + type, "onAdOpened " + type, "onAdClosed " + type), events);
		// A shown ad is used up, so the type is no longer ready until it is loaded again.
		assertFalse(ready.getAsBoolean());
	}

	@Test
	public void interstitial() throws Exception {
		loadAndShow(1, manager::loadInterstitial, manager::isInterstitialReady, manager::showInterstitial);
	}

	@Test
	public void video() throws Exception {
		loadAndShow(3, manager::loadVideo, manager::isVideoReady, manager::showVideo);
	}

	@Test
	public void appWall() throws Exception {
		loadAndShow(2, manager::loadAppWall, manager::isAppWallReady, manager::showAppWall);
	}

	@Test
	public void bannerSitsInAnOverlayOfItsActivity() throws Exception {
		manager.initWithConfig(activity, false, 0, platforms(adapter(1, "key")), listener);
		// x and y become the banner's left and top margins in the overlay, hence 10 and 20 below.
		manager.showBannerABS(10, 20, 30);
		waitFor(() -> events.contains("onLoadedSuccess 0"));
		RelativeLayout overlay = overlay(activity);
		View banner = overlay.getChildAt(0);
		RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) banner.getLayoutParams();
		assertEquals(10, place.leftMargin);
		assertEquals(20, place.topMargin);
		banner.performClick();
		assertEquals("onAdClicked 0", events.get(events.size() - 1));
		// Removal happens at once, with no looper turn, so the overlay is empty right away.
		manager.removeBanner();
		assertEquals(0, overlay.getChildCount());

		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		// The fourth argument moves the banner into the new activity's own overlay; (1, 2) picks
		// the centre column and the bottom row of the adapter's rule tables.
		manager.showRelationBanner(1, 2, 30, next);
		waitFor(() -> overlay(next).getChildCount() == 1);
		int[] rules = ((RelativeLayout.LayoutParams) overlay(next).getChildAt(0).getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
	}

	@Test
	public void failedLoadsAreRetriedOncePerPlatformThenStop() throws Exception {
		// Both keys are null, so every attempt fails; the test expects three failures and then a
		// retry count of 0 for video, after which no further load is made.
		manager.initWithConfig(activity, false, 0, platforms(adapter(2, null), adapter(1, null)), listener);
		manager.loadVideo();
		waitFor(() -> events.size() == 3);
		assertEquals(Arrays.asList("onLoadedFail 3", "onLoadedFail 3", "onLoadedFail 3"), events);
		assertEquals(0, manager.platformCounts[3]);
	}

	@Test
	public void aSuccessRestoresTheRetryBudget() throws Exception {
		// Weight 2 puts the failing adapter first in the rotation, so the first attempt fails and
		// the retry reaches the working one.
		AdapterInfo failing = adapter(2, null), working = adapter(1, "key");
		manager.initWithConfig(activity, false, 0, platforms(failing, working), listener);
		manager.loadInterstitial();
		waitFor(() -> events.contains("onLoadedSuccess 1"));
		assertEquals(Arrays.asList("onLoadedFail 1", "onLoadedSuccess 1"), events);
		assertSame(working.instance, sources.get(1));
		// After the success the video-style budget for interstitials is back at 2, one per
		// platform.
		assertEquals(2, manager.platformCounts[1]);
	}

	@Test
	public void eventsOfAnAdapterNoLongerCurrentAreDropped() throws Exception {
		AdapterInfo first = adapter(2, "a"), second = adapter(1, "b");
		manager.initWithConfig(activity, false, 0, platforms(first, second), listener);
		// The second call makes the second adapter current for app walls; the first adapter's
		// success then arrives from a platform that is no longer current and must not reach the
		// listener.
		manager.loadAppWall();
		manager.loadAppWall();
		waitFor(() -> second.instance.equals(manager.getAdapter(2)) && !events.isEmpty());
		assertEquals(Arrays.asList("onLoadedSuccess 2"), events);
		assertSame(second.instance, sources.get(0));
	}
}
