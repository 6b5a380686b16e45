package com.belnenor.android.mdm.safe.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.belnenor.android.mdm.safe.model.ApptecLogging;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static device actions: Wi-Fi networks from the profile, the pairing SMS and the
 * out-of-compliance action.
 */
@SuppressWarnings("deprecation")
public class ApptecDeviceFunctions {

	/**
	 * First "#" field of a pairing SMS (compared ignoring case). The body is either
	 * "AppTecPairing#email#password#identifier" or, with one extra field,
	 * "AppTecPairing#x#email#password#identifier".
	 */
	public static final String PAIRING_SMS_TAG = "AppTecPairing";

	/*
	 * Wi-Fi
	 */

	private static WifiManager getWifiManager() {
		// ApptecClientService.instance is the only Context used here, so every Wi-Fi action
		// returns null, false or -1 while the service is not running.
		Context ctx = ApptecClientService.instance;
		if (ctx == null) {
			Log.e("BelneNor: ApptecDeviceFunctions", "service not running, no WifiManager");
			return null;
		}
		return (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * WifiConfiguration expects the SSID and ASCII keys inside double quotes. A raw hex key is
	 * passed without them.
	 */
	private static String quote(String s) {
		return "\"" + s + "\"";
	}

	/**
	 * This reverses quote() so SSIDs can be compared. A value shorter than two characters, or one
	 * not wrapped in quotes, comes back unchanged. For example "\"Office\"" gives Office.
	 */
	private static String unquote(String s) {
		if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
			return s.substring(1, s.length() - 1);
		return s;
	}

	/**
	 * This is true only if s has one of the given lengths and holds nothing but hex digits. For
	 * example isHex("0A1B2C3D4E", 10) is true. An empty string never passes.
	 */
	private static boolean isHex(String s, int... lengths) {
		if (s == null)
			return false;
		boolean lengthOk = false;
		for (int l : lengths) {
			if (s.length() == l)
				lengthOk = true;
		}
		return lengthOk && s.matches("[0-9A-Fa-f]+");
	}

	/** @return the value, null if missing or empty */
	private static String getSetting(HashMap<String, String> settings, String key) {
		// An empty value is treated like a missing key, so callers only need to test for null.
		String value = settings.get(key);
		if (value != null && value.length() > 0)
			return value;
		return null;
	}

	/**
	 * Adds a Wi-Fi network from the profile settings of one &lt;network&gt;: "SSID", "security"
	 * ("none"/"open"/"0", "WEP"/"1", "WPA"/"WPA2"/"PSK"/"2"/"3", "EAP"/"802.1x"/"4"), "password",
	 * optional "identity" (EAP) and "hidden" ("1"/"true").
	 *
	 * @return the network id of the WifiManager, or -1 on failure
	 */
	public static int createWiFiProfile(HashMap<String, String> wifiSettings) {
		if (wifiSettings == null)
			return -1;
		String ssid = getSetting(wifiSettings, "SSID");
		if (ssid == null) {
			Log.e("BelneNor: createWiFiProfile", "no SSID");
			return -1;
		}
		WifiManager wm = getWifiManager();
		if (wm == null)
			return -1;

		String security = getSetting(wifiSettings, "security");
		if (security == null)
			security = "none";
		// Trimming and upper-casing lets "wpa2 " and "802.1x" match the tests below. "802.1x"
		// becomes "802.1X".
		security = security.trim().toUpperCase();
		String password = getSetting(wifiSettings, "password");
		String hidden = getSetting(wifiSettings, "hidden");

		WifiConfiguration wc = new WifiConfiguration();
		wc.SSID = quote(ssid);
		wc.hiddenSSID = hidden != null && (hidden.equals("1") || hidden.equalsIgnoreCase("true"));

		// The order of the tests decides. Any value starting with WPA, even one that also contains
		// EAP, is handled as a pre-shared key network.
		if (security.equals("WEP") || security.equals("1")) {
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			// Without a password, the WEP network is added with no key set.
			if (password != null) {
				// hex keys (10 or 26 digits) are used as they are, anything else is an ASCII key
				wc.wepKeys[0] = isHex(password, 10, 26, 58) ? password : quote(password);
				wc.wepTxKeyIndex = 0;
			}
		} else if (security.startsWith("WPA") || security.contains("PSK") || security.equals("2") || security.equals("3")) {
			// A WPA network without a password is not created, and -1 is returned.
			if (password == null) {
				Log.e("BelneNor: createWiFiProfile", "no password for WPA network " + ssid);
				return -1;
			}
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			// a 64 digit hex value is the raw key
			wc.preSharedKey = isHex(password, 64) ? password : quote(password);
		} else if (security.contains("EAP") || security.contains("802.1X") || security.equals("4")) {
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			String identity = getSetting(wifiSettings, "identity");
			// WifiEnterpriseConfig exists from API 18. Below that, the EAP network gets key
			// management only, and identity and password are not used.
			if (Build.VERSION.SDK_INT >= 18) {
				WifiEnterpriseConfig ec = new WifiEnterpriseConfig();
				ec.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
				ec.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
				if (identity != null)
					ec.setIdentity(identity);
				if (password != null)
					ec.setPassword(password);
				wc.enterpriseConfig = ec;
			}
		} else {
			// Unknown security values also end up as open networks.
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}

		int netId = -1;
		try {
			// addNetwork returns -1 on failure. With false, enableNetwork leaves the other
			// networks enabled. An exception also gives -1.
			netId = wm.addNetwork(wc);
			if (netId >= 0) {
				wm.enableNetwork(netId, false);
				wm.saveConfiguration();
			}
		} catch (Exception e) {
			e.printStackTrace();
			netId = -1;
		}
		Log.d("BelneNor: createWiFiProfile", "network " + ssid + " added with id " + netId);
		return netId;
	}

	/**
	 * This returns null both when the list can't be read and when no entry has this id.
	 */
	private static WifiConfiguration getConfiguredNetwork(WifiManager wm, int networkId) {
		List<WifiConfiguration> networks = null;
		try {
			networks = wm.getConfiguredNetworks();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (networks == null)
			return null;
		for (WifiConfiguration wc : networks) {
			if (wc != null && wc.networkId == networkId)
				return wc;
		}
		return null;
	}

	/**
	 * @param internalId network id of the WifiManager as a string ("" if none was recorded)
	 * @return true if that network is still configured with this SSID
	 */
	public static boolean isWifiStillConfiguredNetwork(String internalId, String ssid) {
		// A blank or non-numeric id, or a null SSID, counts as not configured.
		if (internalId == null || internalId.length() == 0 || ssid == null)
			return false;
		int networkId;
		try {
			networkId = Integer.parseInt(internalId);
		} catch (NumberFormatException e) {
			return false;
		}
		WifiManager wm = getWifiManager();
		if (wm == null)
			return false;
		WifiConfiguration wc = getConfiguredNetwork(wm, networkId);
		// The stored SSID carries quotes, so it is unquoted before being compared with the plain
		// SSID.
		return wc != null && ssid.equals(unquote(wc.SSID));
	}

	/**
	 * Removes a network. A network that is no longer configured counts as removed.
	 */
	public static boolean deleteWiFiNetwork(int internalId) {
		WifiManager wm = getWifiManager();
		if (wm == null)
			return false;
		// the configured list can only be trusted while Wi-Fi is on
		if (!wm.isWifiEnabled())
			return false;
		// With Wi-Fi on, a missing entry counts as already removed, so the caller can drop it from
		// its records.
		if (getConfiguredNetwork(wm, internalId) == null) {
			Log.d("BelneNor: deleteWiFiNetwork", "network " + internalId + " is already gone");
			return true;
		}
		boolean removed = false;
		try {
			// The configuration is saved only after a successful removal. A failure or an
			// exception returns false.
			removed = wm.removeNetwork(internalId);
			if (removed)
				wm.saveConfiguration();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return removed;
	}

	/**
	 * Removes every network the profile created (pref "addedWiFiIds": profile id -> network id).
	 * Networks that could not be removed stay recorded.
	 */
	public static void deleteAllWifiNetworks() {
		try {
			// A missing preference reads as "{}", so nothing is iterated. If the stored value
			// can't be parsed, a JSONException skips the save and the preference stays as it was.
			JSONObject addedWiFiIds = new JSONObject(ApptecPreferences.getPreference("addedWiFiIds", "{}"));
			JSONObject remaining = new JSONObject();
			Iterator<String> it = addedWiFiIds.keys();
			while (it.hasNext()) {
				String wifiId = it.next();
				String internalId = addedWiFiIds.optString(wifiId, "-1");
				boolean removed;
				try {
					// An id that is not a number counts as removed, so it is dropped rather than
					// retried on every call.
					removed = deleteWiFiNetwork(Integer.parseInt(internalId));
				} catch (NumberFormatException e) {
					removed = true;
				}
				// Only failed removals are kept for a later call, including those refused because
				// Wi-Fi is off.
				if (!removed)
					remaining.put(wifiId, internalId);
			}
			// The whole record is replaced, so removed entries disappear from it.
			ApptecPreferences.savePreference("addedWiFiIds", remaining.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * pairing SMS
	 */

	/**
	 * Looks for the newest pairing SMS in the inbox (see {@link #PAIRING_SMS_TAG}).
	 *
	 * @return null if there is none; else "smsId#tag#email#password#identifier" for a body with
	 *         4 fields, or the 5-field body followed by "#smsId"
	 */
	public static String getPairingCredentialsFromSMS(Context c) {
		if (c == null)
			c = ApptecClientService.instance;
		if (c == null)
			return null;
		Cursor cursor = null;
		try {
			// Newest first, so the first body that matches is the one returned.
			cursor = c.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "_id", "body" }, null, null, "date DESC");
			if (cursor == null)
				return null;
			int idColumn = cursor.getColumnIndex("_id");
			int bodyColumn = cursor.getColumnIndex("body");
			if (idColumn < 0 || bodyColumn < 0)
				return null;
			while (cursor.moveToNext()) {
				String smsId = cursor.getString(idColumn);
				String body = cursor.getString(bodyColumn);
				if (smsId == null || body == null)
					continue;
				body = body.trim();
				// split drops trailing empty strings. For example "AppTecPairing#a#b#" gives 3
				// fields and is skipped.
				String[] fields = body.split("#");
				if (fields.length < 4 || fields.length > 5)
					continue;
				if (!fields[0].trim().equalsIgnoreCase(PAIRING_SMS_TAG))
					continue;
				boolean complete = true;
				// Only the last three fields (email, password, identifier) must be non-empty. In a
				// 5-field body the second field may be empty, as in "AppTecPairing##e#p#i".
				for (int i = fields.length - 3; i < fields.length; i++) {
					if (fields[i].length() == 0)
						complete = false;
				}
				if (!complete)
					continue;
				// The two formats put the SMS id at opposite ends. With id 7,
				// "AppTecPairing#e#p#i" gives "7#AppTecPairing#e#p#i", and "AppTecPairing#x#e#p#i"
				// gives "AppTecPairing#x#e#p#i#7".
				if (fields.length == 4)
					return smsId + "#" + body;
				return body + "#" + smsId;
			}
		} catch (Exception e) {
			// no SMS provider or no permission to read SMS
			Log.d("BelneNor: pairing sms", "can't read SMS: " + e);
		} finally {
			// The cursor is closed on every path, including the early returns and exceptions.
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	public static void deleteSMS(Context c, String smsId) {
		if (c == null)
			c = ApptecClientService.instance;
		if (c == null || smsId == null)
			return;
		try {
			ContentResolver cr = c.getContentResolver();
			// The row is matched by _id only, so the id from getPairingCredentialsFromSMS can be
			// passed as it is. deleted is 0 when no row matched.
			int deleted = cr.delete(Uri.parse("content://sms"), "_id=?", new String[] { smsId });
			Log.d("BelneNor: pairing sms", deleted + " SMS deleted");
		} catch (Exception e) {
			Log.e("BelneNor: pairing sms", "can't delete SMS " + smsId + ": " + e);
		}
	}

	/*
	 * compliance
	 */

	/**
	 * Runs the profile's "security-outOfComplianceAction": "lock" locks the device, "wipe" wipes
	 * it, anything else ("nothing") does nothing.
	 */
	public static void performOutOfComplianceActions() {
		// A null action returns without a log. The matching is case-sensitive, so "Lock" only
		// writes the debug line.
		String action = ApptecPreferences.loadProfileSetting("security-outOfComplianceAction", "nothing");
		if (action == null)
			return;
		if (action.equals("lock")) {
			ApptecLogging.log("compliance", "device is out of compliance, lock device");
			ApptecAdminFunctions.lockDevice();
		} else if (action.equals("wipe")) {
			ApptecLogging.log("compliance", "device is out of compliance, wipe device");
			ApptecAdminFunctions.wipeDevice("out of compliance");
		} else {
			Log.d("BelneNor: compliance", "out of compliance action: " + action);
		}
	}
}
