package com.belnenor.android.mdm.safe.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import com.belnenor.android.mdm.safe.receivers.ApptecDeviceAdmin;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

import java.io.File;

/**
 * Static facts about the device: Samsung SAFE / KNOX versions, device admin, network, accounts,
 * storage, display and CPU. A null Context always falls back to ApptecClientService.instance.
 */
@SuppressWarnings("deprecation")
public class ApptecDeviceInfo {

	/**
	 * Last versions found (version x 1000, 0 = none, -1 = never checked). Only a found version
	 * (>0) is answered from the cache, so a device without SAFE / KNOX is checked again each time.
	 */
	private static volatile int safeVersionCache = -1;
	private static volatile int knoxVersionCache = -1;

	/**
	 * If any one of these paths exists, isDeviceRooted returns true.
	 */
	private static final String[] SU_PATHS = new String[] {
		"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
		"/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
		"/su/bin/su", "/system/app/Superuser.apk"
	};

	private static Context getContext(Context c) {
		if (c != null)
			return c;
		return ApptecClientService.instance;
	}

	/*
	 * Samsung SAFE / KNOX
	 */

	/**
	 * @return the SAFE (MDM) version x 1000 (1000 = SAFE 1, 2100 = SAFE 2.1, ...), 0 if there is
	 *         no SAFE on this device. The value found earlier is reused.
	 */
	public static int isSamsungSafeInstalled(Context c) {
		return isSamsungSafeInstalled(c, true);
	}

	/**
	 * @param useCache false forces a fresh query of the SDK
	 */
	public static int isSamsungSafeInstalled(Context c, boolean useCache) {
		// Only a positive value is answered from the cache. 0 (none) and -1 (never checked) always
		// lead to a fresh query.
		if (useCache && safeVersionCache > 0)
			return safeVersionCache;

		Context ctx = getContext(c);
		if (ctx == null) {
			Log.e("BelneNor: ApptecDeviceInfo", "no context to check for SAFE");
			return 0;
		}

		int version = 0;
		try {
			// Without SAFE, the service is null or of another type, and version stays 0.
			Object service = ctx.getSystemService("enterprise_policy");
			if (service instanceof EnterpriseDeviceManager) {
				version = ((EnterpriseDeviceManager) service).getEnterpriseSdkVer();
			}
		} catch (Exception e) {
			Log.d("BelneNor: ApptecDeviceInfo", "SAFE not available: " + e);
		} catch (LinkageError e) {
			// the SDK classes are part of the Samsung firmware and missing on other devices
			Log.d("BelneNor: ApptecDeviceInfo", "SAFE SDK not present");
		}
		// A negative SDK answer is stored as 0, so it is never served from the cache.
		if (version < 0)
			version = 0;
		safeVersionCache = version;
		return version;
	}

	/**
	 * @return the KNOX version x 1000 (2000 = KNOX 2.0, ...), 0 if KNOX is not available (also
	 *         when the SAFE service "enterprise_policy" is missing).
	 */
	public static int isSamsungKnoxInstalled(Context c) {
		return isSamsungKnoxInstalled(c, true);
	}

	/**
	 * @param useCache false forces a fresh query of the SDK
	 */
	public static int isSamsungKnoxInstalled(Context c, boolean useCache) {
		if (useCache && knoxVersionCache > 0)
			return knoxVersionCache;

		Context ctx = getContext(c);
		if (ctx == null) {
			Log.e("BelneNor: ApptecDeviceInfo", "no context to check for KNOX");
			return 0;
		}

		int version = 0;
		try {
			// KNOX is part of the Samsung enterprise firmware, no "enterprise_policy" means no KNOX
			if (ctx.getSystemService("enterprise_policy") instanceof EnterpriseDeviceManager) {
				EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
				if (ekm != null) {
					version = ekm.getVersion();
				}
			}
		} catch (Exception e) {
			Log.d("BelneNor: ApptecDeviceInfo", "KNOX not available: " + e);
		} catch (LinkageError e) {
			Log.d("BelneNor: ApptecDeviceInfo", "KNOX SDK not present");
		}
		if (version < 0)
			version = 0;
		// As with SAFE, 0 is stored but never served from the cache.
		knoxVersionCache = version;
		return version;
	}

	/*
	 * device admin and password
	 */

