/*
 * Tests the path through the Obtabex service, served locally from FOLDER. Each test writes an
 * app's JSON config there, points the manager at the service and inits from it. It then checks the
 * events, the requests the service logged and the reports it received. restart simulates a new app
 * start against the same service, which is how caching and the one-time plug-in download are
 * observed. The version and log settings are static, so they are reset after each test.
 */
package com.obtabex.networks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obtabex.stubs.ObtabexService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Init from the service, reports, adapter plug-ins and settings, through the stand-in Obtabex service. */
public class ServiceTest extends AdTestBase {
	/**
	 * The service serves config files from this folder, the one writeConfig writes to; the system
	 * property must be set or the File constructor throws.
	 */
	private static final File FOLDER = new File(System.getProperty("obtabex.service.dir"));
	private static final String ONE_ADAPTER = "{isTesting:false, rateModel:0, platforms:["
			+ "{class:'ObtabexAdapter', priority:1, key1:'k'}]}";
	private ObtabexService service;

	@Before
	public void startService() throws Exception {
		service = new ObtabexService(FOLDER);
		manager.wsetWebRoot(service.root());
	}

	@After
	public void stopService() {
		service.stop();
		// Both settings are static and would carry over into the next test.
		AdManager.setEnableLog(false);
		manager.wsetSDKVersionName("1.0");
	}

	/**
	 * The file name is the app key plus ".json"; it is what the service answers for that appid.
	 */
	private static void writeConfig(String app, String body) throws Exception {
		Files.write(new File(FOLDER, app + ".json").toPath(), body.getBytes("UTF-8"));
	}

	/** an app's next start: a new AdManager on a new activity, the same service */
	private void restart() throws Exception {
		// Resets the singleton and the root, so the root must be set again right after.
		freshManager();
		manager.wsetWebRoot(service.root());
		// sources is not cleared, so its indices no longer line up with events after a restart.
		events.clear();
	}

	private List<String> requests(String path) {
		List<String> found = new ArrayList<String>();
		// toArray takes a snapshot, since the service may add requests while this loop runs.
		for (String request : service.requests.toArray(new String[0])) {
			if (request.startsWith(path)) {
				found.add(request);
			}
		}
		return found;
	}

	/**
	 * Banner, interstitial, video and app wall are all asked for before the config has come back;
	 * each is expected to load once it arrives, with exactly one event per request and one config
	 * request carrying v=2.5 from wsetSDKVersionName.
	 */
	@Test
	public void serviceConfigStartsTheAdaptersAndReplaysEarlierRequests() throws Exception {
		writeConfig("app1", ONE_ADAPTER);
		manager.wsetSDKVersionName("2.5");
		manager.initFromObtabexService(activity, "app1", listener, false);
		manager.showBannerABS(0, 0, 30);
		manager.loadInterstitial();
		manager.loadVideo();
		manager.loadAppWall();
		List<String> expected = Arrays.asList("initObtabexSuccess 2", "onLoadedSuccess 0", "onLoadedSuccess 1",
				"onLoadedSuccess 2", "onLoadedSuccess 3");
		waitFor(() -> events.containsAll(expected));
		assertEquals(5, events.size());
		assertEquals(Arrays.asList("/obtabex/api/config.php?act=load&appid=app1&v=2.5"),
				requests("/obtabex/api/config.php"));
	}

	/**
	 * A second start with the last argument false is answered from the stored config at once, with
	 * no wait and no second request; true makes a new request.
	 */
	@Test
	public void configIsCachedForADayUnlessTesting() throws Exception {
		writeConfig("app2", ONE_ADAPTER);
		manager.initFromObtabexService(activity, "app2", listener, false);
		waitFor(() -> events.contains("initObtabexSuccess 2"));
		restart();
		manager.initFromObtabexService(activity, "app2", listener, false);
		assertEquals(Arrays.asList("initObtabexSuccess 2"), events);
		assertNotNull(manager.getCurrentPlatform(1));
		assertEquals(1, requests("/obtabex/api/config.php").size());
		restart();
		manager.initFromObtabexService(activity, "app2", listener, true);
		waitFor(() -> requests("/obtabex/api/config.php").size() == 2 && !events.isEmpty());
	}

