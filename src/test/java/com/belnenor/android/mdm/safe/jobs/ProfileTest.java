/*
 * Checks how profile sections handed out by a local server end up on a simulated device. pair
 * writes the profile file the server serves, builds a new DeviceHost with device admin enabled,
 * opens the main screen and pairs. newProfile later pushes a changed profile as a CK005 command
 * followed by a Sync. Tests then wait with runUntil for the effect in the recorded SAFE device
 * state, in system services such as the Wi-Fi and device policy managers, in stored preferences or
 * in the server log. profile leaves the literal PORT in its XML, so the server must be running
 * before pair or newProfile swaps in its port.
 */
package com.belnenor.android.mdm.safe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.StandInDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.helpers.ApptecCredentialRequest;
import com.belnenor.android.mdm.safe.helpers.JSONSaver;
import com.belnenor.android.mdm.safe.helpers.KnoxFunctions;
import com.belnenor.android.mdm.safe.host.DeviceHost;
import com.belnenor.android.mdm.safe.host.DeviceRunner;
import com.belnenor.android.mdm.safe.model.ApkManager;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.receivers.ApptecDeviceAdmin;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.belnenor.android.mdm.safe.ui.ApptecActionActivity;
import com.belnenor.android.mdm.safe.ui.ApptecCredentialActivity;
import com.belnenor.android.mdm.safe.ui.ApptecKioskModeActivity;
import com.belnenor.android.mdm.safe.ui.ApptecMainActivity;
import de.blinkt.openvpn.api.OpenVPNStandInService;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import standin.server.MdmServerStandIn;

/**
 * Profile sections as the stand-in server hands them over (pairing, then CK005 for changes), each applied by
 * ApptecProfile.setProfile in the running client and read back from the stand-ins and the system services.
 */
@RunWith(DeviceRunner.class)
public class ProfileTest {

	/**
	 * Started by pair when missing, or earlier through startServer by tests that need its port or
	 * directory before pairing.
	 */
	private MdmServerStandIn server;
	/**
	 * Replaced by each pair call, so a test works on the device from its latest pairing.
	 */
	private DeviceHost device;
	private ApptecMainActivity main;
	/**
	 * Counts pushed profiles so each CK005 gets its own cid, p1 then p2, which newProfile then
	 * looks for in the log.
	 */
	private int profiles = 0;

	/**
	 * Stops only a server that was started; tests that start a second server stop it themselves.
	 */
	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/**
	 * Encodes the UTF-8 bytes of s, e.g. b64("a") gives "YQ==". Lists, kiosk values and the CK005
	 * payload are all sent this way.
	 */
	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** A profile with these policy rules and policy settings; PORT stands for the server's port. */
	static String profile(String rules, String settings) {
		// Every profile carries the same info revisions and a poll rule with interval 2. The given
		// rules follow the poll rule inside policyRules, and settings become the body of
		// policySettings, both as raw XML.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><apptecprofile>"
				+ "<info><dp>1</dp><dpr>1</dpr><gp>0</gp><gpr>0</gpr></info>"
				+ "<generalSettings><server><hostName>localhost</hostName><hostPort>PORT</hostPort>"
				+ "<consoleUrl>https://localhost:PORT/console</consoleUrl></server></generalSettings>"
				+ "<policyRules><poll><active>1</active><interval>2</interval></poll>" + rules + "</policyRules>"
				+ "<policySettings>" + settings + "</policySettings></apptecprofile>";
	}

	/**
	 * The user enables the device admin and pairs the device with the stand-in server, which hands out this
	 * profile; returns once it is paired (the profile is being applied).
	 */
	private StandInDevice pair(String profileXml) throws Exception {
		return pair(profileXml, null);
	}

	/** As above; setUp runs on the new device before the pairing (what the user did there first). */
	private StandInDevice pair(String profileXml, Step setUp) throws Exception {
		if (server == null)
			startServer();
		// The port is swapped in before the file is written, so the pairing below is served the
		// final profile.
		Files.write(new File(dir(), "profile.xml").toPath(),
				profileXml.replace("PORT", String.valueOf(server.getPort())).getBytes("UTF-8"));
		// Each pairing gets a fresh device; a second call would drop the previous one.
		device = new DeviceHost();
		device.enableDeviceAdmin();
		// setUp runs with device admin on but before the app's main screen starts, so the app
		// first sees a device that is already prepared.
		if (setUp != null)
			setUp.run();
		main = device.launch(ApptecMainActivity.class, null);
		// A short run lets the main screen settle before the pairing starts.
		device.run(300);
		device.pair("user@example.com", "secret1", "localhost:" + server.getPort());
		// An apptecId preference marks the pairing as done. The profile may still be applying, so
		// callers wait again for their own effects.
		assertTrue(device.runUntil(20000, () -> ApptecPreferences.getPreference("apptecId") != null));
		return device.enterprise.getStandInDevice();
	}

