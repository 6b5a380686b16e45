package com.belnenor.android.mdm.safe.helpers;

import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.ExchangeAccountPolicy;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.model.ApptecProfile;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pending requests for account credentials the profile did not contain, and the handling of the
 * credentials the user posts from ApptecCredentialActivity.
 *
 * Types: 0 = eMail, 1 = Exchange, 2 = TouchDown, 3 = KNOX container eMail, 4 = KNOX container
 * Exchange. The requests are kept in the JSONSaver collection "credentialRequests" (request id
 * -> request), so they outlive the process.
 */
public class ApptecCredentialRequest {

	/**
	 * These numbers are stored in saved requests, in a preference and in the posted extras.
	 * Changing one breaks requests that are already saved.
	 */
	public static final int TYPE_EMAIL = 0;
	public static final int TYPE_EXCHANGE = 1;
	public static final int TYPE_TOUCHDOWN = 2;
	public static final int TYPE_KNOX_EMAIL = 3;
	public static final int TYPE_KNOX_EXCHANGE = 4;

	private static final String COLLECTION = "credentialRequests";
	private static final String PREF_LAST_POST_TYPE = "lastCredentialPostType";
	private static final String LOG_TAG = "BelneNor: ApptecCredentialRequest";

	/**
	 * -2 means the value has not yet been read from the preferences. -1 is the stored default for
	 * "none posted".
	 */
	private static int lastCredentialPostType = -2;

	/*
	 * requests
	 */

