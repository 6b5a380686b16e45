package com.belnenor.android.mdm.safe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.StandInDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.helpers.ApptecNotifications;
import com.belnenor.android.mdm.safe.host.DeviceHost;
import com.belnenor.android.mdm.safe.host.DeviceRunner;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.receivers.ApptecDeviceAdmin;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.belnenor.android.mdm.safe.ui.ApptecActionActivity;
import com.belnenor.android.mdm.safe.ui.ApptecMainActivity;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import standin.gsf.PushServiceStandIn;
import standin.server.MdmServerStandIn;

/**
 * Uploads and the commands the server stand-in queues for a paired device, run by the real service and
 * acknowledged. Each test runs in a process of its own (DeviceRunner), as a fresh device would.
 */
@RunWith(DeviceRunner.class)
public class CommandsTest {

	/**
	 * Created in paired(); stopServer() dereferences it, so every test calls paired() first.
	 */
	private MdmServerStandIn server;
	/**
	 * Stays null until paired() creates it, unless a test builds it earlier to set the device up
	 * before the app starts.
	 */
	private DeviceHost device;
	/**
	 * The main screen launched in paired(); tests compare device.top() against it to see when
	 * another screen comes up.
	 */
	private ApptecMainActivity main;

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void uploadsAssetDataAndComplianceAndPollsAtTheProfileInterval() throws Exception {
		paired(false);
		assertTrue(device.runUntil(10000, () -> uploads("\"AT068\"") > 0));
		// AT068 carries MIME Base64 text; once decoded, it must list the app's own package under
		// "pn".
		String assets = value(upload("\"AT068\""), "AT068");
		assertTrue(new String(Base64.getMimeDecoder().decode(assets), "UTF-8").contains("\"pn\":\"" + DeviceHost.PACKAGE + "\""));
		assertEquals("5400", value(upload("\"AT068\""), "AT077"));
		assertEquals("3000", value(upload("\"AT068\""), "AT096"));
		// the data partition: 8 GB, half of it free (DeviceHost.storage)
		assertEquals("8.0", value(upload("\"AT068\""), "AT006"));
		// This compliance upload must come with a non-empty AT034.
		assertTrue(device.runUntil(5000, () -> uploads("\"AT033\":\"incompliant\"") > 0));
		assertTrue(value(upload("\"AT033\":\"incompliant\""), "AT034").length() > 0);

		// the poll (the profile's interval, 1 min) and CK010 without keys (interval 1) share a timer tick: one upload in
		// default mode, with all asset data again
		run("{\"CK010\":{\"cid\":\"10\",\"interval\":1,\"params\":{}}}", "10");
		assertTrue(ack("10").contains("\"result\":\"EV001\""));
		assertTrue(device.runUntil(70000, () -> uploads("\"AT068\"") == 2));
		assertTrue(upload("\"AT068\"", 1).contains("\"mode\":\"default\""));
	}

