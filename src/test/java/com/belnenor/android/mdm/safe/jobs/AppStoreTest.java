package com.belnenor.android.mdm.safe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.belnenor.android.mdm.safe.host.DeviceHost;
import com.belnenor.android.mdm.safe.host.DeviceRunner;
import com.belnenor.android.mdm.safe.ui.ApptecAppStore;
import java.lang.reflect.Method;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The App Store: its launcher entry, the profile's catalog page for this device and the page's JavaScript bridge. */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppStoreTest {

	private Enrolled e;

	@After
	public void stop() {
		e.stop();
	}

	@Test
	public void catalogPageAndItsBridgeInstallAnInhouseApp() throws Exception {
		e = new Enrolled(Map.of());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(DeviceHost.PACKAGE);
		assertTrue(e.device.app.getPackageManager().queryIntentActivities(launcher, 0).stream()
				.map((ResolveInfo r) -> r.activityInfo.name).anyMatch(ApptecAppStore.class.getName()::equals));
		String page = "<html><body><h1>Apps for you</h1><button onclick=\"AndroidFunction.connectToServer()\">Install</button></body></html>";
		// The store is expected to load exactly this URL, which the assertion below confirms; the
		// page's button calls the bridge name looked up later.
		e.www("https://localhost:" + e.server.getPort() + "/store/dev-0001", page.getBytes("UTF-8"));

		// setClass turns the same launcher intent into an explicit one, so the store starts as it
		// would from the home screen.
		ApptecAppStore store = e.device.launch(ApptecAppStore.class, launcher.setClass(e.device.app, ApptecAppStore.class));
		e.device.run(500);
		WebView view = find(store.getWindow().getDecorView());
		assertEquals("https://localhost:" + e.server.getPort() + "/store/dev-0001", shadowOf(view).getLastLoadedUrl());
		assertEquals(page, DeviceHost.loadPage(view));
		Enrolled.shot(store, "appstore");

		Object bridge = shadowOf(view).getJavascriptInterface("AndroidFunction");
		assertEquals(true, call(bridge, "isAppInstalled", "de.blinkt.openvpn", ""));
		assertEquals(false, call(bridge, "isAppInstalled", "com.example.inhouse", "7"));
		assertEquals(1, call(bridge, "getInstalledPackageVersionCode", DeviceHost.PACKAGE));
		call(bridge, "installPlayStoreApp", "com.example.notes");
		assertEquals("market://details?id=com.example.notes", last().getDataString());

		// the user taps install on the page: the server queues the in-house app, the page asks the app to connect
		String apk = "https://localhost:" + e.server.getPort() + "/apps/inhouse.apk";
		byte[] apkBytes = "in-house apk".getBytes();
		e.www(apk, apkBytes);
		// apksize must equal the served byte count; CommandsTest shows that a download of another
		// size is not installed.
		e.server.queue(null, "{\"CK016\":{\"cid\":\"16\",\"params\":{\"identifier\":\"com.example.inhouse\",\"source\":2,\"url\":\""
				+ apk + "\",\"versioncode\":\"7\",\"apksize\":" + apkBytes.length + ",\"options\":\"{}\"}}}");
		call(bridge, "connectToServer");
		// Both lines must appear: the app has contacted the server and fetched the APK path.
		assertTrue(e.device.runUntil(10000, () -> e.logHas("onlyReceiveCommands") && e.logHas("\"path\":\"/apps/inhouse.apk\"")));
		// Once the download is done, the app tells the page through JavaScript, naming the app as
		// "package;versioncode".
		assertTrue(e.device.runUntil(10000, () -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript())
				.contains("markInhouseAsDownloaded(\"com.example.inhouse;7\")")));
		call(bridge, "installInhouseApp", "com.example.inhouse;7");
		assertEquals("application/vnd.android.package-archive", last().getType());
		assertFalse(e.logHas("\"EV002\""));
	}

	/**
	 * Runs the device first so the activity just started is recorded, then returns the newest one;
	 * an empty list throws.
	 */
	private Intent last() {
		e.device.run(200);
		return e.device.otherActivities().get(e.device.otherActivities().size() - 1);
	}

	/**
	 * Picks the first public method whose name matches and ignores parameter types; returns the
	 * boxed result, or null for void methods.
	 */
	private static Object call(Object bridge, String name, Object... args) throws Exception {
		for (Method m : bridge.getClass().getMethods())
			if (m.getName().equals(name))
				return m.invoke(bridge, args);
		throw new NoSuchMethodException(name);
	}

	/**
	 * Depth-first search that returns the first WebView it finds, or null when the tree has none.
	 */
	private static WebView find(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
