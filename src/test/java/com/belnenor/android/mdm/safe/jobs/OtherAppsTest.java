/*
 * Tests the bound interfaces that other apps reach: the client service for the content box app,
 * the handover service for the older sibling MDM app, and the mail agent registration. Acceptance
 * depends on the caller's package together with its signing certificate. Each test therefore
 * installs callers with DeviceHost's certificates and expects a null binder, a false result or
 * response code 1 when either one is wrong. Most tests pair first through paired(). @After shuts
 * down only what was created.
 */
package com.belnenor.android.mdm.safe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.aidl.IHandoverSAFERemote;
import com.belnenor.android.mdm.safe.host.DeviceHost;
import com.belnenor.android.mdm.safe.host.DeviceRunner;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.receivers.ApptecInternalBroadcastReceiver;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.belnenor.android.mdm.safe.services.handover.HandoverSAFE;
import com.belnenor.android.mdm.safe.touchdown.MDMClientService;
import com.belnenor.android.mdm.safe.ui.ApptecMainActivity;
import com.belnenor.android.mdm.services.handover.HandoverMDMStandIn;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.mailagent.MailAgentStandIn;
import standin.server.MdmServerStandIn;

/** The interfaces other apps bind: the content box, the sibling MDM app's handover, the mail app's agent. */
@RunWith(DeviceRunner.class)
public class OtherAppsTest {

	/**
	 * Stays null when a test fails before creating it, which is why stop() checks for null.
	 */
	private MdmServerStandIn server;
	private DeviceHost device;

	@After
	public void stop() {
		if (device != null)
			device.shutDown();
		if (server != null)
			server.stop();
	}

	/** Starts the app from the launcher and pairs it with a fresh server stand-in handing out this profile. */
	private void paired(String profileXml) throws Exception {
		server = DeviceHost.server(profileXml);
		device = new DeviceHost();
		device.launch(ApptecMainActivity.class, null);
		device.run(300);
		device.pair("user@example.com", "secret1", "localhost:" + server.getPort());
		// Pairing counts as done once the apptecId preference exists.
		assertTrue(device.runUntil(20000, () -> ApptecPreferences.getPreference("apptecId") != null));
	}