	public static boolean isDeviceAdminEnabled(Context c) {
		Context ctx = getContext(c);
		if (ctx == null)
			return false;
		try {
			DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
			if (dpm == null)
				return false;
			// Any exception gives false.
			return dpm.isAdminActive(ApptecDeviceAdmin.getDeviceAdminComponentName());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Does the current device password meet the password rules set through the device admin?
	 * Always false while the device admin is not active.
	 */
	public static boolean isUserPasswordSufficient() {
		Context ctx = getContext(null);
		// Returns false before asking, because DevicePolicyManager only answers
		// isActivePasswordSufficient for an active admin.
		if (ctx == null || !isDeviceAdminEnabled(ctx))
			return false;
		try {
			DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
			return dpm != null && dpm.isActivePasswordSufficient();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/*
	 * network
	 */

	public static boolean isInternetConnectionAvailable() {
		return isInternetConnectionAvailable(null);
	}

	public static boolean isInternetConnectionAvailable(Context c) {
		NetworkInfo ni = getActiveNetworkInfo(getContext(c));
		// This only reports a connected active network, not whether a server can be reached.
		return ni != null && ni.isConnected();
	}

	public static boolean isWifiConnectionAvailable() {
		NetworkInfo ni = getActiveNetworkInfo(getContext(null));
		// Wi-Fi must be the active network.
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo(Context ctx) {
		if (ctx == null)
			return null;
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null)
				return null;
			return cm.getActiveNetworkInfo();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return true if the device has NFC hardware
	 */
	public static boolean isNFCAvailable(Context c) {
		Context ctx = getContext(c);
		if (ctx == null)
			return false;
		try {
			// A null adapter means no NFC hardware. Whether NFC is switched on is not checked.
			return NfcAdapter.getDefaultAdapter(ctx) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * accounts and settings
	 */

	public static boolean isGoogleAccountAvailable(Context c) {
		Context ctx = getContext(c);
		if (ctx == null)
			return false;
		try {
			Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
			return accounts != null && accounts.length > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads the "unknown sources" setting. From API 26 the permission to install is per app, so
	 * that permission of this app counts too.
	 */
	public static boolean isUnknownSourcesAllowed() {
		Context ctx = getContext(null);
		if (ctx == null)
			return false;
		boolean allowed = false;
		try {
			// A missing setting reads as 0, that is, not allowed.
			allowed = Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is asked only when the global setting is off, and only from API 26.
		if (!allowed && Build.VERSION.SDK_INT >= 26) {
			try {
				allowed = ctx.getPackageManager().canRequestPackageInstalls();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return allowed;
	}

	/*
	 * hardware
	 */

	/**
	 * @return the free bytes of the internal storage the app downloads to (its files dir)
	 */
	public static long getFreeBytesOnInternalStorage() {
		Context ctx = getContext(null);
		File dir = null;
		if (ctx != null)
			dir = ctx.getFilesDir();
		// Without a context, or if getFilesDir gives null, the data partition is measured instead.
		if (dir == null)
			dir = android.os.Environment.getDataDirectory();
		try {
			StatFs stat = new StatFs(dir.getPath());
			// The long getters exist from API 18. Below that, both ints are widened before
			// multiplying. For example 1,000,000 blocks x 4096 bytes = 4,096,000,000, which is
			// above Integer.MAX_VALUE.
			if (Build.VERSION.SDK_INT >= 18)
				return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
			return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static int getDisplayDPI(Context c) {
		Context ctx = getContext(c);
		if (ctx == null)
			return 0;
		return ctx.getResources().getDisplayMetrics().densityDpi;
	}

	public static boolean isCpuArmeabiV7A() {
		return "armeabi-v7a".equals(getPrimaryAbi());
	}

	public static boolean isCpuArmeabiV8A() {
		return "arm64-v8a".equals(getPrimaryAbi());
	}

	private static String getPrimaryAbi() {
		// SUPPORTED_ABIS exists from API 21, and its first entry is the preferred ABI. Older
		// versions fall back to CPU_ABI.
		if (Build.VERSION.SDK_INT >= 21 && Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0)
			return Build.SUPPORTED_ABIS[0];
		return Build.CPU_ABI;
	}

	/**
	 * @return true if a su binary is found in the usual places or the build is signed with test keys
	 */
	public static boolean isDeviceRooted() {
		String tags = Build.TAGS;
		// A test-keys build returns true before any path is checked.
		if (tags != null && tags.contains("test-keys"))
			return true;
		for (String path : SU_PATHS) {
			try {
				if (new File(path).exists())
					return true;
			} catch (Exception e) {
				// not readable, go on
			}
		}
		return false;
	}
}
