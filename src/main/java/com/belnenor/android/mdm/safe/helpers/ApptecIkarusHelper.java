package com.belnenor.android.mdm.safe.helpers;

import android.content.Context;
import android.util.Log;

import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

/**
 * Ikarus anti-virus ("ikarus" companion app of ApkManager). The profile's &lt;ikarus&gt; section is
 * stored as "ikarus-*" settings; when it asks for Ikarus, ApkManager monitors, downloads and
 * installs the app.
 *
 * To know at unenrollment whether the app was installed by this MDM (and may be removed), two
 * preferences are kept:
 * "ikarusInstallRequested" - the profile asked for Ikarus while it was not installed;
 * "ikarusInstalledByApptec" - Ikarus appeared while such a request was pending.
 * An Ikarus the user had installed before is never marked.
 */
public class ApptecIkarusHelper {

	private static final String TAG = "BelneNor: ApptecIkarusHelper";
	private static final String IKARUS_PACKAGE = "com.ikarus.mobile.security.corporate";
	private static final String PREF_REQUESTED = "ikarusInstallRequested";
	private static final String PREF_INSTALLED_BY_APPTEC = "ikarusInstalledByApptec";

	/** The profile's "ikarus-active" setting decides. */
	public static boolean isThereAnEntryInTheProfileThatIndicatesThatIkarusAntiVirusShouldbeInstalled() {
		// A missing setting means Ikarus is not wanted.
		return ApptecPreferences.loadProfileSettingAsBoolean("ikarus-active", false);
	}

	/**
	 * Drops a pending install request when the profile no longer asks for Ikarus, so that a later
	 * installation by the user is not counted as ours.
	 */
	public static void removeIkarusConfig() {
		// Only the pending request is cleared. An existing "installed by" mark stays.
		if (!isThereAnEntryInTheProfileThatIndicatesThatIkarusAntiVirusShouldbeInstalled()) {
			if (ApptecPreferences.getPreferenceAsBoolean(PREF_REQUESTED, false)) {
				Log.v(TAG, "Ikarus no longer in profile, dropping install request");
				ApptecPreferences.savePreferenceAsBooleanString(PREF_REQUESTED, false);
			}
		}
	}

	/** Brings the install bookkeeping up to date with the profile and the installed packages. */
	public static void checkIkarus() {
		Context c = ApptecClientService.instance;
		if (c == null) {
			Log.e(TAG, "service not running, can't check Ikarus");
			return;
		}
		boolean installed = isIkarusInstalled(c);
		boolean wanted = isThereAnEntryInTheProfileThatIndicatesThatIkarusAntiVirusShouldbeInstalled();
		boolean requested = ApptecPreferences.getPreferenceAsBoolean(PREF_REQUESTED, false);

		// While Ikarus is missing, the mark is cleared so a later install by the user is not
		// counted, and the request follows the profile.
		if (!installed) {
			ApptecPreferences.savePreferenceAsBooleanString(PREF_INSTALLED_BY_APPTEC, false);
			// The preference is written only when it changes.
			if (wanted != requested) {
				ApptecPreferences.savePreferenceAsBooleanString(PREF_REQUESTED, wanted);
			}
			if (wanted) {
				Log.v(TAG, "Ikarus is required and not installed yet");
			}
		} else if (requested) {
			Log.v(TAG, "Ikarus was installed on request of the profile");
			ApptecPreferences.savePreferenceAsBooleanString(PREF_INSTALLED_BY_APPTEC, true);
			ApptecPreferences.savePreferenceAsBooleanString(PREF_REQUESTED, false);
		}
	}

	/** True if Ikarus is installed and got there on request of this MDM. */
	public static boolean wasIkarusInstalledByAppTecMDM() {
		Context c = ApptecClientService.instance;
		// Once Ikarus is uninstalled, this is false whatever the stored flags say.
		if (c == null || !isIkarusInstalled(c)) {
			return false;
		}
		// A pending request counts too, covering an install that checkIkarus has not recorded yet.
		return ApptecPreferences.getPreferenceAsBoolean(PREF_INSTALLED_BY_APPTEC, false)
				|| ApptecPreferences.getPreferenceAsBoolean(PREF_REQUESTED, false);
	}

	private static boolean isIkarusInstalled(Context c) {
		try {
			// Any exception, such as package not found, counts as not installed.
			c.getPackageManager().getPackageInfo(IKARUS_PACKAGE, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
