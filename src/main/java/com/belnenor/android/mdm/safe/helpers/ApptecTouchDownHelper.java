package com.belnenor.android.mdm.safe.helpers;

import android.content.Context;
import android.util.Log;

import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.belnenor.android.mdm.safe.touchdown.MDMClientService;
import com.belnenor.android.mdm.safe.touchdown.MDMUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Configures NitroDesk TouchDown from the profile's &lt;touchdown&gt; section, which is stored as
 * "touchdown-*" profile settings.
 *
 * The configuration is TouchDown's "configure" agent command built by MDMUtils.getConfigXML:
 * <pre>
 * &lt;AgentCommands&gt;&lt;Command type='configure'&gt;
 *   &lt;Configure correlationid userid email password domain server deviceid devicetype
 *              certpassword allowanyservercert autostart&gt;
 *     &lt;ClientCert/&gt;
 *     &lt;Policies&gt;&lt;Policy name='ResetPolicies' value=''/&gt; &lt;Policy name='X' value='..'/&gt;...&lt;/Policies&gt;
 *     &lt;SetUserConfiguration&gt;&lt;Policy name='Y' value='..'/&gt;...&lt;/SetUserConfiguration&gt;
 *   &lt;/Configure&gt;&lt;/Command&gt;&lt;/AgentCommands&gt;
 * </pre>
 * Settings used for the Configure attributes: touchdown-username (userid), touchdown-email,
 * touchdown-password, touchdown-domain, touchdown-server, touchdown-deviceId, touchdown-deviceType,
 * touchdown-acceptAllSSL (allowanyservercert, default off), touchdown-autostart (default on).
 * touchdown-active switches the whole feature. Every other setting becomes one Policy element:
 * "touchdown-user-Y" goes to SetUserConfiguration as Y, any other "touchdown-X" to Policies as X.
 *
 * Credentials: when the profile has no username or password, the ones the user entered on the
 * credential screen are used. ApptecCredentialRequest keeps them in the preferences
 * "touchdownUsername", "touchdownPassword" and "touchdownEmail" (used when the profile has no
 * address) and calls configTouchDownFromProfile again; TouchDown's configComplete clears them. Without
 * credentials, a TouchDown that is already configured ("isTouchdownConfigured") only gets the
 * Policies as a "setpolicies" command (MDMUtils.getPoliciesXML); otherwise a type-2 credential
 * request with the id "touchdown" is queued and nothing is sent.
 */
public class ApptecTouchDownHelper {

	private static final String TAG = "BelneNor: ApptecTouchDownHelper";

	// same values as MDMClientService.PACKAGE_NITRODESK_TOUCHDOWN_1x/_2x (protected there)
	private static final String PACKAGE_TOUCHDOWN_1x = "com.nitrodesk.nitroid";
	private static final String PACKAGE_TOUCHDOWN_2x = "com.nitrodesk.droid20.nitroid";

	private static final String PREF_CRED_USERNAME = "touchdownUsername";
	private static final String PREF_CRED_PASSWORD = "touchdownPassword";
	private static final String PREF_CRED_EMAIL = "touchdownEmail";
	private static final String CREDENTIAL_REQUEST_ID = "touchdown";

