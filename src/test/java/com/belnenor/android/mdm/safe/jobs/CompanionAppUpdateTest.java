package com.belnenor.android.mdm.safe.jobs;

import static org.junit.Assert.assertTrue;

import android.os.Build;
import com.belnenor.android.mdm.safe.host.DeviceRunner;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The app distribution server's update check (ApkManager): a newer APK is downloaded, checked and installed. */
@RunWith(DeviceRunner.class)
public class CompanionAppUpdateTest {

	/**
	 * Base update URL: each request appends "&apil=" and the SDK level, and the download also adds
	 * "&download=1", so both served keys must match these exactly.
	 */
	private static final String APPDIST = "https://appdist.example/public/app/appdist/appdist.php?app=apptecsafe";

	private Enrolled e;

	@After
	public void stop() {
		e.stop();
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		byte[] apk = apk("com.belnenor.android.mdm.safe", 2);
		// BigInteger with signum 1 reads the digest as positive, and %032x pads back any leading
		// zero digits, so a digest starting with byte 0x0a still yields "0a…" in 32 lowercase hex
		// characters.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
		// The version record reports versioncode 2 with the MD5 of the served bytes, so the
		// downloaded APK passes the check and counts as newer.
		e = new Enrolled(Map.of(), Map.of(
				APPDIST + "&apil=" + Build.VERSION.SDK_INT, ("{\"versioncode\":2,\"lastupdate\":1700000000,\"md5\":\"" + md5 + "\"}").getBytes(),
				APPDIST + "&download=1&apil=" + Build.VERSION.SDK_INT, apk));
		e.device.enableDeviceAdmin();
		e.tab("Status"); // its refresh runs the compliance rules, the APK manager's among them
		// The recorded action must end with the file name built from package and version code, not
		// just mention an update.
		assertTrue(e.device.runUntil(40000, () -> e.device.enterprise.getStandInDevice().actions.stream()
				.anyMatch(a -> a.startsWith("updateApplication") && a.endsWith("com.belnenor.android.mdm.safe_2.apk"))));
		assertTrue(e.logHas("app_apptecsafe_download_1"));
	}

	/** A minimal APK (binary manifest) made with aapt, which the build uses too. */
	static byte[] apk(String packageName, int versionCode) throws Exception {
		File dir = Files.createTempDirectory("apk").toFile();
		File manifest = new File(dir, "AndroidManifest.xml");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionCode
				+ ".0\"><application android:label=\"Companion\"/></manifest>").getBytes("UTF-8"));
		File apk = new File(dir, "app.apk");
		// -I links against the framework resources so the android: attributes resolve, -f
		// overwrites, and inheritIO shows aapt's output in the test log.
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
		// A non-zero exit fails the test here rather than serving a missing or partial APK.
		if (aapt.waitFor() != 0)
			throw new AssertionError("aapt failed");
		return Files.readAllBytes(apk.toPath());
	}
}
