package com.belnenor.android.mdm.safe.helpers;

import android.content.Context;
import android.util.Log;

import com.belnenor.android.mdm.safe.model.ApptecProfile;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

/**
 * Native VPN profiles ("othervpnlist", connection types 20-60) are set through Samsung SAFE
 * (level 1000 or higher). Without SAFE, or when SAFE can't be initialised, nothing is done.
 */
public class ApptecVPNHelper {

	private static final String TAG = "BelneNor: ApptecVPNHelper";

	/** Applies the added, changed and deleted VPN entries of the profile. */
	public static void processVPNSettings(ApptecProfile.CompareResult cr) {
		// Without a compare result there is nothing to apply.
		if (cr == null) {
			return;
		}
		if (initSafe()) {
			SafeFunctions.getInstance().processVPNSettings(cr);
		} else {
			Log.e(TAG, "can't set VPNs, SAFE isn't available");
		}
	}

	/** Removes all VPN profiles created through SAFE. */
	public static void deleteAllVPNs() {
		if (initSafe()) {
			SafeFunctions.getInstance().deleteAllVpns();
		} else {
			Log.e(TAG, "can't delete VPNs, SAFE isn't available");
		}
	}

	private static boolean initSafe() {
		// Levels below 1000 count as no SAFE. This check comes before the service check.
		if (ApptecDeviceInfo.isSamsungSafeInstalled(null) < 1000) {
			return false;
		}
		if (ApptecClientService.instance == null) {
			return false;
		}
		Context c = ApptecClientService.instance.getApplicationContext();
		// Initialised again on every call; the result decides whether the VPN call runs.
		return SafeFunctions.getInstance().init(c);
	}
}