	/**
	 * Each step below is one start. An unknown app and a null root both fail. Once app3's config
	 * is stored, even an unknown app succeeds from it.
	 */
	@Test
	public void noAnswerFailsUnlessAConfigIsCached() throws Exception {
		manager.initFromObtabexService(activity, "unknown", listener, false);
		waitFor(() -> events.contains("initObtabexFailed 2"));
		restart();
		manager.wsetWebRoot(null);
		manager.initFromObtabexService(activity, "app3", listener, true);
		waitFor(() -> events.contains("initObtabexFailed 2"));

		writeConfig("app3", ONE_ADAPTER);
		restart();
		manager.initFromObtabexService(activity, "app3", listener, true);
		waitFor(() -> events.contains("initObtabexSuccess 2"));
		restart();
		manager.initFromObtabexService(activity, "unknown", listener, true);
		waitFor(() -> events.contains("initObtabexSuccess 2"));
		assertNotNull(manager.getCurrentPlatform(3));

		// A stored config first reports success; the fresh answer that will not parse then reports
		// failure, giving exactly these two events in this order.
		writeConfig("bad", "not json");
		restart();
		manager.initFromObtabexService(activity, "bad", listener, true);
		waitFor(() -> events.size() == 2);
		assertEquals(Arrays.asList("initObtabexSuccess 2", "initObtabexFailed 2"), events);
	}

	@Test
	public void loadsAndClicksAreReported() throws Exception {
		// The first platform has no key, so every load first fails there and then succeeds on the
		// second.
		writeConfig("app4", "{isTesting:false, rateModel:0, platforms:[{class:'ObtabexAdapter', priority:2},"
				+ "{class:'ObtabexAdapter', priority:1, key1:'k'}]}");
		manager.initFromObtabexService(activity, "app4", listener, false);
		manager.loadInterstitial();
		manager.showBannerABS(0, 0, 30);
		waitFor(() -> events.contains("onLoadedSuccess 1") && events.contains("onLoadedSuccess 0"));
		overlay(activity).getChildAt(0).performClick();
		// Five reports: two failed and two successful loads, plus the click.
		waitFor(() -> service.reports.size() == 5);
		List<String> reported = new ArrayList<String>();
		for (String report : service.reports) {
			assertTrue(report, report.matches("act=record&adapter=ObtabexAdapter&adtype=\\d&e=\\w+&t=\\d+&appid=app4"));
			reported.add(report.replaceAll(".*adtype=(\\d)&e=(\\w+)&.*", "$2 $1"));
		}
		// Reports arrive over separate requests in no fixed order, so they are sorted before
		// comparing.
		Collections.sort(reported);
		assertEquals(Arrays.asList("onAdClicked 0", "onLoadedFail 0", "onLoadedFail 1", "onLoadedSuccess 0",
				"onLoadedSuccess 1"), reported);
	}

	@Test
	public void pluginAdaptersAreFetchedOnceAndServeAds() throws Exception {
		writeConfig("app5", "{isTesting:true, rateModel:0, platforms:[{class:'PluginAdapter', priority:1, key1:'k'}]}");
		manager.initFromObtabexService(activity, "app5", listener, true);
		waitFor(() -> events.contains("initObtabexSuccess 2"));
		assertTrue(new File(activity.getDir("com_obtabex_sdks", Context.MODE_PRIVATE), "PluginAdapter.jar").isFile());
		manager.loadInterstitial();
		waitFor(() -> events.contains("onLoadedSuccess 1"));
		// Index 1 because index 0 is the init event; the name is the plug-in class loaded from the
		// jar.
		assertEquals("com.obtabex.networks.adapters.PluginAdapter", sources.get(1).getPlatformName());
		restart();
		manager.initFromObtabexService(activity, "app5", listener, true);
		waitFor(() -> events.contains("initObtabexSuccess 2"));
		List<String> downloads = requests("/obtabex/sdks/load.php");
		// The jar already sits in the folder after the first start, so the second start downloads
		// nothing.
		assertEquals(1, downloads.size());
		assertTrue(downloads.get(0), downloads.get(0).matches(".*&os=and&v=1.0&file=PluginAdapter.jar"));
	}

	@Test
	public void sdkLogLinesAppearOnlyOnceEnabled() throws Exception {
		manager.initFromObtabexService(activity, "unknown", listener, true);
		waitFor(() -> !events.isEmpty());
		assertTrue(ShadowLog.getLogsForTag("ObtabexSDK").isEmpty());
		AdManager.setEnableLog(true);
		restart();
		manager.initFromObtabexService(activity, "unknown", listener, true);
		waitFor(() -> !events.isEmpty());
		// The first line logged is the config GET, built as the root followed by the path, with
		// v=1.0 as reset after each test.
		assertEquals("GET " + service.root() + "obtabex/api/config.php?act=load&appid=unknown&v=1.0",
				ShadowLog.getLogsForTag("ObtabexSDK").get(0).msg);
	}
}
