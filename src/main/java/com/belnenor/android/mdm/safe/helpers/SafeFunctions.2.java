package com.belnenor.android.mdm.safe.helpers;

import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.ExchangeAccountPolicy;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SafeFunctions {
	private EnterpriseDeviceManager edm;
	private int safeVersion = -1;

	/**
	 * @param policy if policy == null then default policy is taken
	 * @return -2 == username/password needed, -1 == error
	 */
	public long addExchangeAccount(ExchangeAccountPolicy policy, String formId, HashMap<String, String> settings, boolean cameFromCred) {
		if(! isInited()) return -1;
		String emailAddress = getStringFromHashMap(settings, "email", null, false);
		if (emailAddress == null) {
			emailAddress = "";
			Log.e("BelneNor: SafeFunctions", "No eMail address for Exchange Account " + formId);
		}
		if(policy == null) {
			Log.d("BelneNor: SafeFunctions", "exchange policy was null, using default");
			policy = edm.getExchangeAccountPolicy();
		}

		String accName = emailAddress;
		String loginName = getStringFromHashMap(settings, "username", null, true);
		String domain = getStringFromHashMap(settings, "domain", "", true);
		int syncLoopback = getIntFromHashMap(settings, "syncLoopback", 1);
		int syncInterval = 60;
		boolean defaultAccount = getBooleanFromHashMap(settings, "defaultAcc", false);
		String accUserName = emailAddress;
		String policyVersion = "12.0";
		String signature = getStringFromHashMap(settings, "signature", "", true);
		boolean vibrateAlways = getBooleanFromHashMap(settings, "vibrateAlways", false);
		boolean vibrateWhenSilent = getBooleanFromHashMap(settings, "vibrateWhenSilent", false);
		String serverAddress = getStringFromHashMap(settings, "server", null, false);
		boolean useSSL = getBooleanFromHashMap(settings, "usessl", false);
		boolean useTLS = getBooleanFromHashMap(settings, "usetls", false);
		boolean acceptAllSSL = getBooleanFromHashMap(settings, "acceptAllSSL", false);
		String password = getStringFromHashMap(settings, "password", "", true);
		String serverPathPrefix = "";
		// loginName and serverAddress default to null when missing, while domain defaults to "".
		// The log lists which of the three were missing before -1 is returned.
		if(loginName == null || domain == null || serverAddress == null) {
			String str = "Can't configure Exchange account for invalid params";
			if (loginName == null) {
				str = str + "\n loginname was null";
			} else {
				str = str + "\n loginname was valid: " + loginName + "'";
			}
			if (domain == null) {
				str = str + "\n domain was null";
			} else {
				str = str + "\n domain was valid: '" + domain + "'";
			}
			if (serverAddress == null) {
				str = str + "\n server address was null";
			} else {
				str = str + "\n server address was valid: '" + serverAddress + "'";
			}
			Log.e("BelneNor: SafeFunctions", str);
			return -1;
		}
		// Missing credentials are not an error here: a credential request is queued so the user
		// can supply them, and -2 tells the caller to wait. When the data already came from such a
		// request, -2 is returned without queuing another one, which would otherwise loop.
		if(loginName.equals("") || password.equals("") || emailAddress.equals("")) {
			if(cameFromCred) {
				Log.e("BelneNor: SafeFunctions", "Can't configure Exchange account when username or password is empty, data from credential request is wrong");
				return -2;
			}
			String description = "Your administrator requested you to enter the credentials for your Exchange account " + emailAddress;
			int type = 1;
			// Forms whose id contains "knox" (any case) get their own request type, 4 instead of
			// 1.
			if(formId.toLowerCase().contains("knox"))
				type = 4;

			if(emailAddress.equals("")) {
					ApptecCredentialRequest.addRequest(formId, type, loginName, password, emailAddress, description, null, null, "");
			} else {
				ApptecCredentialRequest.addRequest(formId, type, loginName, password, emailAddress, description, null, null, null);
			}
			Log.e("BelneNor: SafeFunctions", "Can't configure exchange account when username or password is empty");
			return -2;
		}
		// The installed SAFE version is queried again here rather than taken from the safeVersion
		// field.
		int safeVer = ApptecDeviceInfo.isSamsungSafeInstalled(null);

		// From SAFE 4000 on, a pending account with the same identity is removed first, so that
		// adding it again does not collide with the pending entry.
		if(safeVer >= 4000) {
			policy.removePendingAccount(emailAddress, loginName, domain, serverAddress);
		}

		long ret = policy.addNewAccount(accName, emailAddress, loginName, domain, syncLoopback, syncInterval, defaultAccount, accUserName, policyVersion, signature, vibrateAlways, vibrateWhenSilent, serverAddress, useSSL, useTLS, acceptAllSSL, password, serverPathPrefix);
		return (long)ret;
	}

	/**
	 * @param policy if policy == null then default policy is taken
	 * @return -2 == username/password needed, -1 == error
	 */
	public long addEmailAccount(EmailAccountPolicy policy, String formId, HashMap<String, String> settings, boolean cameFromCred) {
		if(!isInited()) {
			Log.e("BelneNor: SafeFunctions", "eMail account creation aborted, not inited");
			return -1;
		}
		// Versions are compared as integers scaled by 1000, so 2000 means 2.0.
		if(safeVersion < 2000) {
			Log.e("BelneNor: SafeFunctions", "eMail account creation only supported on devices with Samsung SAFE 2.0 or greater");
			return -1;
		}
		if(policy == null) {
			Log.d("BelneNor: SafeFunctions", "eMail policy was null, using default");
			policy = edm.getEmailAccountPolicy();
		}

		String emailAddress = getStringFromHashMap(settings, "address", null, false);
		if(emailAddress == null) {
			Log.e("BelneNor: SafeFunctions", "eMail account creation error, email address is null");
			emailAddress = "";
		}

		// The protocol arrives as "0" or "1" and is mapped to the name the policy expects; "-1"
		// marks it as missing and is rejected further down.
		String incomingProtocol = getStringFromHashMap(settings, "incomingProtocol", "-1", false);
		if(incomingProtocol.equals("0")) {
			incomingProtocol = "imap";
		} else if(incomingProtocol.equals("1")) {
			incomingProtocol = "pop3";
		}
		int incomingPort = getIntFromHashMap(settings, "incomingPort", -1);
		String incomingAddress = getStringFromHashMap(settings, "incomingAddress", null, false);
		String incomingLogin = getStringFromHashMap(settings, "incomingLogin", "", true);
		String incomingPassword  = getStringFromHashMap(settings, "incomingPassword", "", true);
		boolean incomingServerUseSSL = getBooleanFromHashMap(settings, "incomingServerUseSSL", false);
		boolean incomingServerUseTLS = getBooleanFromHashMap(settings, "incomingServerUseTLS", false);
		boolean incomingAcceptAllCertificates = getBooleanFromHashMap(settings, "incomingAcceptAllCertificates", false);

		// Port -1 means unset. A default is then chosen from the protocol and encryption flags:
		// 993 for IMAP with SSL or TLS, otherwise 143; POP3 gets 110; SMTP gets 587 with TLS,
		// otherwise 25.
		if(incomingPort == -1) {
			if (incomingProtocol.equals("pop3")) {
				if(incomingServerUseTLS) {
					incomingPort = 110;
				} else {
					incomingPort = 110;
				}
			} else if (incomingProtocol.equals("imap")) {
				if(incomingServerUseSSL || incomingServerUseTLS) {
					incomingPort = 993;
				} else {
					incomingPort = 143;
				}
			}
		}

		String outgoingProtocol = getStringFromHashMap(settings, "outgoingProtocol", "-1", false);
		if(outgoingProtocol.equals("0")) {
			outgoingProtocol = "smtp";
		} else if(outgoingProtocol.equals("1")) {
			outgoingProtocol = "smtp";
		}
		int outgoingPort = getIntFromHashMap(settings, "outgoingPort", -1);
		String outgoingAddress = getStringFromHashMap(settings, "outgoingAddress", null, false);

		// This defaults to true, so outgoing credentials are read from their own keys unless the
		// setting says "false" explicitly.
		boolean useDifferentUsernameAndPassword = getBooleanFromHashMap(settings, "useDifferentUsernameAndPassword", true);
		String outgoingLogin = incomingLogin;
		String outgoingPassword = incomingPassword;
		if(useDifferentUsernameAndPassword) {
			outgoingLogin = getStringFromHashMap(settings, "outgoingLogin", "", true);
			outgoingPassword = getStringFromHashMap(settings, "outgoingPassword", "", true);
		}

		boolean outgoingServerUseSSL = getBooleanFromHashMap(settings, "outgoingServerUseSSL", false);
		boolean outgoingServerUseTLS = getBooleanFromHashMap(settings, "outgoingServerUseTLS", false);
		boolean outgoingAcceptAllCertificates = getBooleanFromHashMap(settings, "outgoingAcceptAllCertificates", false);

		if(outgoingPort == -1) {
			if (outgoingProtocol.equals("smtp")) {
				if(outgoingServerUseTLS) {
					outgoingPort = 587;
				} else {
					outgoingPort = 25;
				}
			}  else if (outgoingProtocol.equals("imap")) {
				if(outgoingServerUseSSL || outgoingServerUseTLS) {
					outgoingPort = 993;
				} else {
					outgoingPort = 143;
				}
			}
		}

		// Any empty login, password or address triggers a credential request instead of creating
		// the account; the return value is -2 as for Exchange.
		if(incomingLogin.equals("") || incomingPassword.equals("") || outgoingPassword.equals("") || outgoingLogin.equals("") || emailAddress.equals("")) {
			if(!emailAddress.equals("")){
				emailAddress = null;
			}
			if(cameFromCred) {
				Log.e("BelneNor: SafeFunctions", "Can't configure eMail account when username or password is empty, data from credential request is wrong");
				return -2;
			}
			String description = null;
			if(emailAddress == null) {
				description = "Your administrator requested you to enter the credentials for your eMail account";
			} else {
				description = "Your administrator requested you to enter the credentials for your eMail account " + emailAddress;
			}
			int type = 0;
			if(formId.toLowerCase().contains("knox"))
				type = 3;

			if(useDifferentUsernameAndPassword) {
				ApptecCredentialRequest.addRequest(formId, type, incomingLogin, incomingPassword, emailAddress, description, outgoingLogin, outgoingPassword, emailAddress);
			} else {
				ApptecCredentialRequest.addRequest(formId, type, incomingLogin, incomingPassword, emailAddress, description, null, null, emailAddress);
			}
			Log.e("BelneNor: SafeFunctions", "Can't configure eMail account when username or password is empty");
			return -2;
		}

		long result = -1;

		String signature = getStringFromHashMap(settings, "signature", "", true);
		boolean notifyUser = getBooleanFromHashMap(settings, "notifyUser", false);

		// Server addresses and protocols are checked only after the credential check, so a form
		// lacking both credentials and servers still gets a credential request first.
		if(incomingAddress == null || outgoingAddress == null || incomingProtocol.equals("-1") || outgoingProtocol.equals("-1")) {
			Log.e("BelneNor: SafeFunctions", "eMail account creation aborted, invalid data");
			return result;
		}

		int safeVer = ApptecDeviceInfo.isSamsungSafeInstalled(null);

		try {
			// From SAFE 4000 on, one call sets all options. Older versions take only the base
			// fields, and the remaining options are applied afterwards using the returned id,
			// which must be non-negative.
			if(safeVer >= 4000) {
				policy.removePendingAccount(emailAddress, incomingProtocol, incomingAddress);
				result = policy.addNewAccount(emailAddress, incomingProtocol, incomingAddress, incomingPort, incomingLogin, incomingPassword, outgoingProtocol, outgoingAddress, outgoingPort, outgoingLogin, outgoingPassword, outgoingServerUseSSL, outgoingServerUseTLS, outgoingAcceptAllCertificates, incomingServerUseSSL, incomingServerUseTLS, incomingAcceptAllCertificates, signature, notifyUser);
			} else {
				result = policy.addNewAccount(emailAddress, incomingProtocol, incomingAddress, incomingPort, incomingLogin, incomingPassword, outgoingProtocol, outgoingAddress, outgoingPort, outgoingLogin, outgoingPassword);
				if(result >= 0) {
					policy.setInComingServerSSL(incomingServerUseSSL, result);
					policy.setOutGoingServerSSL(outgoingServerUseSSL, result);
					policy.setSignature(signature, result);
					policy.setAlwaysVibrateOnEmailNotification(notifyUser, result);
				}
			}
			// The broadcast is sent after either path so that apps notice the new account. Any
			// exception thrown by the policy is logged, and the result stays at its last value,
			// which is -1 if the add failed.
			policy.sendAccountsChangedBroadcast();
		} catch(Exception e) {
			e.printStackTrace();
		}


		return result;
	}

	/**
	 * This updates an existing account in place and returns the given id unchanged. Missing ports
	 * are passed on as -1, and missing passwords as "".
	 */
	public long changeEmailAccount(EmailAccountPolicy policy, HashMap<String, String> settings, long accountId) {
		if(!isInited()) return -1;

		String address = getStringFromHashMap(settings, "address", null, false);
		// Without an address nothing is changed, although the address itself is not written.
		if(address == null)	return -1;


		int incomingPort = getIntFromHashMap(settings, "incomingPort", -1);
		String incomingPassword  = getStringFromHashMap(settings, "incomingPassword", "", true);
		boolean incomingServerUseSSL = getBooleanFromHashMap(settings, "incomingServerUseSSL", false);
		boolean incomingServerUseTLS = getBooleanFromHashMap(settings, "incomingServerUseTLS", false);
		boolean incomingAcceptAllCertificates = getBooleanFromHashMap(settings, "incomingAcceptAllCertificates", false);

		int outgoingPort = getIntFromHashMap(settings, "outgoingPort", -1);
		String outgoingPassword = getStringFromHashMap(settings, "outgoingPassword", "", true);
		boolean outgoingServerUseSSL = getBooleanFromHashMap(settings, "outgoingServerUseSSL", false);
		boolean outgoingServerUseTLS = getBooleanFromHashMap(settings, "outgoingServerUseTLS", false);
		boolean outgoingAcceptAllCertificates = getBooleanFromHashMap(settings, "outgoingAcceptAllCertificates", false);

		String signature = getStringFromHashMap(settings, "signature", "", true);
		boolean notifyUser = getBooleanFromHashMap(settings, "notifyUser", false);

		policy.setInComingServerSSL(incomingServerUseSSL, accountId);
		policy.setOutGoingServerSSL(outgoingServerUseSSL, accountId);
		policy.setSignature(signature, accountId);
		policy.setAlwaysVibrateOnEmailNotification(notifyUser, accountId);

		policy.setInComingServerPort(incomingPort, accountId);
		policy.setInComingServerPassword(incomingPassword, accountId);
		policy.setInComingServerAcceptAllCertificates(incomingAcceptAllCertificates, accountId);

		policy.setOutGoingServerPort(outgoingPort, accountId);
		policy.setOutGoingServerPassword(outgoingPassword, accountId);
		policy.setOutGoingServerAcceptAllCertificates(outgoingAcceptAllCertificates, accountId);

		return accountId;
	}

	public boolean changeExchangeAccount(ExchangeAccountPolicy policy,  HashMap<String, String> settings, long accID) {
		if(!isInited()) return false;
		boolean defaultAccount = getBooleanFromHashMap(settings, "defaultAcc", false);
		String signature = getStringFromHashMap(settings, "signature", "", true);
		boolean vibrateAlways = getBooleanFromHashMap(settings, "vibrateAlways", false);
		boolean vibrateWhenSilent = getBooleanFromHashMap(settings, "vibrateWhenSilent", false);
		boolean useSSL = getBooleanFromHashMap(settings, "usessl", false);
		boolean acceptAllSSL = getBooleanFromHashMap(settings, "acceptAllSSL", false);
		int syncLoopback = getIntFromHashMap(settings, "syncLoopback", 1);
		// Password is read with a null default so that a missing or empty value keeps the stored
		// password instead of clearing it.
		String password = getStringFromHashMap(settings, "password", null, false);

		// A missing syncInterval is passed on as -1.
		int syncInterval = getIntFromHashMap(settings, "syncInterval", -1);

		int tmp = ApptecDeviceInfo.isSamsungSafeInstalled(null);

		policy.setSignature(signature, accID);
		policy.setAcceptAllCertificates(acceptAllSSL, accID);
		policy.setSSL(useSSL, accID);
		// Setting the default account requires SAFE 2000 or newer.
		if (tmp >= 2000 && defaultAccount) {
			policy.setAsDefaultAccount(accID);
		}
		if(password != null) {
			policy.setPassword(password, accID);
		}

		policy.setPastDaysToSync(syncLoopback, accID);
		policy.setAlwaysVibrateOnEmailNotification(vibrateAlways, accID);
		policy.setSilentVibrateOnEmailNotification(vibrateWhenSilent, accID);

		// Before 2000 only a single interval exists. From 2000 on, the same interval is used for
		// peak and off-peak schedules, and roaming sync is passed as 1 or 0.
		if (tmp < 2000)	policy.setSyncInterval(syncInterval, accID);
		else if (tmp >= 2000) {
			boolean roaming = getBooleanFromHashMap(settings, "syncWhileRoaming", false);
			int syncWhileRomaing = 0;
			if (roaming)	syncWhileRomaing = 1;
			policy.setSyncSchedules(syncInterval, syncInterval, syncWhileRomaing, accID);
			// The peak window is fixed. 1 to 1439 spans the minutes of a day, and 127 has seven
			// bits set, one per weekday.
			policy.setSyncPeakTimings(127, 1, 1439, accID);
		}
		return true;
	}

	private List<String> getValidatedIpHostnameListFromHashMap(HashMap<String, String> hashMap, String key, String delimiter) {
		List<String> l = getStringListFromHashMap(hashMap, key, delimiter);
		ArrayList<String> r = new ArrayList<String>();
		for(String x : l) {
			String i = x.replace(" ", "");
			boolean v4 = i.matches("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$");
			boolean v42 = i.matches("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");
			boolean gentlemanChallengeAccepted = i.matches("^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$");
			// accept valid IPv4 addresses, or host names that do not look like an IPv4 address
			if((v4 && v42) || (gentlemanChallengeAccepted && !v4)) {
				r.add(i);
			}
		}
		return r;
	}

	private List<String> getValidatedIpListFromHashMap(HashMap<String, String> hashMap, String key, String delimiter) {
		List<String> l = getStringListFromHashMap(hashMap, key, delimiter);
		ArrayList<String> r = new ArrayList<String>();
		for(String x : l) {
			// No spaces are stripped here, so an entry with a leading or trailing blank is dropped
			// rather than trimmed.
			boolean v4 = x.matches("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");
			if(v4) {
				r.add(x);
			}
		}
		return r;
	}

	private List<String> getStringListFromHashMap(HashMap<String, String> hashMap, String key, String delimiter) {
		if(hashMap.containsKey(key)) {
			String tmp = hashMap.get(key);
			// The delimiter is a regular expression for String.split, so characters like "." or
			// "|" must be escaped by the caller. Trailing empty parts are discarded, so "a,b,"
			// yields two entries.
			String[] parts = tmp.split(delimiter);
			ArrayList<String> list = new ArrayList<String>(parts.length);
			for(int i = 0; i < parts.length; i++) {
				list.add(parts[i]);
			}
			return list;
		}
		return new ArrayList<String>();
	}

	private String getStringFromHashMap(HashMap<String, String> hashMap, String key, String standardValue, boolean emptyStringAllowed) {
		if(hashMap.containsKey(key)) {
			String tmp = hashMap.get(key);
			// A present but empty value falls back to standardValue only when empty strings are
			// not allowed; a missing key always yields standardValue.
			return tmp.length() == 0 && !emptyStringAllowed ? standardValue : tmp;
		}
		return standardValue;
	}

	private boolean getBooleanFromString(String bool) {
		boolean ret = false;
		if(bool == null){
			bool = "0";
		}
		if (bool.equals("1") || bool.equals("true")) {
			ret = true;
		}
		return ret;
	}

	private boolean getBooleanFromHashMap(HashMap<String, String> hashMap, String key, boolean standardValue) {
		boolean b = standardValue;
		if(hashMap.containsKey(key)) {
			String tmp = hashMap.get(key);
			// Only the exact strings "true" and "false" change the result; "1", "TRUE" or anything
			// else keeps standardValue, unlike getBooleanFromString, which also accepts "1".
			if(tmp.equals("true")) b = true;
			else if(tmp.equals("false")) b = false;
		}
		return b;
	}

	private int getIntFromHashMap(HashMap<String, String> hashMap, String key, int standardValue) {
		int ret = standardValue;
		if(hashMap.containsKey(key)) {
			String tmp = hashMap.get(key);
			int i = standardValue;
			try {
				// Any non-numeric value, including an empty string, is ignored and the default is
				// kept.
				i = Integer.parseInt(tmp);
				ret = i;
			}catch (Exception e){
			}
		}
		return ret;
	}

}