	/**
	 * Builds the configuration from the profile, caches it in MDMClientService.cachedXML (TouchDown
	 * fetches it with requestConfig) and sends it when TouchDown is registered with us; if
	 * TouchDown has contacted us but the registration isn't finished, the registration is sent
	 * again.
	 */
	public static synchronized void configTouchDownFromProfile() {
		Context ctx = null;
		if (ApptecClientService.instance != null) {
			ctx = ApptecClientService.instance.getApplicationContext();
		}

		// When inactive, the cache is cleared so requestConfig gets nothing. The configured flag
		// is also reset, so a later activation without credentials asks for them.
		if (!ApptecPreferences.loadProfileSettingAsBoolean("touchdown-active", false)) {
			MDMClientService.cachedXML = null;
			if (ApptecPreferences.getPreferenceAsBoolean("isTouchdownConfigured", false)) {
				ApptecPreferences.savePreference("isTouchdownConfigured", "false");
			}
			return;
		}

		HashMap<String, String> settings = getTouchDownSettings();

		String username = take(settings, "username");
		// The password is not trimmed, unlike the other values, so spaces in it are kept.
		String password = settings.remove("password");
		if (password == null) {
			password = "";
		}
		String email = take(settings, "email");
		String domain = take(settings, "domain");
		String server = take(settings, "server");
		String deviceId = take(settings, "deviceId");
		String deviceType = take(settings, "deviceType");
		boolean acceptAllSSL = isTrue(take(settings, "acceptAllSSL"), false);
		boolean autostart = isTrue(take(settings, "autostart"), true);
		// Removed so that "active" does not become a Policy.
		settings.remove("active");

		HashMap<String, String> policies = new HashMap<String, String>();
		HashMap<String, String> userPolicies = new HashMap<String, String>();
		// Example: touchdown-user-Signature becomes Signature in SetUserConfiguration, and
		// touchdown-AllowCopy becomes AllowCopy in Policies. A bare "user-" and an empty name are
		// dropped.
		for (Map.Entry<String, String> entry : settings.entrySet()) {
			String name = entry.getKey();
			if (name.startsWith("user-")) {
				if (name.length() > 5) {
					userPolicies.put(name.substring(5), entry.getValue());
				}
			} else if (name.length() > 0) {
				policies.put(name, entry.getValue());
			}
		}

		String xml;
		// Stored credentials replace the profile's only as a pair, and then both values are taken.
		// Example: profile username "a" with no password, and stored "b"/"c", sends b/c.
		if (username.length() == 0 || password.length() == 0) {
			String storedUsername = ApptecPreferences.getPreference(PREF_CRED_USERNAME, "");
			String storedPassword = ApptecPreferences.getPreference(PREF_CRED_PASSWORD, "");
			if (storedUsername.length() > 0 && storedPassword.length() > 0) {
				username = storedUsername;
				password = storedPassword;
				// A profile email wins over the stored one.
				if (email.length() == 0) {
					email = ApptecPreferences.getPreference(PREF_CRED_EMAIL, "");
				}
			}
		}
		if (username.length() > 0 && password.length() > 0) {
			xml = MDMUtils.getConfigXML(ctx, username, email, password, domain, server,
					deviceId, deviceType, autostart, acceptAllSSL, policies, userPolicies);
		} else if (ApptecPreferences.getPreferenceAsBoolean("isTouchdownConfigured", false)) {
			// the account is set up already (the entered credentials are cleared after that),
			// so only the policies are updated
			xml = MDMUtils.getPoliciesXML(policies);
		} else {
			String text = "Your administrator requested you to enter the credentials for your TouchDown account " + email;
			ApptecCredentialRequest.addRequest(CREDENTIAL_REQUEST_ID, ApptecCredentialRequest.TYPE_TOUCHDOWN, username, password, email, text,
					null, null, (email.length() == 0) ? "" : null);
			Log.e(TAG, "Can't configure TouchDown when username or password is empty, credentials requested");
			return;
		}
		// Cached before sending, so a later requestConfig returns the same XML.
		MDMClientService.cachedXML = xml;

		// Without a context nothing can be sent, so the XML waits in the cache.
		if (ctx == null) {
			Log.e(TAG, "service not running, TouchDown configuration only cached");
		} else if (MDMClientService.reg == null) {
			Log.d(TAG, "TouchDown has not registered yet, configuration cached until it requests it");
		} else if (MDMClientService.registered) {
			Log.d(TAG, "sending configuration to TouchDown");
			MDMClientService.sendCommand(ctx, xml);
		} else {
			Log.d(TAG, "TouchDown registration not complete, registering again");
			// This branch does not send the configuration itself; it stays in cachedXML.
			MDMClientService.sendRegistrationCommand(ctx, MDMClientService.reg);
		}
	}

	/** The installed TouchDown package (2.x preferred), or null when none is installed. */
	public static String getTDPackageName() {
		if (ApptecClientService.instance == null) {
			return null;
		}
		String[] packages = getTouchDownPackagenames();
		// The order of getTouchDownPackagenames makes 2.x win when both are installed.
		for (int i = 0; i < packages.length; i++) {
			try {
				// This throws when the package is missing, and any exception moves on to the next
				// name.
				ApptecClientService.instance.getPackageManager().getPackageInfo(packages[i], 0);
				return packages[i];
			} catch (Exception e) {
			}
		}
		return null;
	}

	/** All known TouchDown package names. */
	public static String[] getTouchDownPackagenames() {
		return new String[] { PACKAGE_TOUCHDOWN_2x, PACKAGE_TOUCHDOWN_1x };
	}

	/** Forgets the TouchDown credentials entered by the user. */
	public static void clearTouchdownCredentialStorage() {
		ApptecPreferences.savePreference(PREF_CRED_USERNAME, "");
		ApptecPreferences.savePreference(PREF_CRED_PASSWORD, "");
		ApptecPreferences.savePreference(PREF_CRED_EMAIL, "");
	}

	/** The "touchdown-*" profile settings with the prefix removed. */
	private static HashMap<String, String> getTouchDownSettings() {
		HashMap<String, String> ret = new HashMap<String, String>();
		HashMap<String, String> all = ApptecPreferences.getAllProfileSettings();
		for (Map.Entry<String, String> entry : all.entrySet()) {
			String key = entry.getKey();
			if (key != null && key.startsWith("touchdown-")) {
				String value = entry.getValue();
				// Null values become "", so take and isTrue never see null.
				ret.put(key.substring("touchdown-".length()), (value == null) ? "" : value);
			}
		}
		return ret;
	}

	/** Removes the setting from the map and returns it trimmed, "" when missing. */
	private static String take(HashMap<String, String> settings, String name) {
		String value = settings.remove(name);
		return (value == null) ? "" : value.trim();
	}

	private static boolean isTrue(String value, boolean defaultValue) {
		// "1" and "true" (any case) mean on, and "0", "false" and "-1" mean off. Anything else,
		// such as "yes" or "", gives the default.
		if (value.equals("1") || value.equalsIgnoreCase("true")) {
			return true;
		}
		if (value.equals("0") || value.equalsIgnoreCase("false") || value.equals("-1")) {
			return false;
		}
		return defaultValue;
	}
}
