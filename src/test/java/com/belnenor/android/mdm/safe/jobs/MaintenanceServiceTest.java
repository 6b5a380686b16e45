package com.belnenor.android.mdm.safe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.util.Base64;
import android.widget.EditText;
import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.host.DeviceRunner;
import com.belnenor.android.mdm.safe.services.ApptecMaintenanceService;
import com.belnenor.android.mdm.safe.ui.ApptecActionActivity;
import com.belnenor.android.mdm.safe.ui.ApptecCredentialActivity;
import com.belnenor.android.mdm.safe.ui.ApptecKioskModeActivity;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The maintenance service: what it brings up when the screen turns on, and the kiosk timer. */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class MaintenanceServiceTest {

	private Enrolled e;

	@After
	public void stop() {
		e.stop();
	}

	@Test
	public void screenOnBringsTheCompliancePopupBack() throws Exception {
		e = new Enrolled(Map.of());
		// Without device admin the profile's compliance check puts up the popup soon after
		// pairing, with no screen event needed.
		assertTrue(e.device.runUntil(10000, () -> e.device.top() instanceof ApptecActionActivity));
		Activity popup = e.device.top();
		assertEquals("popupAction", popup.getIntent().getAction());
		assertTrue(Enrolled.texts(popup).toString(), Enrolled.texts(popup).contains("Enable AppTec MDM as device administrator"));
		Enrolled.shot(popup, "popup");
		// Finishing the first popup lets the later wait demand a new instance, which the check
		// against popup relies on.
		popup.finish();

		// While the screen is off the popup does not return, so the main activity is back on top.
		e.device.screen(false);
		e.device.run(1500);
		assertEquals(e.main, e.device.top());
		e.device.screen(true);
		assertTrue(e.device.runUntil(5000, () -> e.device.top() instanceof ApptecActionActivity && e.device.top() != popup));

		// its action: the device admin screen, with the Settings block lifted for it
		InfoTabTest.find(e.device.top().getWindow().getDecorView(), "Enable AppTec MDM as device administrator").performClick();
		e.device.run(300);
		// The newest external activity is the system's device-admin request, and the Settings
		// block is lifted until a future time so that screen can open.
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
				e.device.otherActivities().get(e.device.otherActivities().size() - 1).getAction());
		assertTrue(ApptecMaintenanceService.dontBlockSettingsUntil > System.currentTimeMillis());
	}

	@Test
	public void screenOnAsksForCredentialsAndStartsPendingDownloads() throws Exception {
		// annoyingpopup 0 keeps the compliance popup away, so the credential screen is the only
		// thing screen-on brings up. The account's empty username and password are what make the
		// client ask.
		e = new Enrolled(Map.of("</security>", "<annoyingpopup>0</annoyingpopup>", "</policySettings>",
				"<exchangeAccs><exchangeAcc><id>work-mail</id><email>user@example.com</email><username></username>"
						+ "<password></password><domain>corp</domain><server>mail.example.com</server></exchangeAcc></exchangeAccs>"));
		e.device.enableDeviceAdmin();
		e.device.run(2000);

		// a download queued while the device has no internet connection waits
		String apk = "https://localhost:" + e.server.getPort() + "/apps/tool.apk";
		e.www(apk, "tool apk".getBytes());
		// The network goes off before the install command is queued, so the download has to wait.
		e.device.network(false);
		e.server.queue(null, "{\"CK016\":{\"cid\":\"61\",\"params\":{\"identifier\":\"com.example.tool\",\"source\":2,\"url\":\""
				+ apk + "\",\"versioncode\":\"3\",\"apksize\":8,\"options\":\"{}\"}}}");
		e.tab("Info").findViewById(R.id.submitcredentials).performClick();
		// The command's cid in the log shows it was received and answered, yet a second later the
		// APK was still not requested.
		assertTrue(e.device.runUntil(10000, () -> e.logHas("\"cid\":\"61\"")));
		e.device.run(1000);
		assertTrue(!e.logHas("\"path\":\"/apps/tool.apk\""));

		e.device.network(true);
		e.device.screen(false);
		e.device.run(500);
		// Screen-on with the network back triggers both the credential prompt and the waiting
		// download.
		e.device.screen(true);
		assertTrue(e.device.runUntil(5000, () -> e.device.top() instanceof ApptecCredentialActivity));
		Activity credentials = e.device.top();
		assertTrue(Enrolled.texts(credentials).toString(), Enrolled.texts(credentials).contains(
				"Your administrator requested you to enter the credentials for your Exchange account user@example.com"));
		((EditText) credentials.findViewById(R.id.credentialusername)).setText("user");
		((EditText) credentials.findViewById(R.id.credentialpassword)).setText("mail-secret");
		Enrolled.shot(credentials, "credentials");
		// The download starts while the credential screen is still open, before anything is
		// submitted.
		assertTrue(e.device.runUntil(10000, () -> e.logHas("\"path\":\"/apps/tool.apk\"")));

		credentials.findViewById(R.id.submitcredentials).performClick();
		assertTrue(e.device.runUntil(5000, () -> e.device.enterprise.getStandInDevice().owner.accountSettings.values()
				.stream().anyMatch(settings -> settings.containsValue("mail-secret"))));
	}

	@Test
	public void kioskTimerStartsKioskModeInItsWindow() throws Exception {
		JSONObject kiosk = new JSONObject();
		// Each kiosk value is Base64-encoded, and then the whole JSON is encoded again. timerStart
		// is the current HH:mm and the duration is 60 minutes, so now falls inside the window.
		Map.of("autoStart", "true", "appType", "1", "url", "https://mdm-server.example/kiosk", "useTimer", "true",
				"timerStart", new SimpleDateFormat("HH:mm").format(new Date()), "timerDuration", "60", "password", "1234")
				.forEach((k, v) -> {
					try {
						kiosk.put(k, Base64.encodeToString(v.getBytes(), Base64.NO_WRAP));
					} catch (Exception ex) {
						throw new RuntimeException(ex);
					}
				});
		e = new Enrolled(Map.of("</policySettings>",
				"<kioskMode>" + Base64.encodeToString(kiosk.toString().getBytes(), Base64.NO_WRAP) + "</kioskMode>"));
		e.device.enableDeviceAdmin();
		assertTrue(e.device.runUntil(15000, () -> e.device.top() instanceof ApptecKioskModeActivity));
		// The kiosk activity must be started in its web view variant.
		assertEquals("webview", e.device.top().getIntent().getStringExtra("view"));
		Enrolled.shot(e.device.top(), "kiosk");
	}
}