	/** Starts the server stand-in; the profile it hands out is written by pair. */
	private void startServer() throws Exception {
		// Starts with an empty profile; pair overwrites the file before any pairing reads it.
		server = DeviceHost.server(profile("", ""));
	}

	private File dir() {
		// Tests write files under www in this directory, and requests for them then show up in the
		// server's log, e.g. www/apps/inhouse.apk as /apps/inhouse.apk.
		return server.getTrustStore().getParentFile();
	}

	/** The server sends the device a new profile (CK005); the user taps Sync; returns once it is acknowledged. */
	private void newProfile(String profileXml) throws Exception {
		// Pre-increment: the first push uses cid p1.
		String cid = "p" + (++profiles);
		// The whole profile, with its port filled in, travels Base64-encoded in the command's
		// profile parameter, queued for device id dev-0001.
		server.queue("dev-0001", "{\"CK005\":{\"cid\":\"" + cid + "\",\"params\":{\"profile\":\""
				+ b64(profileXml.replace("PORT", String.valueOf(server.getPort()))) + "\"}}}");
		device.service(ApptecClientService.class, new Intent(device.app, ApptecClientService.class).setAction("sync"));
		// The cid reaching the server's log means the device answered this command.
		assertTrue(device.runUntil(20000, () -> Enrolled.logHas(server, "\"cid\":\"" + cid + "\"")));
	}

