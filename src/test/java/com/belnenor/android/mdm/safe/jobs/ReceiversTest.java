package com.belnenor.android.mdm.safe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import com.belnenor.android.mdm.safe.helpers.SafeFunctions;
import com.belnenor.android.mdm.safe.host.DeviceHost;
import com.belnenor.android.mdm.safe.host.DeviceRunner;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.belnenor.android.mdm.safe.services.ApptecMaintenanceService;
import com.belnenor.android.mdm.safe.ui.ApptecMainActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import standin.server.MdmServerStandIn;

/** The app's broadcast receivers, reached as the system (or the app itself) sends their broadcasts. */
@RunWith(DeviceRunner.class)
public class ReceiversTest {

	private MdmServerStandIn server;
	private DeviceHost device;
	private ApptecMainActivity main;

	@After
	public void stop() {
		if (device != null)
			device.shutDown();
		if (server != null)
			server.stop();
	}

	private static String profile() throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/profile.xml")), StandardCharsets.UTF_8);
	}

	/** Starts the app from the launcher and pairs it with a fresh server stand-in. */
	private void paired() throws Exception {
		paired(profile());
	}

	/** Starts the app from the launcher and pairs it with a fresh server stand-in handing out this profile. */
	private void paired(String profileXml) throws Exception {
		server = DeviceHost.server(profileXml);
		File profile = new File(server.getTrustStore().getParentFile(), "profile.xml");
		Files.write(profile.toPath(), new String(Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8)
				.replace("PORT", String.valueOf(server.getPort())).getBytes(StandardCharsets.UTF_8));
		device = new DeviceHost();
		main = device.launch(ApptecMainActivity.class, null);
		device.run(300);
		device.pair("user@example.com", "secret1", "localhost:" + server.getPort());
		assertTrue(device.runUntil(20000, () -> ApptecPreferences.getPreference("apptecId") != null));
		device.run(2000);
	}

	@Test
	public void bootStartsTheService() {
		device = new DeviceHost();
		ApptecClientService before = ApptecClientService.instance;
		device.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(device.runUntil(5000, () -> ApptecClientService.instance != null));
		assertNotSame(before, ApptecClientService.instance);
	}

	@Test
	public void anInstalledAppIsUploadedWithTheAppList() throws Exception {
		paired();
		device.installApp("com.example.notes", "3082");
		// a label with a quote and a backslash, and no version name
		PackageInfo notes = shadowOf(device.app.getPackageManager()).getInternalMutablePackageInfo("com.example.notes");
		notes.applicationInfo.nonLocalizedLabel = notes.applicationInfo.name = "Joe's \"Notes\" \\ Pro";
		notes.versionName = null;
		device.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		// the server reads the whole list, the label as it is
		assertTrue(device.runUntil(10000, () -> Enrolled.uploaded(server, "AT068", "").stream()
				.anyMatch(list -> lists(new String(Base64.getMimeDecoder().decode(list), StandardCharsets.UTF_8),
						"com.example.notes", "Joe's \"Notes\" \\ Pro"))));
	}

	/** Whether this app list is valid JSON and names the package with this label. */
	private static boolean lists(String appList, String packageName, String label) {
		try {
			JSONArray apps = new JSONArray(appList);
			for (int i = 0; i < apps.length(); i++)
				if (apps.getJSONObject(i).getString("pn").equals(packageName) && apps.getJSONObject(i).getString("na").equals(label))
					return true;
		} catch (JSONException e) {
			// not readable for the server
		}
		return false;
	}

	@Test
	public void anAddedGoogleAccountRechecksThePlayServicesRule() throws Exception {
		paired();
		assertFalse(Enrolled.uploaded(server, "AT034", "playservices:4").isEmpty());
		device.addAccount("user@example.com", "com.google");
		// with a Google account, Play services come from the Play Store, not the vendor's download
		assertTrue(device.runUntil(8000, () -> !Enrolled.uploaded(server, "AT034", "playservices:1").isEmpty()));
	}

	@Test
	public void deviceAdminAndSafeEvents() throws Exception {
		paired();
		// enabled: SAFE set up and the profile's restrictions set in it, the main screen opened
		Map<String, Object> safeSettings = device.enterprise.getStandInDevice().owner.settings;
		assertTrue(safeSettings.isEmpty());
		device.enableDeviceAdmin();
		assertTrue(device.runUntil(8000, () -> !safeSettings.isEmpty()));
		assertTrue(ShadowToast.showedToast("Device management functionality is now enabled"));
		assertTrue(device.runUntil(8000, () -> device.top().getIntent().getBooleanExtra("servicestatus", false)));

		// SAFE's results for accounts it was asked to add reach SafeFunctions
		device.broadcast(new Intent("edm.intent.action.EMAIL_ACCOUNT_ADD_RESULT").putExtra("result", 3));
		device.broadcast(new Intent("edm.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT").putExtra("result", 2));
		assertTrue(device.runUntil(3000, () -> ShadowToast.showedToast("AppTec eMail Setup: IO Error")
				&& ShadowToast.showedToast("AppTec Exchange Setup: Auth Error")));

		// a new password reaches the admin receiver, which applies the profile anew: its SAFE settings are set again
		device.run(2000);
		safeSettings.clear();
		device.changePassword();
		assertTrue(device.runUntil(5000, () -> !safeSettings.isEmpty()));

		// disabling: the warning, then SAFE is set up anew
		SafeFunctions safe = SafeFunctions.getInstance();
		device.disableDeviceAdmin();
		assertTrue(device.runUntil(5000,
				() -> ShadowToast.showedToast("Warning ! You're Disabling the Device Management Functionality")));
		assertTrue(device.runUntil(5000, () -> SafeFunctions.getInstance() != safe));
	}

	@Test
	public void pushAndRegistrationResults() throws Exception {
		paired();
		// a push fetches the commands; the device stays awake from the push until the service has it
		device.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(DeviceHost.PACKAGE));
		shadowOf(Looper.getMainLooper()).idle();
		PowerManager.WakeLock pushLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(pushLock != null && pushLock.isHeld());
		assertTrue(device.runUntil(5000, () -> Enrolled.logHas(server, "\"mode\":\"onlyReceiveCommands\"")));
		assertFalse(pushLock.isHeld());

		// a registration id is stored and sent
		device.broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
		assertTrue(device.runUntil(8000, () -> !Enrolled.uploaded(server, "AT025", "reg-42").isEmpty()));
		assertEquals("reg-42", ApptecPreferences.getPreference("gcmRegistrationId"));

		// a registration error is retried later through the alarm manager, with a longer back-off
		device.broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
		assertTrue(device.runUntil(3000, () -> alarms.peekNextScheduledAlarm() != null));
		assertEquals("6000", ApptecPreferences.getPreference("gcmBackoff"));
		// the alarm goes off: its broadcast asks the push service again (the id is known: it is dropped first)
		device.broadcast(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
		assertTrue(device.runUntil(3000, () -> device.otherServices().stream()
				.anyMatch(i -> "com.google.android.c2dm.intent.UNREGISTER".equals(i.getAction()))));
	}

	@Test
	public void theAppsOwnRequests() throws Exception {
		paired();
		Context app = device.app;
		app.sendBroadcast(new Intent("com.belnenor.android.mdm.safe.SHOWTOAST").putExtra("msg", "hello"));
		app.sendBroadcast(new Intent("com.belnenor.android.mdm.safe.ACCESS_APP_STORE"));
		app.sendBroadcast(new Intent("com.belnenor.android.mdm.safe.ACCESS_SETTINGS").putExtra("time", 60000));
		app.sendBroadcast(new Intent("com.belnenor.android.mdm.safe.CONNECT_TO_SERVER"));
		long now = System.currentTimeMillis();
		assertTrue(device.runUntil(5000, () -> Enrolled.logHas(server, "\"mode\":\"onlyReceiveCommands\"")));
		assertTrue(ShadowToast.showedToast("hello"));
		assertTrue(ApptecMaintenanceService.dontBlockPlayStoreUntil > now + 10000);
		assertTrue(ApptecMaintenanceService.dontBlockSettingsUntil > now + 50000);
	}

	@Test
	public void theSafeActivationIsRefusedByTheLicenceServer() throws Exception {
		paired();
		device.enableDeviceAdmin();
		assertTrue(device.runUntil(10000, () -> SafeFunctions.getInstance().getSafeVersion() >= 4000));
		// the key server (a fixed https host, pointed here by the hosts file) hands out a key for this server
		MdmServerStandIn keyServer = DeviceHost.port443(server);
		try {
			File key = new File(server.getTrustStore().getParentFile(),
					"www/public/safe/safekey/remotehost/localhost/remoteport/" + server.getPort());
			key.getParentFile().mkdirs();
			Files.write(key.toPath(), new String(new char[128]).replace('\0', 'K').getBytes(StandardCharsets.UTF_8));
			device.app.sendBroadcast(new Intent("com.belnenor.android.mdm.safe.ACTIVATESAFE").putExtra("noCooldown", true));
			// the licence stand-in refuses; its status broadcast reaches the receiver
			assertTrue(device.runUntil(10000, () -> ShadowToast.showedToast("SAFE activation error")));
		} finally {
			keyServer.stop();
		}
	}
}