	private static String profile() throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/profile.xml")), "UTF-8");
	}

	@Test
	public void theContentBoxIsLetInOtherAppsAreRefused() throws Exception {
		paired(profile());
		// The bind intent's action is the interface name, limited to the app's package, and it is
		// reused for every caller below.
		Intent bind = new Intent(IApptecClientServiceRemote.class.getName()).setPackage(DeviceHost.PACKAGE);
		device.installWithUid(DeviceHost.CONTENTBOX, DeviceHost.CONTENTBOX_CERTIFICATE);
		IApptecClientServiceRemote remote = IApptecClientServiceRemote.Stub
				.asInterface(device.bindAs(DeviceHost.CONTENTBOX, ApptecClientService.class, bind));
		// The content box with its own certificate gets a binder that reports the client as
		// registered and returns the paired id.
		assertTrue(remote.isClientRegistered());
		assertEquals(ApptecPreferences.getPreference("apptecId"), remote.getApptecId());

		// The right certificate under another package is refused. The content box package signed
		// with the mail agent's certificate is refused too, so both must match.
		device.installWithUid("com.example.other", DeviceHost.CONTENTBOX_CERTIFICATE);
		assertNull(device.bindAs("com.example.other", ApptecClientService.class, bind));
		device.installWithUid(DeviceHost.CONTENTBOX, DeviceHost.MAIL_AGENT_CERTIFICATE);
		assertNull(device.bindAs(DeviceHost.CONTENTBOX, ApptecClientService.class, bind));
	}

	@Test
	public void theSiblingAppsSettingsAreTakenOver() throws Exception {
		// the SAFE 1-3 client offers the handover on its pairing screen
		System.setProperty("standin.safe.version", "3000");
		try {
			server = DeviceHost.server(profile());
			device = new DeviceHost();
			HandoverMDMStandIn sibling = device.installSibling();
			// The sibling's preferences carry the device id and server address that the client
			// takes over.
			sibling.preferences.put("apptecId", "dev-0042");
			sibling.preferences.put("server-hostName", "localhost");
			sibling.preferences.put("server-hostPort", String.valueOf(server.getPort()));
			device.launch(ApptecMainActivity.class, null);
			device.run(500);
			ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

			// Once the takeover is done the sibling app is killed and its id is stored as the
			// client's own.
			assertTrue(device.runUntil(10000, () -> sibling.killed));
			assertEquals("dev-0042", ApptecPreferences.getPreference("apptecId"));
			// the client goes on as the sibling's device
			assertTrue(device.runUntil(10000, () -> Enrolled.logHas(server, "\"device\":\"dev-0042\"")));

			// no other app may start a handover
			device.installWithUid("com.example.other", DeviceHost.CONTENTBOX_CERTIFICATE);
			// A handover started by any other package answers false.
			assertFalse(IHandoverSAFERemote.Stub.asInterface(device.bindAs("com.example.other", HandoverSAFE.class,
					new Intent(IHandoverSAFERemote.class.getName()).setPackage(DeviceHost.PACKAGE))).startHandover("x"));
		} finally {
			System.clearProperty("standin.safe.version");
		}
	}

	@Test
	public void theMailAgentRegistersAndIsConfigured() throws Exception {
		// The profile supplies the mail credentials, so the agent can be configured as soon as it
		// registers.
		paired(profile().replace("<policySettings>", "<policySettings><touchdown><active>1</active>"
				+ "<username>jdoe</username><password>pw1</password><email>jdoe@example.com</email>"
				+ "<server>mail.example.com</server></touchdown>"));
		device.run(1000);
		MailAgentStandIn agent = device.startMailAgent(DeviceHost.MAIL_AGENT_CERTIFICATE);
		assertTrue(device.runUntil(8000, () -> "true".equals(ApptecPreferences.getPreference("isTouchdownConfigured"))));
		// There is exactly one configuration command, carrying the profile's address and server.
		assertEquals(1, agent.commands.size());
		assertTrue(agent.commands.get(0).contains("email='jdoe@example.com'"));
		assertTrue(agent.commands.get(0).contains("server='mail.example.com'"));

		// asked again, the client sends its configuration again
		agent.requestConfig();
		assertTrue(device.runUntil(5000, () -> agent.commands.size() == 2));
	}

	@Test
	public void theMailAccountCredentialsAreAskedForAndSent() throws Exception {
		// This profile has no username or password, so the agent registers but receives no command
		// until credentials arrive.
		paired(profile().replace("<policySettings>", "<policySettings><touchdown><active>1</active>"
				+ "<email>jdoe@example.com</email><server>mail.example.com</server></touchdown>"));
		MailAgentStandIn agent = device.startMailAgent(DeviceHost.MAIL_AGENT_CERTIFICATE);
		assertTrue(device.runUntil(5000, () -> MDMClientService.registered));
		assertTrue(agent.commands.isEmpty());

		// the credential screen posts what the user typed
		device.app.sendBroadcast(new Intent("com.belnenor.android.mdm.safe.POSTCREDENTIALS")
				.setClass(device.app, ApptecInternalBroadcastReceiver.class).putExtra("type", 2).putExtra("id", "touchdown")
				.putExtra("username", "jdoe").putExtra("password", "typed-pw"));
		// The credential broadcast (type 2, id "touchdown") stands in for the credential screen,
		// and the typed password goes into the command.
		assertTrue(device.runUntil(5000, () -> "true".equals(ApptecPreferences.getPreference("isTouchdownConfigured"))));
		assertTrue(agent.commands.get(0).contains("password='typed-pw'"));
	}

	@Test
	public void aMailAgentWithAnotherCertificateIsRefused() throws Exception {
		paired(profile());
		// An agent signed with the content box certificate is answered with code 1, and a second
		// later it still has no command.
		MailAgentStandIn agent = device.startMailAgent(DeviceHost.CONTENTBOX_CERTIFICATE);
		assertTrue(device.runUntil(5000, () -> agent.lastResponse != null));
		assertEquals(1, agent.lastResponse.getResponseCode());
		device.run(1000);
		assertTrue(agent.commands.isEmpty());
	}
}
