package com.belnenor.android.mdm.safe.jobs;

import android.app.Activity;
import com.belnenor.android.mdm.safe.host.DeviceHost;
import com.belnenor.android.mdm.safe.ui.ApptecMainActivity;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import standin.server.MdmServerStandIn;

/** A device paired (commands queued first) from the launcher's pairing screen with a server stand-in handing out the sample profile plus extras. */
class Enrolled {

	final MdmServerStandIn server;
	/** The server's folder served on port 443 too (for the code's fixed https:// hosts), once asked for. */
	MdmServerStandIn https;
	final DeviceHost device;
	final ApptecMainActivity main;

	/**
	 * Pairs with stubs/profile.xml, changed by settings: put before a closing tag ("</security>" -> settings) or
	 * replacing other text.
	 */
	Enrolled(java.util.Map<String, String> settings, String... commands) throws Exception {
		this(settings, java.util.Map.of(), commands);
	}

	/** As above, the server serving these files (by URL; port 443 for URLs without a port) from the start. */
	Enrolled(java.util.Map<String, String> settings, java.util.Map<String, byte[]> files, String... commands)
			throws Exception {
		String profile = new String(Files.readAllBytes(Paths.get("stubs/profile.xml")), "UTF-8");
		for (java.util.Map.Entry<String, String> setting : settings.entrySet())
			profile = profile.replace(setting.getKey(),
					setting.getKey().startsWith("</") ? setting.getValue() + setting.getKey() : setting.getValue());
		this.server = DeviceHost.server(profile);
		// the sample profile's catalog URL names the server's port too
		java.nio.file.Path served = new File(dir(), "profile.xml").toPath();
		Files.write(served, new String(Files.readAllBytes(served), "UTF-8")
				.replace("localhost:8443/", "localhost:" + this.server.getPort() + "/").getBytes("UTF-8"));
		for (String command : commands)
			this.server.queue(null, command);
		for (java.util.Map.Entry<String, byte[]> file : files.entrySet())
			www(file.getKey(), file.getValue());
		device = new DeviceHost();
		main = device.launch(ApptecMainActivity.class, null);
		device.run(300);
		device.pair("user@example.com", "secret1", "localhost:" + this.server.getPort());
		if (!device.runUntil(20000, () -> texts(main).contains("Info")))
			throw new AssertionError("not paired: " + texts(main));
	}

	void stop() {
		if (https != null)
			https.stop();
		server.stop();
	}

	/** The user taps the tab; returns its activity. */
	Activity tab(String name) {
		main.getTabHost().setCurrentTabByTag(name);
		device.run(700);
		return main.getLocalActivityManager().getCurrentActivity();
	}

	static List<String> texts(Activity activity) {
		return DeviceHost.texts(activity.getWindow().getDecorView());
	}

	static List<String> texts(android.view.View view) {
		return DeviceHost.texts(view);
	}

	/** The server's folder (www/ is served for GET). */
	File dir() {
		return server.getTrustStore().getParentFile();
	}

	/** Puts a file under the server's www/ for this URL, named as the server maps GET requests (443 served if needed). */
	void www(String url, byte[] content) throws Exception {
		java.net.URL u = new java.net.URL(url);
		String name = u.getPath().substring(1)
				+ (u.getQuery() == null ? "" : "_" + u.getQuery().replaceAll("[^A-Za-z0-9._-]", "_"));
		if (u.getPort() == -1 && https == null)
			https = DeviceHost.port443(server);
		File file = new File(dir(), "www/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	boolean logHas(String text) {
		return logHas(server, text);
	}

	/** Whether the server stand-in's log has a line with this text. */
	static boolean logHas(MdmServerStandIn server, String text) {
		try {
			return server.log().stream().anyMatch(line -> line.contains(text));
		} catch (Exception e) {
			return false;
		}
	}

	/** The values the uploads to the server carried under the key, containing the text. */
	static List<String> uploaded(MdmServerStandIn server, String key, String text) {
		List<String> values = new java.util.ArrayList<>();
		try {
			for (String line : server.log()) {
				org.json.JSONObject data = new org.json.JSONObject(line).optJSONObject("data");
				if (data != null && data.has(key) && data.getString(key).contains(text))
					values.add(data.getString(key));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	long logCount(String text) throws Exception {
		return server.log().stream().filter(line -> line.contains(text)).count();
	}

	/** Writes target/screens/NAME.png of the activity's window. */
	static void shot(Activity activity, String name) throws Exception {
		DeviceHost.screenshot(activity, new File("target/screens/" + name + ".png"));
	}

	/** Writes target/screens/NAME.png of a dialog's window. */
	static void shot(android.app.Dialog dialog, String name) throws Exception {
		android.view.View decor = dialog.getWindow().getDecorView();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(bitmap));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/screens/" + name + ".png")) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