	/**
	 * Reading the log can throw, and 0 is then returned, so a polling condition keeps waiting
	 * instead of failing.
	 */
	private int logSize() {
		try {
			return server.log().size();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Unlike Runnable, this lets setUp lambdas throw checked exceptions such as those of
	 * Files.write.
	 */
	interface Step {
		void run() throws Exception;
	}

	/** The texts on the main screen (the Status tab once the device is paired). */
	private List<String> texts() {
		return DeviceHost.texts(main.getWindow().getDecorView());
	}

	/**
	 * Returns the first view of that type in depth-first child order, or null when there is none.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Each configured network becomes its SSID, followed by a space and its pre-shared key when
	 * one is set. The expected values are "Office" "secret-1" for a WPA2 network and "Guest" for
	 * an open one, each quoted.
	 */
	private List<String> networks() {
		List<String> ssids = new ArrayList<>();
		for (WifiConfiguration c : ((WifiManager) device.app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks())
			ssids.add(c.SSID + (c.preSharedKey == null ? "" : " " + c.preSharedKey));
		return ssids;
	}

	@Test
	public void settingsAreStoredUnderTheirKeysAndTheServerStaysTheStandIn() throws Exception {
		// the profile names the server by another name of this machine
		pair(profile("<security><outOfComplianceAction>lock</outOfComplianceAction><password><enabled>0</enabled>"
				+ "<minimumPasswordLength>6</minimumPasswordLength></password></security>",
				"<dataRoamingAllowed>true</dataRoamingAllowed><ikarus><active>1</active></ikarus>")
				.replace("<hostName>localhost</hostName>", "<hostName>mdm-server.example</hostName>"));

		// The renamed host is saved as given. Each setting is stored under the name of its
		// enclosing element: outOfComplianceAction under security, minimumPasswordLength under
		// password, and a direct child of policySettings under policySettings.
		assertTrue(device.runUntil(10000, () -> "mdm-server.example".equals(ApptecPreferences.getPreference("server-hostName"))));
		assertEquals("lock", ApptecPreferences.loadProfileSetting("security-outOfComplianceAction"));
		assertEquals("6", ApptecPreferences.loadProfileSetting("password-minimumPasswordLength"));
		assertEquals("true", ApptecPreferences.loadProfileSetting("policySettings-dataRoamingAllowed"));
		assertEquals("1", ApptecPreferences.loadProfileSetting("ikarus-active"));
		// The port keeps the value the profile was written with.
		assertEquals(String.valueOf(server.getPort()), ApptecPreferences.getPreference("server-hostPort"));
		// the next connection goes to the stand-in server under the profile's name
		int before = server.log().size();
		// A Sync after the rename must still add entries to this server's log, so the log count is
		// compared with the count taken just before.
		device.service(ApptecClientService.class, new Intent(device.app, ApptecClientService.class).setAction("sync"));
		assertTrue(device.runUntil(10000, () -> logSize() > before));
	}

	@Test
	public void safeRestrictionsBluetoothNetworkAndRoamingGoToSafe() throws Exception {
		StandInDevice safe = pair(profile("<security><uninstallProtectionEnabled>1</uninstallProtectionEnabled>"
				+ "<SafeBluetoothRestrictions><pairing>0</pairing><tethering>0</tethering></SafeBluetoothRestrictions>"
				+ "<SafeRestrictions><allowScreenCapture>0</allowScreenCapture><allowMicrophone>false</allowMicrophone>"
				+ "</SafeRestrictions><SafeNetworkRestrictions><forbidUserToAddWiFiNetworks>1</forbidUserToAddWiFiNetworks>"
				+ "<allowSyncDuringRoaming>false</allowSyncDuringRoaming><allowSMSmms>1</allowSMSmms>"
				+ "</SafeNetworkRestrictions></security>", ""));

		// The wait is on a key that the profile itself does not set; the asserts below read the
		// other keys without waiting.
		assertTrue(device.runUntil(10000, () -> safe.owner.settings.containsKey("RestrictionPolicy.allowUsbHostStorage")));
		// Pairing 0 gives false, and so do allowScreenCapture 0 and allowMicrophone false, so 0
		// and false both disable a setting.
		assertEquals(false, safe.owner.settings.get("BluetoothPolicy.setPairingState"));
		assertEquals(false, safe.owner.settings.get("RestrictionPolicy.setBluetoothTethering"));
		assertEquals(false, safe.owner.settings.get("RestrictionPolicy.setScreenCapture"));
		assertEquals(false, safe.owner.settings.get("RestrictionPolicy.setMicrophoneState"));
		assertEquals(false, safe.owner.settings.get("WifiPolicy.setAllowUserProfiles"));
		assertEquals(false, safe.owner.settings.get("RoamingPolicy.setRoamingSync"));
		// Voice calls while roaming are not named in the profile, yet they end up allowed.
		assertEquals(true, safe.owner.settings.get("RoamingPolicy.setRoamingVoiceCalls"));
		// SMS/MMS mode 1: incoming only
		assertEquals(true, safe.owner.settings.get("PhoneRestrictionPolicy.allowIncomingSms"));
		assertEquals(false, safe.owner.settings.get("PhoneRestrictionPolicy.allowOutgoingSms"));
		// uninstallProtectionEnabled 1 makes the device admin not removable.
		assertFalse(safe.adminRemovable);
	}

	@Test
	public void blackAndWhitelistGoToSafeAndTheBlockerStopsABlacklistedApp() throws Exception {
		// The lists are Base64 of semicolon-separated package names. Usage access is granted in
		// setUp, before pairing.
		StandInDevice safe = pair(profile("", "<appmanagement><blockingmode>blacklist</blockingmode>"
				+ "<blacklist>" + b64("com.example.game;com.example.chat") + "</blacklist>"
				+ "<whitelist>" + b64("com.example.mail") + "</whitelist></appmanagement>"), () -> device.grantUsageAccess());
		// The split keeps the list's order, so equality with the two-item list holds.
		assertTrue(device.runUntil(10000, () -> safe.owner.blackList.equals(List.of("com.example.game", "com.example.chat"))));

		// the user opens a blacklisted app
		device.installApp("com.example.game", "00");
		// Bringing the installed blacklisted app to the front must start ApptecActionActivity with
		// the popupBlacklistedApp action and the app's package name as an extra.
		device.foreground("com.example.game", "com.example.game.Main");
		assertTrue(device.runUntil(10000, () -> device.top() instanceof ApptecActionActivity
				&& "popupBlacklistedApp".equals(device.top().getIntent().getAction())));
		assertEquals("com.example.game", device.top().getIntent().getStringExtra("packagename"));

		// The second profile switches to whitelist mode and sends no blacklist at all.
		newProfile(profile("", "<appmanagement><blockingmode>whitelist</blockingmode>"
				+ "<whitelist>" + b64("com.example.mail") + "</whitelist></appmanagement>"));
		assertTrue(device.runUntil(10000, () -> safe.owner.whiteList.contains("com.example.mail")));
		// whitelist mode: everything else is blacklisted
		assertEquals(List.of("*"), safe.owner.blackList);
	}

	@Test
	public void mandatoryAppsBecomeInstallActions() throws Exception {
		// Started first because the in-house entry's URL needs the port.
		startServer();
		// An in-house entry is the prefix inhouse! followed by Base64 JSON. Its versioncode 3 and
		// apksize 64 match the 64 zero bytes written in setUp.
		String inhouse = "inhouse!" + b64("{\"identifier\":\"com.example.inhouse\",\"source\":\"inhouse\","
				+ "\"url\":\"https://localhost:" + server.getPort() + "/apps/inhouse.apk\",\"versioncode\":\"3\",\"apksize\":\"64\",\"options\":\"{}\"}");
		// The mandatory list is a Play package and the in-house entry, separated by a semicolon
		// and encoded as a whole.
		String xml = profile("", "<appmanagement><blockingmode>none</blockingmode><mandatory>"
				+ b64("com.example.notes;" + inhouse) + "</mandatory></appmanagement>");
		StandInDevice safe = pair(xml, () -> {
			// An account of type com.google is added before pairing.
			device.addAccount("user@example.com", "com.google");
			new File(dir(), "www/apps").mkdirs();
			Files.write(new File(dir(), "www/apps/inhouse.apk").toPath(), new byte[64]);
		});
		// the in-house app is downloaded from the server and installed through SAFE
		assertTrue(device.runUntil(20000, () -> safe.actions.stream().anyMatch(a -> a.startsWith("installApplication")
				&& a.endsWith("com.example.inhouse-3.apk"))));
		// Proves the APK came from this server's www/apps folder.
		assertTrue(Enrolled.logHas(server, "/apps/inhouse.apk"));
		// the Play app is offered for installation on the Status tab
		assertTrue(device.runUntil(10000, () -> texts().contains("com.example.notes is mandatory but not installed")));
	}

	@Test
	public void apnMailAndExchangeAccountsAreCreatedAndMissingCredentialsAreAskedFor() throws Exception {
		StandInDevice safe = pair(profile("<security><annoyingpopup>false</annoyingpopup></security>", "<apns><apn><id>a1</id>"
				+ "<displayName>Company</displayName><apnName>internet.example</apnName><mcc>262</mcc><mnc>01</mnc></apn></apns>"
				+ "<emailAccs>" + MAIL.replace("ID", "m1").replace("LOGIN", "user") + "<incomingPassword>pw-1</incomingPassword>"
				+ "</emailAcc>" + MAIL.replace("ID", "m2").replace("LOGIN", "team") + "</emailAcc></emailAccs>"
				+ "<exchangeAccs><exchangeAcc><id>x1</id><email>user@example.com</email><username>user</username>"
				+ "<domain>EXAMPLE</domain><server>mail.example.com</server><password>pw-2</password></exchangeAcc></exchangeAccs>"));
		// Only the account with a password, m1, is created at first; m2 has none.
		assertTrue(device.runUntil(10000, () -> safe.apns.size() == 1 && safe.owner.emailAccounts.size() == 1
				&& safe.owner.easAccounts.size() == 1));
		assertEquals("internet.example", safe.apns.values().iterator().next().apn);
		assertEquals("mail.example.com", safe.owner.accountSettings.get(safe.owner.easAccounts.keySet().iterator().next()).get("serverHost"));

		// the account without a password: the user is asked for it
		assertTrue(device.runUntil(10000, () -> device.top() instanceof ApptecCredentialActivity));
		View screen = device.top().getWindow().getDecorView();
		// Submitting later keeps the request for m2 open and creates no account.
		screen.findViewById(R.id.submitlater).performClick();
		device.run(300);
		assertTrue(ApptecCredentialRequest.getAllCredentialRequests().has("m2"));
		assertEquals(1, safe.owner.emailAccounts.size());

		((EditText) screen.findViewById(R.id.credentialpassword)).setText("pw-3");
		// Submitting the typed password creates the second account and clears the request.
		screen.findViewById(R.id.submitcredentials).performClick();
		assertTrue(device.runUntil(10000, () -> safe.owner.emailAccounts.size() == 2));
		assertTrue(device.runUntil(10000, () -> !ApptecCredentialRequest.getAllCredentialRequests().has("m2")));

		// a screen lock applies the profile again; the typed password stays
		java.util.Map<String, Object> m2 = safe.owner.accountSettings.get(new ArrayList<>(safe.owner.emailAccounts.keySet()).get(1));
		// Only actions after this count are searched, so a broadcast sent before the lock does not
		// satisfy the check.
		int actions = safe.actions.size();
		assertTrue(lockScreenUntil(() -> safe.actions.subList(actions, safe.actions.size()).contains("email sendAccountsChangedBroadcast")));
		// m2 is the map for the second key in the accounts map's iteration order. After the
		// profile is applied again it still holds the password typed by the user.
		assertEquals("pw-3", m2.get("inPassword"));
	}

	/** The user taps the Status tab's rule with this text once it shows. */
	private void tapRule(String text) {
		assertTrue(device.runUntil(20000, () -> DeviceHost.texts(device.screen().getWindow().getDecorView()).contains(text)));
		// Clicks every visible row whose texts include the given text, passing the child index as
		// both position and id.
		ListView rules = device.screen().findViewById(R.id.messagelist);
		for (int i = 0; i < rules.getChildCount(); i++)
			if (DeviceHost.texts(rules.getChildAt(i)).contains(text))
				rules.performItemClick(rules.getChildAt(i), i, i);
		device.run(500);
	}

	/** The user locks the screen, and again when a profile application that was running took the lock (ApptecProfile.setLastProfile). */
	private boolean lockScreenUntil(java.util.function.BooleanSupplier applied) {
		// Up to three locks, each followed by a wait of at most 15 s, so a profile run that held
		// the lock during one attempt is retried. Returns false when all three attempts fail.
		for (int locks = 0; locks < 3; locks++) {
			device.setScreenLock();
			if (device.runUntil(15000, applied))
				return true;
		}
		return false;
	}

	/**
	 * Left open on purpose: ID and LOGIN are replaced by the caller, which also adds the password
	 * when there is one and the closing emailAcc tag.
	 */
	private static final String MAIL = "<emailAcc><id>ID</id><address>ID@example.com</address><incomingProtocol>0</incomingProtocol>"
			+ "<incomingAddress>imap.example.com</incomingAddress><incomingLogin>LOGIN</incomingLogin><outgoingProtocol>0</outgoingProtocol>"
			+ "<outgoingAddress>smtp.example.com</outgoingAddress><useDifferentUsernameAndPassword>false</useDifferentUsernameAndPassword>";

	@Test
	@Config(qualifiers = "w360dp-h720dp") // the Status tab shows all five rules
	public void vpnsGoToSafeAndToOpenVpnForAndroid() throws Exception {
		// v1 is a native VPN (type 30). v2 and v3 are type 70 for two different client apps, and
		// only net.openvpn.openvpn is installed in setUp.
		StandInDevice safe = pair(profile("", "<vpns><vpn><id>v1</id><connectionName>Office PPTP</connectionName>"
				+ "<connectionType>30</connectionType><server>vpn.example.com</server></vpn>"
				+ "<vpn><id>v2</id><connectionName>Office OpenVPN</connectionName><connectionType>70</connectionType>"
				+ "<OpenVPNClientApp>de.blinkt.openvpn</OpenVPNClientApp><OpenVPNProfile>client\nremote vpn.example.com 1194"
				+ "</OpenVPNProfile></vpn><vpn><id>v3</id><connectionName>Office Connect</connectionName><connectionType>70</connectionType>"
				+ "<OpenVPNClientApp>net.openvpn.openvpn</OpenVPNClientApp><OpenVPNProfile>client\nremote connect.example.com 443"
				+ "</OpenVPNProfile></vpn></vpns>"), () -> device.installApp("net.openvpn.openvpn", "00"));
		OpenVPNStandInService openVpn = device.service(OpenVPNStandInService.class, null).get();
		// OpenVPN for Android lets the app in once the user allows it there: the Status tab's rule asks for that
		tapRule("Authorization Required");
		// Tapping the rule starts the client's confirm dialog as the most recent other activity,
		// and no config arrives before the user allows it.
		assertEquals(OpenVPNStandInService.CONFIRM_DIALOG,
				device.otherActivities().get(device.otherActivities().size() - 1).getComponent().getClassName());
		assertTrue(openVpn.configs.isEmpty());
		device.allowOpenVpn();
		// Once the user allows it, v2's profile text reaches the client within 40 s.
		assertTrue(device.runUntil(40000, () -> openVpn.configs.values().contains("client\nremote vpn.example.com 1194")));
		// native VPNs need the credential storage, which a screen lock opens; the profile is applied again then
		assertTrue(safe.vpnProfiles.isEmpty());
		assertTrue(lockScreenUntil(() -> safe.vpnProfiles.containsKey("Office PPTP")));
		assertEquals("vpn.example.com", safe.vpnProfiles.get("Office PPTP").serverName);
		// OpenVPN Connect gets its profile from the Status tab's rule, read through a grant for that file alone
		tapRule("Import OVPN Profile \"Office Connect\"");
		// The rule starts the installed client with a content URI that carries a read grant.
		// Reading that URI returns exactly v3's profile text.
		Intent connect = device.otherActivities().get(device.otherActivities().size() - 1);
		assertEquals("net.openvpn.openvpn", connect.getComponent().getPackageName());
		assertEquals("content", connect.getData().getScheme());
		assertTrue((connect.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (java.io.InputStream in = device.app.getContentResolver().openInputStream(connect.getData())) {
			assertEquals("client\nremote connect.example.com 443", new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/**
	 * Each value is Base64-encoded inside a JSON object, which is then encoded as a whole. For
	 * example, kiosk("a", "b") yields the Base64 of {"a":"Yg=="} between kioskMode tags. Arguments
	 * are taken in key, value pairs.
	 */
	static String kiosk(String... keysAndValues) {
		StringBuilder json = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2)
			json.append(json.length() == 0 ? "{" : ",").append('"').append(keysAndValues[i]).append("\":\"")
					.append(b64(keysAndValues[i + 1])).append('"');
		return "<kioskMode>" + b64(json + "}") + "</kioskMode>";
	}

	@Test
	public void webKioskModeShowsTheKioskPageAndTheExitPasswordUnlocksIt() throws Exception {
		// appType 1 selects the web kiosk, which opens ApptecKioskModeActivity with view webview
		// and the given url.
		pair(profile("", kiosk("autoStart", "true", "appType", "1", "url", "https://localhost/kiosk.html", "password", "4711",
				"exitPasswordEnabled", "true")));
		assertTrue(device.runUntil(10000, () -> device.top() instanceof ApptecKioskModeActivity));
		ApptecKioskModeActivity screen = (ApptecKioskModeActivity) device.top();
		assertEquals("webview", screen.getIntent().getStringExtra("view"));
		assertEquals("https://localhost/kiosk.html", screen.getIntent().getStringExtra("url"));

		// a long press on Back asks for the exit password
		screen.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Gives the dialog time to appear before it is read as the latest dialog.
		device.run(300);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's first EditText receives the exit password.
		find(dialog.getWindow().getDecorView(), EditText.class).setText("4711");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The correct password sets KioskModeManuallyDisabled, and the main screen returns.
		assertTrue(device.runUntil(10000, () -> ApptecPreferences.getPreferenceAsBoolean("KioskModeManuallyDisabled", false)));
		assertTrue(device.runUntil(10000, () -> device.top() instanceof ApptecMainActivity));
	}

	@Test
	public void appKioskModeKeepsTheUserInTheAppAndAsksForThePasswordWhenTheyLeave() throws Exception {
		// appType 0 locks the device to a package. setUp grants usage access, installs the package
		// and gives it a launcher activity, so the app can find and start it.
		StandInDevice safe = pair(profile("", kiosk("autoStart", "true", "appType", "0", "packagename", "com.example.kiosk",
				"password", "4711", "exitPasswordEnabled", "true")), () -> {
					device.grantUsageAccess();
					device.installApp("com.example.kiosk", "00");
					device.addLauncherActivity("com.example.kiosk", "com.example.kiosk.Main");
				});
		// The app launches the kiosk package itself, seen as an intent with that package among the
		// started activities.
		assertTrue(device.runUntil(10000, () -> device.otherActivities().stream().anyMatch(intent -> intent.getComponent() != null
				&& "com.example.kiosk".equals(intent.getComponent().getPackageName()))));
		device.foreground("com.example.kiosk", "com.example.kiosk.Main");
		// Bringing the app to the front then makes it the SAFE kiosk home package.
		assertTrue(device.runUntil(10000, () -> "com.example.kiosk".equals(safe.kioskHomePackage)));

		// the user switches to another app
		device.foreground("com.example.other", "com.example.other.Main");
		// Switching to another app brings back the kiosk screen, this time in passcode view.
		assertTrue(device.runUntil(10000, () -> device.top() instanceof ApptecKioskModeActivity
				&& "passcode".equals(device.top().getIntent().getStringExtra("view"))));
	}

	@Test
	public void anInsufficientPasswordAsksForANewOneAndThePasswordRulesGoToTheDevicePolicyManager() throws Exception {
		// The test expects passwordType 327680 to reach the device policy manager as alphanumeric
		// quality, with length 8 and a wipe after 10 failed attempts.
		pair(profile("<security><password><enabled>1</enabled><passwordType>327680</passwordType>"
				+ "<minimumPasswordLength>8</minimumPasswordLength><maximumFailedPasswordAttempts>10</maximumFailedPasswordAttempts>"
				+ "</password></security>", ""));
		DevicePolicyManager dpm = (DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = ApptecDeviceAdmin.getDeviceAdminComponentName();
		// The minimum length is awaited first; the other two are then read at once.
		assertTrue(device.runUntil(10000, () -> dpm.getPasswordMinimumLength(admin) == 8));
		assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin));
		assertEquals(10, dpm.getMaximumFailedPasswordsForWipe(admin));

		// the device has no such password: ApptecSetNewPasswordActivity sends the user to set one
		assertTrue(device.runUntil(10000, () -> device.otherActivities().stream()
				.anyMatch(intent -> DevicePolicyManager.ACTION_SET_NEW_PASSWORD.equals(intent.getAction()))));
		// Setting a screen lock turns the Status tab's password rule to sufficient.
		device.setScreenLock();
		assertTrue(device.runUntil(10000, () -> texts().contains("Password quality is sufficient")));
	}

	@Test
	public void theStatusTabListsTheRulesAChangeIsUploadedAndOutOfComplianceLocksTheDevice() throws Exception {
		// A lock action after one unit of out-of-compliance time.
		String security = "<security><outOfComplianceAction>lock</outOfComplianceAction>"
				+ "<outOfComplianceTime>1</outOfComplianceTime></security>";
		pair(profile(security, ""), () -> {
			// a device that meets the rules
			device.grantUsageAccess();
			device.setScreenLock();
			device.installApp("com.google.android.gms", "00");
			device.addAccount("user@example.com", "com.google");
		});
		// Compliance is reported as AT033 with the value compliant.
		assertTrue(device.runUntil(10000, () -> Enrolled.logHas(server, "\"AT033\":\"compliant\"")));
		assertTrue(device.runUntil(10000, () -> texts().contains("Device Admin is Enabled")));
		assertTrue(texts().contains("Password quality is sufficient"));

		// a mandatory app that is not installed
		newProfile(profile(security, "<appmanagement><mandatory>" + b64("com.example.notes") + "</mandatory></appmanagement>"));
		// A missing mandatory app makes the device incompliant and is listed on the Status tab.
		assertTrue(device.runUntil(10000, () -> Enrolled.logHas(server, "\"AT033\":\"incompliant\"")));
		assertTrue(device.runUntil(10000, () -> texts().contains("com.example.notes is mandatory but not installed")));
		KeyguardManager keyguard = (KeyguardManager) device.app.getSystemService(Context.KEYGUARD_SERVICE);
		// The out-of-compliance action then locks the keyguard within 20 s.
		assertTrue(device.runUntil(20000, keyguard::isKeyguardLocked));
	}

	@Test
	public void theComplianceReasonIsUploadedOnceAndAgainWhenTheDeviceChanges() throws Exception {
		pair(profile("", ""));
		// the Status tab and the maintenance service check the rules again and again; the device stays as it is
		assertTrue(device.runUntil(10000, () -> !Enrolled.uploaded(server, "AT034", "").isEmpty()));
		// Ten more seconds with no change on the device must add no second AT034 upload.
		device.run(10000);
		List<String> reasons = Enrolled.uploaded(server, "AT034", "");
		assertEquals(reasons.toString(), 1, reasons.size());
		// Splitting with limit -1 keeps trailing parts, so the number of parts minus one counts
		// occurrences. A reason containing the clause once splits into 2 parts, giving 1.
		assertEquals(1, reasons.get(0).split("Password quality isn't sufficient;", -1).length - 1);

		// the user sets a screen lock: one new reason, without the password rule
		device.setScreenLock();
		// Setting a lock changes the reason, so exactly one more upload follows, and none after
		// another 5 s.
		assertTrue(device.runUntil(10000, () -> Enrolled.uploaded(server, "AT034", "").size() == 2));
		device.run(5000);
		assertEquals(2, Enrolled.uploaded(server, "AT034", "").size());
		// The new reason is the first one with only the password clause removed.
		assertEquals(reasons.get(0).replace("Password quality isn't sufficient;", ""), Enrolled.uploaded(server, "AT034", "").get(1));
	}

	@Test
	public void ikarusIsAskedForAndWatchedUntilTheProfileDropsIt() throws Exception {
		startServer();
		// the app distribution server is a fixed https host, served on port 443
		MdmServerStandIn appDistribution = DeviceHost.port443(server);
		try {
			pair(profile("", "<ikarus><active>1</active></ikarus>"));
			// Activation asks the server for the app through appdist.php?app=ikarus.
			assertTrue(device.runUntil(20000, () -> Enrolled.logHas(server, "appdist.php?app=ikarus")));

			newProfile(profile("", "<ikarus><active>0</active></ikarus>"));
			// With active set to 0, the package leaves the app's enabled packages.
			assertTrue(device.runUntil(10000,
					() -> !ApkManager.getInstance().getEnabledAppPackages().contains("com.ikarus.mobile.security.corporate")));
		} finally {
			appDistribution.stop();
		}
	}

	@Test
	public void theKnoxContainerSectionRunsUntilTheLicenceIsRefused() throws Exception {
		startServer();
		new File(dir(), "www/console/safe").mkdirs();
		// The key file sits under www/console/safe because the profile's console URL ends in
		// /console.
		Files.write(new File(dir(), "www/console/safe/knoxkey").toPath(), "{\"key\":\"KNOX-KEY-1\"}".getBytes("UTF-8"));
		pair(profile("", "<samsungknox><passcode><minimumPasswordLength>6</minimumPasswordLength></passcode>"
				+ "<restrictions><allowCamera>0</allowCamera></restrictions></samsungknox>"));
		// Knox sections are stored with prefixes knoxpasscode and knoxrestrictions.
		assertTrue(device.runUntil(10000, () -> "6".equals(ApptecPreferences.loadProfileSetting("knoxpasscode-minimumPasswordLength"))));
		assertEquals("0", ApptecPreferences.loadProfileSetting("knoxrestrictions-allowCamera"));
		// the licence key comes from the console; the licence server refuses it
		assertTrue(device.runUntil(10000, () -> Enrolled.logHas(server, "\"path\":\"/console/safe/knoxkey\"")));
		assertTrue(device.runUntil(10000, () -> "KNOX activation error".equals(ShadowToast.getTextOfLatestToast())));
		// The refused licence leaves the Knox state not activated.
		assertFalse(KnoxFunctions.isKnoxActivated(device.app));
		// the app's own container trigger (the KNOX setup action's) ends there too: no container is made
		device.broadcast(new Intent("com.belnenor.android.mdm.safe.TRIGGER_ACTION").putExtra("action", "KNOXcreateContainer"));
		// The log tag marks that the receiver handled the trigger, so the container check below
		// runs after it.
		assertTrue(device.runUntil(5000, () -> !ShadowLog.getLogsForTag(
				"ApptecInternalBroadcastReceiver:onReceive-ACTION_CREATE_KNOX_CONTAINER").isEmpty()));
		assertTrue(device.enterprise.getStandInDevice().containers.isEmpty());
	}

	@Test
	public void wifiNetworksAreCreatedChangedAndRemovedWithTheProfile() throws Exception {
		pair(profile("", "<wifi><network><id>w1</id><SSID>Office</SSID><security>WPA2</security><password>secret-1</password>"
				+ "</network><network><id>w2</id><SSID>Guest</SSID><security>none</security></network></wifi>"));
		// Both networks are created in profile order, each with its key or without one.
		assertTrue(device.runUntil(10000, () -> networks().equals(List.of("\"Office\" \"secret-1\"", "\"Guest\""))));

		// The new profile changes w1's password and leaves w2 out.
		newProfile(profile("", "<wifi><network><id>w1</id><SSID>Office</SSID><security>WPA2</security>"
				+ "<password>secret-2</password></network></wifi>"));
		// The list then holds only Office with its new key, so w2 was removed and w1 was updated
		// rather than added again.
		assertTrue(device.runUntil(10000, () -> networks().equals(List.of("\"Office\" \"secret-2\""))));
	}

	@Test
	public void accountsPendingAtSafe4AreStoredWhenReportedAndARemovedOneIsDeleted() throws Exception {
		// m1 and x1 are sent in both profiles; only m2 is dropped by the second one.
		String m1 = "<emailAccs>" + MAIL.replace("ID", "m1").replace("LOGIN", "user") + "<incomingPassword>pw-1</incomingPassword></emailAcc>";
		String x1 = "<exchangeAccs><exchangeAcc><id>x1</id><email>user@example.com</email><username>user</username>"
				+ "<domain>EXAMPLE</domain><server>mail.example.com</server><password>pw-2</password></exchangeAcc></exchangeAccs>";
		// In the first profile all three accounts have passwords, so none has to be asked for.
		StandInDevice safe = pair(profile("", m1 + MAIL.replace("ID", "m2").replace("LOGIN", "team")
				+ "<incomingPassword>pw-3</incomingPassword></emailAcc></emailAccs>" + x1));
		// SAFE 5.4 answers 0 (pending); the ids come with the mail app's result broadcasts
		assertTrue(device.runUntil(20000, () -> safe.owner.emailAccounts.size() == 2 && safe.owner.easAccounts.size() == 1
				&& ids("samsung-email").equals(safe.owner.emailAccounts.keySet()) && ids("samsung-exchange").equals(safe.owner.easAccounts.keySet())));

		newProfile(profile("", m1 + "</emailAccs>" + x1));
		// Dropping m2 from the profile deletes its account, and the one left is m1's.
		assertTrue(device.runUntil(10000, () -> safe.owner.emailAccounts.size() == 1));
		assertEquals("m1@example.com", safe.owner.emailAccounts.values().iterator().next().mEmailAddress);
	}

	/** The account ids the app stored in this collection (form id -> account id). */
	private static java.util.Set<Long> ids(String collection) {
		// Reads the stored collection, whose values are account ids.
		org.json.JSONObject stored = JSONSaver.getCollection(collection);
		java.util.Set<Long> ids = new java.util.HashSet<>();
		// optLong yields 0 for a value that is not a number, so a pending entry shows up as 0 in
		// the set.
		for (java.util.Iterator<String> i = stored.keys(); i.hasNext();)
			ids.add(stored.optLong(i.next()));
		return ids;
	}
}
