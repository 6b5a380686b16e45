package com.belnenor.android.mdm.safe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.commands.DownloadGooglePlayServices;
import com.belnenor.android.mdm.safe.host.DeviceHost;
import com.belnenor.android.mdm.safe.host.DeviceRunner;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The Status tab: tapping a rule opens what it offers. */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StatusTabTest {

	private Enrolled e;

	@After
	public void stop() {
		e.stop();
	}

	@Test
	public void tappingARuleOpensWhatItOffers() throws Exception {
		// The package name goes into the policy Base64-encoded with NO_WRAP, so the encoded value
		// has no line breaks inside the XML element.
		String mandatory = Base64.encodeToString("com.example.notes".getBytes(), Base64.NO_WRAP);
		e = new Enrolled(Map.of("</appmanagement>", "<mandatory>" + mandatory + "</mandatory>"));
		e.device.addAccount("user@example.com", "com.google");
		Activity status = e.tab("Status");
		ListView rules = status.findViewById(R.id.messagelist);
		// Rows fill in asynchronously, so the test polls with a 10000 limit until the
		// mandatory-app rule is shown before tapping anything in the list.
		assertTrue(e.device.runUntil(10000, () -> Enrolled.texts(status).contains("com.example.notes is mandatory but not installed")));
		Enrolled.shot(e.main, "status");

		tap(rules, "Device Admin isn't enabled");
		// The activity a tap launches is the last entry of otherActivities, so each check after a
		// tap reads the final element.
		Intent admin = e.device.otherActivities().get(e.device.otherActivities().size() - 1);
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
		assertTrue(admin.hasExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

		tap(rules, "com.example.notes is mandatory but not installed");
		Intent market = e.device.otherActivities().get(e.device.otherActivities().size() - 1);
		assertEquals("market://details?id=com.example.notes", market.getDataString());

		// the app's password screen hands on to the system's
		tap(rules, "Password quality isn't sufficient");
		assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD,
				e.device.otherActivities().get(e.device.otherActivities().size() - 1).getAction());
	}

	@Test
	public void playServicesRuleDownloadsThemFromTheVendorServer() throws Exception {
		e = new Enrolled(Map.of());
		e.device.enableDeviceAdmin();
		// Both responses are served at the URLs the download command itself reports, so the test
		// follows whatever addresses that command uses.
		e.www(DownloadGooglePlayServices.getNfoUrl(), "{\"versioncode\":5}".getBytes());
		e.www(DownloadGooglePlayServices.getDownloadUrl(), "playservices apk".getBytes());
		Activity status = e.tab("Status");
		assertTrue(e.device.runUntil(10000, () -> Enrolled.texts(status).contains("Google Play Services not available")));

		tap((ListView) status.findViewById(R.id.messagelist), "Google Play Services not available");
		assertEquals("Download starts in background", ShadowToast.getTextOfLatestToast());
		// The download finishes asynchronously, ending in an installApplication action recorded
		// with a path ending in playservices.apk.
		assertTrue(e.device.runUntil(10000, () -> e.device.enterprise.getStandInDevice().actions.stream()
				.anyMatch(a -> a.startsWith("installApplication") && a.endsWith("playservices.apk"))));
		assertTrue(e.logHas("download_1"));
	}

	/**
	 * Only the ListView's current children are scanned, so a rule scrolled out of view is not
	 * found and fails the test with the visible texts. The index i is passed as both position and
	 * id. The device then runs for 500 so the click's work is done before the caller checks its
	 * effects.
	 */
	private void tap(ListView rules, String title) {
		for (int i = 0; i < rules.getChildCount(); i++) {
			View row = rules.getChildAt(i);
			if (Enrolled.texts(row).contains(title)) {
				rules.performItemClick(row, i, i);
				e.device.run(500);
				return;
			}
		}
		throw new AssertionError("no rule " + title + " in " + Enrolled.texts(rules));
	}
}