	@Test
	public void messageIsListedNotifiedAndMarkedSeen() throws Exception {
		paired(false);
		run("{\"CK004\":{\"cid\":\"4\",\"params\":{\"subject\":\"Update\",\"message\":\"Please restart\",\"date\":\"2024-05-01\"}}}",
				"4");
		assertTrue(ack("4").contains("\"result\":\"EV001\""));

		NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 3 is the one this test expects for messages; its title counts the unread
		// ones.
		assertTrue(device.runUntil(5000, () -> shadowOf(notifications).getNotification(3) != null));
		assertEquals("1 new message", shadowOf(shadowOf(notifications).getNotification(3)).getContentTitle());
		// the user taps the notification: the main screen opens on the Messages tab
		shadowOf(notifications).getNotification(3).contentIntent.send();
		device.run(300);
		ApptecMainActivity opened = (ApptecMainActivity) device.top();
		// The Messages tab's activity comes from the LocalActivityManager, which
		// RealTabs.TabActivities tracks; it may take a while to appear.
		assertTrue(device.runUntil(8000, () -> opened.getLocalActivityManager().getCurrentActivity() != null
				&& texts(opened.getLocalActivityManager().getCurrentActivity()).contains("Update")));

		// tapping the message shows it and marks it seen; the notification goes
		ListView list = opened.getLocalActivityManager().getCurrentActivity().findViewById(R.id.messagelist);
		// Exactly one row, showing the new-message icon.
		assertEquals(List.of(R.drawable.msg_new), icons(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(DeviceHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please restart"));
		// The unread count and the notification are already cleared after the click, but the row's
		// icon may update later, hence the wait below.
		assertEquals(0, ApptecPreferences.getUnreadMessageCount());
		assertEquals(null, shadowOf(notifications).getNotification(3));
		assertTrue(device.runUntil(3000, () -> icons(list).equals(List.of(R.drawable.msg))));
	}

	/** The new/seen icons of the message list's rows. */
	private static List<Integer> icons(ListView list) {
		// The list must be measured and laid out before it creates its rows, and it only counts
		// the rows that fit into 720 by 1440 px. The first child of each row must be an ImageView.
		list.measure(0, 0);
		list.layout(0, 0, 720, 1440);
		return java.util.stream.IntStream.range(0, list.getChildCount())
				.mapToObj(i -> shadowOf(((android.widget.ImageView) ((android.view.ViewGroup) list.getChildAt(i)).getChildAt(0))
						.getDrawable()).getCreatedFromResId())
				.collect(java.util.stream.Collectors.toList());
	}

	@Test
	public void newProfileIsAppliedAndShownOnTheInfoTab() throws Exception {
		paired(false);
		// Raises the sample profile's revision from 1 to 7. If "<dpr>1</dpr>" were missing from
		// the stub, the replace would do nothing and the Info tab check would fail.
		String xml = profile().replace("<dpr>1</dpr>", "<dpr>7</dpr>");
		// The profile travels as standard Base64 of its UTF-8 XML.
		run("{\"CK005\":{\"cid\":\"5\",\"params\":{\"profile\":\"" + Base64.getEncoder().encodeToString(xml.getBytes("UTF-8"))
				+ "\"}}}", "5");
		assertTrue(ack("5").contains("\"result\":\"EV001\""));
		main.getTabHost().setCurrentTabByTag("Info");
		assertTrue(device.runUntil(5000, () -> texts(main.getLocalActivityManager().getCurrentActivity())
				.contains("Device profile revision: 7")));
	}

	@Test
	public void lockPasswordResetAndWipeReachTheDeviceAndContainerResetIsAcknowledged() throws Exception {
		paired(true);
		// Four commands in one JSON object arrive in one sync, and each one needs its own
		// acknowledgement.
		run("{\"CK008\":{\"cid\":\"8\",\"params\":{}},\"CK012\":{\"cid\":\"12\",\"params\":{}},"
				+ "\"CK007\":{\"cid\":\"7\",\"params\":{\"wipeSDCard\":false}},\"CK022\":{\"cid\":\"22\",\"params\":{}}}",
				"8", "12", "7", "22");
		for (String cid : new String[] { "8", "12", "7", "22" })
			assertTrue(ack(cid).contains("\"result\":\"EV001\""));
		DevicePolicyManager dpm = (DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		assertTrue(((KeyguardManager) device.app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
		// An empty string as the last set password shows that the reset reached the policy
		// manager.
		assertEquals("", shadowOf(dpm).getLastSetPassword());
		assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
		assertTrue(StandInDevice.current().actions.stream().anyMatch(a -> a.startsWith("wipeDevice ")));
	}

	@Test
	public void appIsDownloadedAndInstalledAnotherUninstalledAndAppRulesCleanedUp() throws Exception {
		paired(true);
		// Installs the app that CK017 later uninstalls.
		device.installApp("com.example.game", "3082");
		// Seeds a blacklist entry so the check at the end can show that CK040 cleared it.
		StandInDevice.current().owner.blackList.add("com.example.old");
		File apk = apk("com.example.inhouse", 5);
		// install() returns a whole JSON object. Replacing its only closing "}}}" with "}}," lets
		// CK017 and CK040 join the same object, which then ends with its own "}}}".
		run(install("16", "com.example.inhouse", apk, "5", apk.length()).replace("}}}", "}},")
				+ "\"CK017\":{\"cid\":\"17\",\"params\":{\"identifier\":\"com.example.game\"}},"
				+ "\"CK040\":{\"cid\":\"40\",\"params\":{}}}", "16", "17", "40");
		for (String cid : new String[] { "16", "17", "40" })
			assertTrue(ack(cid).contains("\"result\":\"EV001\""));
		assertTrue(device.runUntil(10000, () -> StandInDevice.current().actions.stream()
				.anyMatch(a -> a.startsWith("installApplication ") && a.endsWith("/com.example.inhouse-5.apk"))));
		// The server log must show that the APK was fetched with status 200.
		assertTrue(server.log().stream().anyMatch(l -> l.contains("\"path\":\"/apps/inhouse.apk\"") && l.contains("\"status\":200")));
		assertTrue(device.runUntil(5000, () -> StandInDevice.current().actions.contains("uninstallApplication com.example.game")));
		assertTrue(StandInDevice.current().owner.blackList.isEmpty());
	}

	@Test
	public void pushRegistrationIdIsSentAndAPlayStoreAppIsOffered() throws Exception {
		// a device with Google's services and a Google account, compliant (so no compliance popup comes first)
		device = new DeviceHost();
		device.installGoogleServices();
		device.addAccount("user@example.com", "com.google");
		paired(true);
		device.setScreenLock();
		// after pairing, the push service's registration id reaches the server (and the asset data are sent)
		assertTrue(device.runUntil(15000, () -> uploads("\"AT068\"") > 0 && uploads("\"AT025\"") > 0));
		String id = value(upload("\"AT025\""), "AT025");
		assertTrue(device.service(PushServiceStandIn.class, null).get().registrations.containsValue(id));
		// a CK999 fetched on a push registers again: the id is sent again
		long sent = uploads("\"AT025\":\"" + id + "\"");
		// CK999 comes without a cid. CK016 with source 0 names a store app by its web URL.
		server.queue(null, "{\"CK999\":{\"params\":{}},\"CK016\":{\"cid\":\"16\",\"params\":{\"identifier\":\"com.example.maps\","
				+ "\"source\":0,\"url\":\"https://play.google.com/store/apps/details?id=com.example.maps\",\"options\":\"{}\"}}}");
		// A push message addressed to the app's package makes it fetch the queued commands.
		device.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(DeviceHost.PACKAGE));
		assertTrue(device.runUntil(15000, () -> ack("16") != null && uploads("\"AT025\":\"" + id + "\"") > sent));
		// the Play Store app (CK016, source 0): the install popup when the screen comes on; its tap opens the store
		device.screen(false);
		device.run(500);
		device.screen(true);
		assertTrue(device.runUntil(10000, () -> device.top() instanceof ApptecActionActivity));
		assertEquals("install", device.top().getIntent().getAction());
		InfoTabTest.find(device.top().getWindow().getDecorView(), "Install com.example.maps").performClick();
		device.run(300);
		assertEquals("market://details?id=com.example.maps",
				String.valueOf(device.otherActivities().get(device.otherActivities().size() - 1).getData()));
		// once the store has installed it, it no longer waits in the install notification
		NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(notifications).getNotification(ApptecNotifications.NOTIFICATION_INSTALL_APP) != null);
		device.installApp("com.example.maps", "3082");
		// Installing the package alone does not clear the notification; the PACKAGE_ADDED
		// broadcast tells the app about it.
		device.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
		assertTrue(device.runUntil(10000, () -> shadowOf(notifications).getNotification(ApptecNotifications.NOTIFICATION_INSTALL_APP) == null));
	}

	@Test
	public void unenrollmentShowsItsStatusAndRemovesTheClient() throws Exception {
		paired(true);
		run("{\"CK030\":{\"cid\":\"30\",\"params\":{}}}", "30");
		assertTrue(ack("30").contains("\"result\":\"EV001\""));
		// the main screen comes up with the Unenrollment tab only, which follows the service's status
		assertTrue(device.runUntil(10000, () -> device.top() != main && texts(device.screen()).contains("Unenrollment is in progress")));
		Activity tab = device.screen();
		// The same tab activity must update itself to the finished status.
		assertTrue(device.runUntil(15000, () -> texts(tab).contains("Status: Unenrollment finished")));
		DevicePolicyManager dpm = (DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		assertTrue(!dpm.isAdminActive(new ComponentName(device.app, ApptecDeviceAdmin.class)));
		// Unenrollment removes the id that paired() waited for.
		assertEquals(null, ApptecPreferences.getPreference("apptecId"));
		// the service stopped and asks the user to uninstall the app
		assertTrue(device.runUntil(3000, () -> device.otherActivities().stream().anyMatch(i -> Intent.ACTION_DELETE.equals(i.getAction())
				&& ("package:" + DeviceHost.PACKAGE).equals(String.valueOf(i.getData())))));
	}

	@Test
	public void commandsWithoutTheirDataAreRefused() throws Exception {
		paired(false);
		// CK005 has no profile, CK017 and CK016 have no identifier or url, and CK012 runs without
		// a device admin because paired(false) was used.
		run("{\"CK005\":{\"cid\":\"5\",\"params\":{}},\"CK017\":{\"cid\":\"17\",\"params\":{}},"
				+ "\"CK016\":{\"cid\":\"16\",\"params\":{\"source\":2,\"options\":\"{}\"}},"
				+ "\"CK012\":{\"cid\":\"12\",\"params\":{}}}", "5", "17", "16", "12");
		assertTrue(ack("5").contains("\"result\":\"EV002\""));
		assertTrue(ack("5").contains("\"info\":\"no profile given\""));
		assertTrue(ack("17").contains("\"result\":\"EV002\",") && ack("17").contains("\"info\":\"invalid data\""));
		assertTrue(ack("16").contains("\"result\":\"EV002\",") && ack("16").contains("\"info\":\"invalid data\""));
		// without the device admin the password cannot be reset
		assertTrue(ack("12").contains("\"result\":\"EV002\""));
	}

	@Test
	public void downloadOfAnotherSizeOrVersionIsNotInstalled() throws Exception {
		paired(true);
		File apk = apk("com.example.inhouse", 5);
		// Both commands point at the same inhouse.apk: cid 61 declares one byte more than the
		// file, and cid 62 declares another package and version 6.
		run(install("61", "com.example.inhouse", apk, "5", apk.length() + 1), "61");
		run(install("62", "com.example.other", apk, "6", apk.length()), "62");
		// Splitting on "status":3 gives three parts when the history holds it exactly twice, as
		// long as the second one does not end the string, since split drops trailing empty parts.
		// A null preference becomes "null", which gives one part.
		assertTrue(device.runUntil(10000, () -> String.valueOf(ApptecPreferences.getPreference("downloadHistory"))
				.split("\"status\":3").length == 3));
		assertTrue(StandInDevice.current().actions.stream().noneMatch(a -> a.startsWith("installApplication ")));
	}

	/** Launches the app, pairs it with a fresh server stand-in and waits until it is registered. */
	private void paired(boolean deviceAdmin) throws Exception {
		// The server field is still null here, so profile() leaves the stub's hostPort as it is.
		server = DeviceHost.server(profile());
		if (device == null)
			device = new DeviceHost();
		if (deviceAdmin)
			device.enableDeviceAdmin();
		main = device.launch(ApptecMainActivity.class, null);
		// The pairing form is ready once its editText2 field exists.
		assertTrue(device.runUntil(5000, () -> device.screen().findViewById(R.id.editText2) != null));
		device.pair("user@example.com", "secret1", "localhost:" + server.getPort());
		// Pairing counts as done when the apptecId preference is set.
		assertTrue(device.runUntil(20000, () -> ApptecPreferences.getPreference("apptecId") != null));
		assertTrue(device.runUntil(5000, () -> texts(main).contains("Messages")));
	}

	/** The sample profile, polling every minute. */
	private String profile() throws Exception {
		// The path is relative to the working directory. Changing interval 2 to 1 makes the app
		// poll every minute.
		String xml = new String(Files.readAllBytes(Paths.get("stubs/profile.xml")), "UTF-8")
				.replace("<interval>2</interval>", "<interval>1</interval>");
		// Once the server exists, its port replaces the hostPort; \d* also matches an empty value.
		return server == null ? xml : xml.replaceAll("<hostPort>\\d*</hostPort>", "<hostPort>" + server.getPort() + "</hostPort>");
	}

	/** The server queues the commands, the user taps Sync on the Info tab, and the acknowledgements come back. */
	private void run(String commands, String... cids) throws Exception {
		server.queue(null, commands);
		// Starting ApptecClientService with the "sync" action stands in for the tap.
		device.app.startService(new Intent(device.app, ApptecClientService.class).setAction("sync"));
		// Each cid gets its own 15 s wait, and a failure names the missing cid.
		for (String cid : cids)
			assertTrue("ack of " + cid, device.runUntil(15000, () -> ack(cid) != null));
	}

	/** The server's log line of the acknowledgement of this cid, or null. */
	private String ack(String cid) {
		return line("\"type\":\"ack\"", "\"cid\":\"" + cid + "\"", 0);
	}

	private long uploads(String text) {
		try {
			// Errors while reading the log count as zero, so runUntil keeps polling instead of
			// failing.
			return server.log().stream().filter(l -> l.contains("\"type\":\"upload\"") && l.contains(text)).count();
		} catch (Exception e) {
			return 0;
		}
	}

	private String upload(String text) {
		return upload(text, 0);
	}

	private String upload(String text, int index) {
		return line("\"type\":\"upload\"", text, index);
	}

	private String line(String type, String text, int index) {
		try {
			// Skips the first index lines that match; returns null when nothing matches or the log
			// cannot be read.
			return server.log().stream().filter(l -> l.contains(type) && l.contains(text)).skip(index).findFirst().orElse(null);
		} catch (Exception e) {
			return null;
		}
	}

	private static String value(String logLine, String key) {
		// Matches only quoted string values, for example "AT006":"8.0" gives 8.0; an unquoted
		// number gives null. The key is not regex-escaped.
		Matcher m = Pattern.compile("\"" + key + "\":\"([^\"]*)\"").matcher(logLine);
		return m.find() ? m.group(1) : null;
	}

	private static List<String> texts(Activity activity) {
		return DeviceHost.texts(activity.getWindow().getDecorView());
	}

	/** A CK016 command for an APK served from the server's www folder. */
	private String install(String cid, String pkg, File apk, String versionCode, long size) {
		// versioncode is a quoted string, while apksize is a bare number.
		return "{\"CK016\":{\"cid\":\"" + cid + "\",\"params\":{\"identifier\":\"" + pkg + "\",\"source\":2,"
				+ "\"url\":\"https://localhost:" + server.getPort() + "/apps/" + apk.getName() + "\",\"versioncode\":\""
				+ versionCode + "\",\"apksize\":" + size + ",\"options\":\"{}\"}}}";
	}

	/** Builds a small APK with aapt in the server's www/apps folder. */
	private File apk(String pkg, int versionCode) throws Exception {
		// The server serves files from a www folder that sits next to its truststore.
		File dir = new File(server.getTrustStore().getParentFile(), "www/apps");
		dir.mkdirs();
		File manifest = new File(dir, "AndroidManifest.xml");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ pkg + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>").getBytes("UTF-8"));
		// The file is always named inhouse.apk, whatever the package, so every install URL ends in
		// /apps/inhouse.apk, and -f overwrites an earlier build.
		File apk = new File(dir, "inhouse.apk");
		// Needs aapt on the PATH and the framework resources at this path; inheritIO shows its
		// output, and the test requires exit code 0.
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
		assertEquals(0, aapt.waitFor());
		return apk;
	}
}