	/**
	 * Adds or replaces the request for the account id.
	 *
	 * @param id the profile id of the account (formId)
	 * @param username prefilled user name
	 * @param password prefilled password
	 * @param emailAddress the account's address as the profile has it (may be null or "")
	 * @param text text shown to the user
	 * @param outgoingUsername when not null the user is also asked for outgoing credentials
	 * @param outgoingPassword prefilled outgoing password
	 * @param address when not null the user is also asked for the address (prefilled with it)
	 */
	public static synchronized void addRequest(String id, int type, String username, String password, String emailAddress,
			String text, String outgoingUsername, String outgoingPassword, String address) {
		if (id == null) {
			Log.e(LOG_TAG, "request without id");
			return;
		}
		try {
			JSONObject request = new JSONObject();
			request.put("id", id);
			request.put("type", type);
			// Missing values are stored as "", so readers always find these keys.
			request.put("username", username == null ? "" : username);
			request.put("password", password == null ? "" : password);
			request.put("text", text == null ? "" : text);
			// email is left out when null, so readers must check has("email").
			if (emailAddress != null)
				request.put("email", emailAddress);
			// outgoingPassword is stored only together with outgoingUsername. Without a user name,
			// neither key exists.
			if (outgoingUsername != null) {
				request.put("outgoingUsername", outgoingUsername);
				request.put("outgoingPassword", outgoingPassword == null ? "" : outgoingPassword);
			}
			if (address != null)
				request.put("address", address);

			// The whole collection is read, changed and saved. The class lock keeps two adds or
			// removes made through this class from losing one another.
			JSONObject requests = getAllCredentialRequests();
			// A request for an existing id replaces the earlier one.
			requests.put(id, request);
			JSONSaver.saveCollection(COLLECTION, requests);
			Log.d(LOG_TAG, "credential request for " + id + " (type " + type + ") added");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static synchronized void removeRequest(String id) {
		if (id == null)
			return;
		JSONObject requests = getAllCredentialRequests();
		if (requests.has(id)) {
			requests.remove(id);
			JSONSaver.saveCollection(COLLECTION, requests);
			Log.d(LOG_TAG, "credential request for " + id + " removed");
		}
	}

	public static synchronized void removeAllRequests() {
		// Saves an empty collection rather than deleting it, so later reads see no requests.
		JSONSaver.saveCollection(COLLECTION, new JSONObject());
	}

	/**
	 * @return request id -> request (fields id, type, username, password, text, optional email,
	 *         outgoingUsername, outgoingPassword, address); never null
	 */
	public static synchronized JSONObject getAllCredentialRequests() {
		JSONObject requests = null;
		try {
			// a copy, so callers may iterate it while requests are added or removed
			JSONObject stored = JSONSaver.getCollection(COLLECTION);
			// When nothing is saved yet, or reading or parsing fails, the result is an empty
			// object.
			if (stored != null)
				requests = new JSONObject(stored.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (requests == null)
			requests = new JSONObject();
		return requests;
	}

	/*
	 * posted credentials
	 */

	/**
	 * @return the type of the credentials posted last, -1 if none were posted
	 */
	public static int getLastCredentialPostType() {
		// Loaded once on first use. After that the field is the source, and
		// setLastCredentialPostType keeps the field and the preference in step.
		if (lastCredentialPostType == -2)
			lastCredentialPostType = ApptecPreferences.getPreferenceAsInt(PREF_LAST_POST_TYPE, -1);
		return lastCredentialPostType;
	}

	private static void setLastCredentialPostType(int type) {
		lastCredentialPostType = type;
		ApptecPreferences.savePreference(PREF_LAST_POST_TYPE, String.valueOf(type));
	}

	/**
	 * Takes the credentials posted by ApptecCredentialActivity (extras "type", "id", "username",
	 * "password", optional "outgoingUsername", "outgoingPassword", "address") and creates the
	 * account of the request again with them.
	 */
	public static void handlePostRequest(Bundle b) {
		if (b == null)
			return;
		int type = b.getInt("type", -1);
		String id = b.getString("id");
		// A missing "type" extra reads as -1 and is rejected here together with a missing id.
		if (id == null || id.length() == 0 || type < 0) {
			Log.e(LOG_TAG, "posted credentials without id or type");
			return;
		}
		// Recorded before the service check, so the type is kept even when the credentials can't
		// be used.
		setLastCredentialPostType(type);

		String username = nonNull(b.getString("username"));
		String password = nonNull(b.getString("password"));
		String outgoingUsername = b.getString("outgoingUsername");
		String outgoingPassword = b.getString("outgoingPassword");
		String address = b.getString("address");

		// The posted credentials are not kept when the service is not running. The request stays,
		// so the user can post them again.
		Context ctx = ApptecClientService.instance;
		if (ctx == null) {
			Log.e(LOG_TAG, "service not running, can't handle credentials for " + id);
			return;
		}

		switch (type) {
		case TYPE_EMAIL:
		case TYPE_KNOX_EMAIL:
			postEmailCredentials(ctx, id, type == TYPE_KNOX_EMAIL, username, password, outgoingUsername, outgoingPassword, address);
			break;
		case TYPE_EXCHANGE:
		case TYPE_KNOX_EXCHANGE:
			postExchangeCredentials(ctx, id, type == TYPE_KNOX_EXCHANGE, username, password, address);
			break;
		case TYPE_TOUCHDOWN:
			postTouchDownCredentials(id, username, password, address);
			break;
		default:
			Log.e(LOG_TAG, "unknown credential type " + type);
		}
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * @return the settings of account id from a stored account list of the profile (pref holding
	 *         a Base64 JSON array, e.g. "emailaccslist"), or null
	 */
	private static HashMap<String, String> getAccountSettings(String listName, String id) {
		try {
			String b64data = ApptecPreferences.getPreference(listName, "");
			// Any failure here, from a missing list to bad Base64 or JSON, returns null. Callers
			// then drop the request as if the account had left the profile.
			String data = new String(Base64.decode(b64data, Base64.DEFAULT), "UTF8");
			HashMap<String, HashMap<String, String>> accounts = ApptecProfile.unserializeJSONArrayAndConvertIntoHashMap(data);
			return accounts.get(id);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static KnoxFunctions initKnox(Context ctx) {
		KnoxFunctions kf = KnoxFunctions.getInstance();
		if (!kf.init(ctx)) {
			Log.e(LOG_TAG, "KNOX is not inited");
			return null;
		}
		return kf;
	}

	private static String protocolName(String protocol) {
		// The profile codes "0" and "1" become "imap" and "pop3". Other values pass through
		// unchanged.
		if ("0".equals(protocol))
			return "imap";
		if ("1".equals(protocol))
			return "pop3";
		return protocol;
	}

	private static void postEmailCredentials(Context ctx, String id, boolean knox, String username, String password,
			String outgoingUsername, String outgoingPassword, String address) {
		SafeFunctions sf = SafeFunctions.getInstance();
		if (!sf.init(ctx)) {
			Log.e(LOG_TAG, "SAFE is not inited, can't create eMail account " + id);
			return;
		}
		EmailAccountPolicy policy;
		String saveTag;
		if (knox) {
			KnoxFunctions kf = initKnox(ctx);
			policy = kf == null ? null : kf.getContainerEmailPolicy();
			saveTag = kf == null ? null : kf.getContainerSaveTag();
		} else {
			EnterpriseDeviceManager edm = sf.getEDM();
			policy = edm == null ? null : edm.getEmailAccountPolicy();
			// Device accounts use no prefix on the collection names. Container accounts are
			// prefixed with the container's save tag.
			saveTag = "";
		}
		// saveTag is null only when KNOX could not be inited.
		if (policy == null || saveTag == null) {
			Log.e(LOG_TAG, "no eMail policy for account " + id);
			return;
		}

		HashMap<String, String> settings = getAccountSettings(knox ? "knoxemailaccslist" : "emailaccslist", id);
		if (settings == null) {
			// the account is no longer in the profile
			Log.e(LOG_TAG, "no eMail account " + id + " in the profile, request dropped");
			removeRequest(id);
			return;
		}
		settings = new HashMap<String, String>(settings);
		settings.put("incomingLogin", username);
		settings.put("incomingPassword", password);
		if (outgoingUsername != null) {
			settings.put("outgoingLogin", outgoingUsername);
			settings.put("outgoingPassword", nonNull(outgoingPassword));
		}
		if (address != null && address.length() > 0)
			settings.put("address", address);

		long accId = sf.addEmailAccount(policy, id, settings, true);
		// A negative id means failure. The request stays so the user can post again.
		if (accId < 0) {
			Log.e(LOG_TAG, "eMail account " + id + " couldn't be created with the posted credentials (" + accId + ")");
			return;
		}

		try {
			// With a version check of at least 4000 and accId 0, the account is created later, so
			// the request stays until then.
			if (ApptecDeviceInfo.isSamsungSafeInstalled(null) >= 4000 && accId == 0) {
				// created by the eMail app later: SafeFunctions.processCreatedEmailAccount matches
				// the pending entry and removes the request
				JSONObject pending = JSONSaver.getCollection(saveTag + "samsung-pending-email");
				JSONObject accInfo = new JSONObject();
				accInfo.put("address", nonNull(settings.get("address")));
				accInfo.put("incomingLogin", username);
				accInfo.put("incomingAddress", nonNull(settings.get("incomingAddress")));
				accInfo.put("incomingProtocol", protocolName(nonNull(settings.get("incomingProtocol"))));
				pending.put(id, accInfo);
				JSONSaver.saveCollection(saveTag + "samsung-pending-email", pending);
			} else {
				// The request is removed only here, once an account id has been recorded.
				JSONObject accounts = JSONSaver.getCollection(saveTag + "samsung-email");
				accounts.put(id, accId);
				JSONSaver.saveCollection(saveTag + "samsung-email", accounts);
				if ("true".equals(settings.get("defaultAcc")))
					policy.setAsDefaultAccount(accId);
				removeRequest(id);
			}
			// Sent in both branches, after the collections are saved.
			policy.sendAccountsChangedBroadcast();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void postExchangeCredentials(Context ctx, String id, boolean knox, String username, String password,
			String address) {
		SafeFunctions sf = SafeFunctions.getInstance();
		if (!sf.init(ctx)) {
			Log.e(LOG_TAG, "SAFE is not inited, can't create Exchange account " + id);
			return;
		}
		ExchangeAccountPolicy policy;
		String saveTag;
		if (knox) {
			KnoxFunctions kf = initKnox(ctx);
			policy = kf == null ? null : kf.getContainerExchangeAccountPolicy();
			saveTag = kf == null ? null : kf.getContainerSaveTag();
		} else {
			EnterpriseDeviceManager edm = sf.getEDM();
			policy = edm == null ? null : edm.getExchangeAccountPolicy();
			saveTag = "";
		}
		if (policy == null || saveTag == null) {
			Log.e(LOG_TAG, "no Exchange policy for account " + id);
			return;
		}

		HashMap<String, String> settings = getAccountSettings(knox ? "knoxexchangeaccslist" : "exchangeaccslist", id);
		if (settings == null) {
			Log.e(LOG_TAG, "no Exchange account " + id + " in the profile, request dropped");
			removeRequest(id);
			return;
		}
		settings = new HashMap<String, String>(settings);
		settings.put("username", username);
		settings.put("password", password);
		if (address != null && address.length() > 0)
			settings.put("email", address);

		long accId = sf.addExchangeAccount(policy, id, settings, true);
		if (accId < 0) {
			Log.e(LOG_TAG, "Exchange account " + id + " couldn't be created with the posted credentials (" + accId + ")");
			return;
		}

		try {
			if (ApptecDeviceInfo.isSamsungSafeInstalled(null) >= 4000 && accId == 0) {
				// SafeFunctions.processCreatedExchangeAccount matches the pending entry later
				JSONObject pending = JSONSaver.getCollection(saveTag + "samsung-pending-exchange");
				JSONObject accInfo = new JSONObject();
				accInfo.put("server", nonNull(settings.get("server")));
				accInfo.put("email", nonNull(settings.get("email")));
				accInfo.put("username", username);
				accInfo.put("domain", nonNull(settings.get("domain")));
				pending.put(id, accInfo);
				JSONSaver.saveCollection(saveTag + "samsung-pending-exchange", pending);
			} else {
				JSONObject accounts = JSONSaver.getCollection(saveTag + "samsung-exchange");
				accounts.put(id, accId);
				JSONSaver.saveCollection(saveTag + "samsung-exchange", accounts);
				if ("true".equals(settings.get("defaultAcc")))
					policy.setAsDefaultAccount(accId);
				removeRequest(id);
			}
			policy.sendAccountsChangedBroadcast();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void postTouchDownCredentials(String id, String username, String password, String address) {
		// kept until TouchDown confirms the configuration (ApptecTouchDownHelper.clearTouchdownCredentialStorage)
		ApptecPreferences.savePreference("touchdownUsername", username);
		ApptecPreferences.savePreference("touchdownPassword", password);
		if (address != null && address.length() > 0)
			ApptecPreferences.savePreference("touchdownEmail", address);
		// The request is dropped whether or not the configuration below succeeds.
		removeRequest(id);
		ApptecTouchDownHelper.configTouchDownFromProfile();
	}
}
