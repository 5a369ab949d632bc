/*
 * Tests how AdManager takes its config, from JSON or from a list of AdapterInfo, and how
 * getCurrentPlatform picks an adapter per type. They check that unknown or failing adapter classes
 * are skipped, that a second init is ignored, and that weights order the round robin under
 * rateModel 0. They also check that weight 0 is never drawn under rateModel 1 and that an empty
 * list leaves every type without an adapter.
 */
package com.obtabex.networks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obtabex.networks.core.PlatformAdapter;

import java.util.ArrayList;

import org.junit.Test;

/** Init from JSON or a manual config, and the choice of adapter. */
public class InitTest extends AdTestBase {

	@Test
	public void initFromJsonKeepsFoundAdaptersPerTypeAndIgnoresASecondInit() {
		manager.initFromJSON(activity, "{isTesting:true, rateModel:0, platforms:["
				+ "{class:'ObtabexAdapter', priority:1, key1:'a'}, {class:'NoSuchAdapter', priority:9},"
				+ "{class:'ObtabexAdapter', priority:5, key1:'b'}]}", listener);
		// ObtabexAdapter implements all four ad types, so each type 0 to 3 has adapters.
		for (int type = 0; type < 4; type++) {
			assertNotNull(manager.getCurrentPlatform(type));
		}
		// the class that is not found is skipped: two adapters go round
		PlatformAdapter first = manager.getCurrentPlatform(1);
		PlatformAdapter second = manager.getCurrentPlatform(1);
		assertNotSame(first, second);
		// Two adapters alternate: the third call returns the first again.
		assertSame(first, manager.getCurrentPlatform(1));

		AdapterInfo other = adapter(1, "c");
		// Both inits come after one has already succeeded, so neither changes the rotation; the
		// next pick is second, and other is never instantiated.
		manager.initWithConfig(activity, true, 0, platforms(other), listener);
		manager.initFromJSON(activity, "{isTesting:true, rateModel:0, platforms:[]}", listener);
		assertSame(second, manager.getCurrentPlatform(1));
		assertNull(other.instance);
	}

	@Test
	public void emptyJsonConfigThrows() {
		assertThrows(Exception.class, () -> manager.initFromJSON(activity, "", listener));
		// A config that fails to parse leaves the manager uninitialised.
		assertFalse(manager.isConfigInited());
	}

	@Test
	public void roundRobinGoesInWeightOrder() {
		AdapterInfo light = adapter(1, "a"), heavy = adapter(3, "b"), middle = adapter(2, "c");
		// With rateModel 0 the order is by weight, heaviest first: 3, 2, 1, and then 3 again on
		// the fourth call.
		manager.initWithConfig(activity, false, 0, platforms(light, heavy, middle), listener);
		PlatformAdapter[] seen = new PlatformAdapter[4];
		for (int i = 0; i < 4; i++) {
			seen[i] = manager.getCurrentPlatform(3);
		}
		assertSame(heavy.instance, seen[0]);
		assertSame(middle.instance, seen[1]);
		assertSame(light.instance, seen[2]);
		assertSame(heavy.instance, seen[3]);
	}

	@Test
	public void weightedRandomNeverPicksAWeightZeroAdapter() {
		AdapterInfo none = adapter(0, "a"), some = adapter(5, "b");
		// rateModel 1 draws by weight: with weights 0 and 5, every one of the 50 draws must land
		// on the weight-5 adapter.
		manager.initWithConfig(activity, false, 1, platforms(none, some), listener);
		for (int i = 0; i < 50; i++) {
			PlatformAdapter picked = manager.getCurrentPlatform(2);
			assertSame(some.instance, picked);
		}
		assertNull(none.instance);
	}

	@Test
	public void anAdapterThatCannotBeCreatedIsNotHandedOut() {
		AdapterInfo broken = new AdapterInfo("BrokenAdapter", 2, "a", null, null), working = adapter(1, "b");
		// The broken adapter has the higher weight, so it is tried first; its constructor throws,
		// that turn yields null, and the next turn moves on.
		manager.initWithConfig(activity, false, 0, platforms(broken, working), listener);
		assertNull(manager.getCurrentPlatform(1));
		PlatformAdapter next = manager.getCurrentPlatform(1);
		assertSame(working.instance, next);
		assertNull(broken.instance);
	}

	@Test
	public void aTypeWithoutAdaptersLoadsNothingAgainAndAgain() {
		// An empty platform list still counts as a finished init, and loads then do nothing.
		manager.initWithConfig(activity, false, 0, new ArrayList(), listener);
		manager.loadInterstitial();
		manager.loadInterstitial();
		assertTrue(manager.isConfigInited());
		assertFalse(manager.isInterstitialReady());
		assertNull(manager.getCurrentPlatform(1));
	}
}
