package com.obtabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obtabex.stubs.ObtabexService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs ExampleActivity under Robolectric against the stand-in service: mvn -B -q test -Dtest=Example.
 * Not part of the default test run; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		File folder = Files.createTempDirectory("obtabex-example").toFile();
		Files.write(new File(folder, ExampleActivity.APP_KEY + ".json").toPath(), ("{isTesting:true, rateModel:0,"
				+ " platforms:[{class:'ObtabexAdapter', priority:1, key1:'example-key'}]}").getBytes("UTF-8"));
		ObtabexService service = new ObtabexService(folder);
		try {
			Intent intent = new Intent().putExtra("webRoot", service.root());
			ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
			long end = System.currentTimeMillis() + 10000;
			// two loads reported: the interstitial's and the banner's
			while (!(activity.interstitialClosed && service.reports.size() >= 2) && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} finally {
			service.stop();
		}
	}
}
