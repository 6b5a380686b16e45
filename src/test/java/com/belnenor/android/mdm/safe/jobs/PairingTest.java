package com.belnenor.android.mdm.safe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import com.belnenor.android.mdm.safe.helpers.ApptecDeviceFunctions;
import com.belnenor.android.mdm.safe.host.DeviceHost;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.ui.ApptecMainActivity;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.belnenor.android.mdm.safe.host.DeviceRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.server.MdmServerStandIn;

/** Pairing from the launcher's pairing screen with the server stand-in. */
@RunWith(DeviceRunner.class)
public class PairingTest {

	/**
	 * Set by every test; stopServer() needs it non-null.
	 */
	private MdmServerStandIn server;
	private ApptecMainActivity main;

	@After
	public void stopServer() {
		server.stop();
	}

	private DeviceHost startApp() throws Exception {
		server = DeviceHost.server(new String(Files.readAllBytes(Paths.get("stubs/profile.xml")), "UTF-8"));
		DeviceHost device = new DeviceHost();
		main = device.launch(ApptecMainActivity.class, null);
		// Lets the pairing screen come up before pair() fills in its fields.
		device.run(500);
		return device;
	}

	@Test
	public void pairsAndUploadsItsStatus() throws Exception {
		final DeviceHost device = startApp();
		device.pair("user@example.com", "secret1", "localhost:" + server.getPort());

		assertTrue(device.runUntil(20000, () -> ApptecPreferences.getPreference("apptecId") != null));
		assertTrue(device.runUntil(20000, () -> ShadowToast.showedToast("Pairing Successful")));
		// The first request the server logged is the pairing, so nothing was sent before it.
		assertTrue(server.log().get(0).contains("\"type\":\"pairing\""));
		// The port given in the host:port field is stored as a separate preference.
		assertEquals(String.valueOf(server.getPort()), ApptecPreferences.getPreference("server-hostPort"));
		// the device tells the server that it is not compliant yet (no device admin)
		assertTrue(device.runUntil(20000, () -> Enrolled.logHas(server, "\"AT033\":\"incompliant\"")));
		// the main screen switches from pairing to the registered tabs
		assertTrue(device.runUntil(10000,
				() -> DeviceHost.texts(main.getWindow().getDecorView()).contains("Messages")));
	}

	@Test
	public void wrongPasswordIsShownAndNothingIsPaired() throws Exception {
		final DeviceHost device = startApp();
		device.pair("user@example.com", "wrong-password", "localhost:" + server.getPort());

		assertTrue(device.runUntil(30000, () -> DeviceHost.texts(device.screen().getWindow().getDecorView()).stream()
				.anyMatch(text -> text.contains("are wrong"))));
		// A refused login leaves apptecId unset.
		assertEquals(null, ApptecPreferences.getPreference("apptecId"));
	}

	@Test
	public void tooShortFieldsAreRefusedBeforeContactingTheServer() throws Exception {
		final DeviceHost device = startApp();
		// Every field is too short, so the check stays local and the server log remains empty.
		device.pair("a@b.c", "12345", "lo");

		assertTrue(device.runUntil(30000, () -> DeviceHost.texts(device.screen().getWindow().getDecorView())
				.contains("Invalid pairing information")));
		assertTrue(server.log().isEmpty());
	}

	@Test
	public void aPairingSmsOffersItsCredentialsAndPairs() throws Exception {
		server = DeviceHost.server(new String(Files.readAllBytes(Paths.get("stubs/profile.xml")), "UTF-8"));
		final DeviceHost device = new DeviceHost();
		// The SMS arrives before launch, so the app finds its fields (user, password, host:port)
		// when it starts.
		device.receiveSms("AppTecPairing#user@example.com#secret1#localhost:" + server.getPort());
		main = device.launch(ApptecMainActivity.class, null);
		// the SAFE >= 4.0 notice comes first; the user keeps this app
		assertTrue(device.runUntil(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// The negative button keeps this app instead of switching.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(device.runUntil(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null
				&& "Use SMS Credentials".equals(
						ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText())));
		// The positive button, labelled "Use SMS Credentials", pairs with the SMS's values.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertTrue(device.runUntil(20000, () -> ApptecPreferences.getPreference("apptecId") != null));
		// the pairing SMS is deleted once it has served
		assertTrue(device.runUntil(5000, () -> ApptecDeviceFunctions.getPairingCredentialsFromSMS(device.app) == null));
	}
}
