package com.belnenor.android.mdm.safe.host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.belnenor.android.mdm.safe.ui.ApptecMainActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app the way Android starts it, on the DeviceHost (README, "Run"). Settings (system properties):
 * start.activity (class, default the launcher ApptecMainActivity), start.action, start.extras ("k=v,k=v"),
 * start.seconds (default 10), start.truststore (default target/standin-server/truststore.p12 if present),
 * start.sms (an SMS that arrives first), start.admin=true (the user enables the device admin), start.lock=true
 * (the user has set a screen lock), start.usage=true (the user allows the app usage data access), start.google=true
 * (the device has Google's services: Play services, the services framework with its push service, a Google account),
 * start.pair ("email;password;identifier": typed into the pairing screen, then Pair is tapped),
 * start.broadcast ("action" or "action data-uri": the system sends it to the app's receivers halfway through the run;
 * for PACKAGE_ADDED with "package:name" that package is installed first) with start.broadcast.extras ("k=v,k:int=v,
 * k:bool=v"), start.shot (PNG, default target/start.png), start.log=false (no log lines).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Logs go to standard output unless start.log is exactly "false".
		if (!"false".equals(System.getProperty("start.log")))
			ShadowLog.stream = System.out;
		// A missing truststore file is skipped silently, so only servers the default trust accepts
		// can be reached.
		File trustStore = new File(System.getProperty("start.truststore", "target/standin-server/truststore.p12"));
		if (trustStore.exists())
			DeviceHost.trust(trustStore, "changeit");
		// The device settings below are made before launch, so the app finds them at its first
		// start.
		DeviceHost device = new DeviceHost();
		if (System.getProperty("start.sms") != null)
			device.receiveSms(System.getProperty("start.sms"));
		if ("true".equals(System.getProperty("start.admin")))
			device.enableDeviceAdmin();
		if ("true".equals(System.getProperty("start.lock")))
			device.setScreenLock();
		if ("true".equals(System.getProperty("start.usage")))
			device.grantUsageAccess();
		if ("true".equals(System.getProperty("start.google"))) {
			device.installGoogleServices();
			device.addAccount("user@example.com", "com.google");
		}

		Class<? extends Activity> activity = Class.forName(
				System.getProperty("start.activity", ApptecMainActivity.class.getName())).asSubclass(Activity.class);
		Intent intent = new Intent(device.app, activity);
		if (System.getProperty("start.action") != null)
			intent.setAction(System.getProperty("start.action"));
		// Entries without '=' are skipped, including the single empty entry of the default. A
		// value may itself hold '=', because only the first one splits.
		for (String extra : System.getProperty("start.extras", "").split(",")) {
			if (extra.contains("="))
				intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
		}
		device.launch(activity, intent);
		// Fractional seconds are allowed: "2.5" gives 2500 ms.
		long millis = (long) (Double.parseDouble(System.getProperty("start.seconds", "10")) * 1000);

		String pair = System.getProperty("start.pair");
		if (pair != null) {
			// These 2 s for the pairing screen come on top of start.seconds.
			device.run(2000);
			// The limit of 3 lets the identifier hold ';'. Fewer than three fields throws.
			String[] fields = pair.split(";", 3);
			device.pair(fields[0], fields[1], fields[2]);
		}
		String broadcast = System.getProperty("start.broadcast");
		if (broadcast != null) {
			// The broadcast falls halfway. With 10001 ms, 5000 run before it and 5001 after, so
			// the total is kept.
			device.run(millis / 2);
			millis -= millis / 2;
			String[] parts = broadcast.split(" ", 2);
			Intent sent = new Intent(parts[0]);
			if (parts.length > 1)
				sent.setData(Uri.parse(parts[1]));
			// PACKAGE_ADDED needs the data URI, as its package name comes from it.
			if (Intent.ACTION_PACKAGE_ADDED.equals(parts[0]))
				device.installApp(sent.getData().getSchemeSpecificPart(), DeviceHost.APP_CERTIFICATE);
			for (String extra : System.getProperty("start.broadcast.extras", "").split(",")) {
				String[] kv = extra.split("=", 2);
				if (kv.length < 2)
					continue;
				// The suffix is cut off the key: ":int" is 4 characters and ":bool" is 5.
				if (kv[0].endsWith(":int"))
					sent.putExtra(kv[0].substring(0, kv[0].length() - 4), Integer.parseInt(kv[1]));
				else if (kv[0].endsWith(":bool"))
					sent.putExtra(kv[0].substring(0, kv[0].length() - 5), Boolean.parseBoolean(kv[1]));
				else
					sent.putExtra(kv[0], kv[1]);
			}
			System.out.println("== broadcast: " + sent + " " + sent.getExtras());
			device.broadcast(sent);
		}
		device.run(millis);

		// Texts and screenshot come from whatever activity is on top once the run ends.
		Activity top = device.top();
		System.out.println("== screen: " + top.getClass().getSimpleName());
		for (String text : DeviceHost.texts(top.getWindow().getDecorView()))
			System.out.println("  " + text.replace("\n", "\n  "));
		File shot = new File(System.getProperty("start.shot", "target/start.png"));
		DeviceHost.screenshot(top, shot);
		System.out.println("== screenshot: " + shot);
	}
}
