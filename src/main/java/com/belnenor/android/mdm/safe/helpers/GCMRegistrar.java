package com.belnenor.android.mdm.safe.helpers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.receivers.ApptecGCMReceiver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registrar for the legacy c2dm/GCM push service. ApptecClientService plays the part of the
 * intent service: ApptecGCMReceiver forwards REGISTRATION, RECEIVE and RETRY intents to it, and
 * it calls back here to keep the state.
 *
 * State is kept in ApptecPreferences (loaded by ApptecClientService.onCreate):
 * "gcmRegistrationId" (the id, "" when not registered) and "gcmBackoff" (retry back-off in ms).
 */
public class GCMRegistrar {

	private static final String TAG = "BelneNor: GCMRegistrar";

	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String INTENT_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String INTENT_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String INTENT_RETRY = "com.google.android.gcm.intent.RETRY";
	private static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";

	private static final String PREF_REGISTRATION_ID = "gcmRegistrationId";
	private static final String PREF_BACKOFF = "gcmBackoff";
	private static final int DEFAULT_BACKOFF_MS = 3000;

	/** Last known registration id, null when not registered. */
	public static String registrationId = null;

	/** Set to false by the service when checkDevice/checkManifest failed. */
	public static boolean GCMAvailable = true;

	/**
	 * ApptecGCMReceiver is used unless setRetryReceiverClassName picks another class.
	 */
	private static String retryReceiverClassName = ApptecGCMReceiver.class.getName();
	private static BroadcastReceiver retryReceiver = null;

	/**
	 * Throws UnsupportedOperationException when the device can't do push: the Google Services
	 * Framework package is not installed. On success the stored registration id is loaded into
	 * registrationId, so it survives a restart of the process.
	 */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The checked exception is turned into the unchecked one named in the method comment.
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
		// Loads the stored id into registrationId as a side effect.
		getRegistrationId();
	}

	/**
	 * Throws IllegalStateException when the manifest lacks the permission
	 * &lt;package&gt;.permission.C2D_MESSAGE or a receiver (protected by c2dm.permission.SEND) for
	 * the REGISTRATION and RECEIVE actions with the package as category.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";
		try {
			pm.getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}

		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}
		Set<String> allowedReceivers = new HashSet<String>();
		if (pi.receivers != null) {
			for (ActivityInfo receiver : pi.receivers) {
				// A receiver without this permission is not counted, even when its filter matches.
				if (PERMISSION_SEND.equals(receiver.permission)) {
					allowedReceivers.add(receiver.name);
				}
			}
		}
		if (allowedReceivers.isEmpty()) {
			throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_SEND);
		}
		checkReceiver(pm, packageName, allowedReceivers, INTENT_REGISTRATION);
		checkReceiver(pm, packageName, allowedReceivers, INTENT_RECEIVE);
	}

	private static void checkReceiver(PackageManager pm, String packageName, Set<String> allowedReceivers, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(packageName);
		// The push service addresses broadcasts with the package name as category, so the lookup
		// uses it too.
		intent.addCategory(packageName);
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
		if (receivers != null) {
			for (ResolveInfo ri : receivers) {
				// Only a receiver in the permission-protected set satisfies the check.
				if (ri.activityInfo != null && allowedReceivers.contains(ri.activityInfo.name)) {
					return;
				}
			}
		}
		throw new IllegalStateException("No receiver for action " + action + " with category " + packageName);
	}

	/** Class of the receiver that setRetryBroadcastReceiver registers for RETRY intents. */
	public static synchronized void setRetryReceiverClassName(String className) {
		Log.v(TAG, "retry receiver class: " + className);
		retryReceiverClassName = className;
	}

	/**
	 * Registers (once per process) a receiver for the RETRY broadcast that the service schedules
	 * with the AlarmManager, so the retry reaches the service again.
	 */
	public static synchronized void setRetryBroadcastReceiver(Context context) {
		// Later calls return here, even after setRetryReceiverClassName names another class.
		if (retryReceiver != null) {
			return;
		}
		try {
			// Needs a public no-argument constructor; on any failure the default receiver is used.
			retryReceiver = (BroadcastReceiver) Class.forName(retryReceiverClassName).newInstance();
		} catch (Exception e) {
			Log.e(TAG, "can't create retry receiver " + retryReceiverClassName + ", using default");
			retryReceiver = new ApptecGCMReceiver();
		}
		String packageName = context.getPackageName();
		IntentFilter filter = new IntentFilter(INTENT_RETRY);
		filter.addCategory(packageName);
		// Only senders holding this permission can deliver RETRY.
		String permission = packageName + ".permission.C2D_MESSAGE";
		// The application context is used, so the registration does not end with a shorter-lived
		// context.
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}
		if (Build.VERSION.SDK_INT >= 33) {
			// On API 33 and later the flag limits RETRY to broadcasts from this app and the
			// system.
			appContext.registerReceiver(retryReceiver, filter, permission, null, Context.RECEIVER_NOT_EXPORTED);
		} else {
			appContext.registerReceiver(retryReceiver, filter, permission, null);
		}
	}

	/** True when a registration id is stored. */
	public static boolean isRegistered() {
		return getRegistrationId().length() > 0;
	}

	/**
	 * Asks the Google Services Framework for a registration id; the answer comes as a
	 * REGISTRATION broadcast.
	 */
	public static void internalRegister(Context context, String... senderIds) {
		StringBuilder senders = new StringBuilder();
		if (senderIds != null) {
			// Null and empty ids are skipped: {"123", null, "", "456"} gives "123,456".
			for (String id : senderIds) {
				if (id == null || id.length() == 0) {
					continue;
				}
				if (senders.length() > 0) {
					senders.append(',');
				}
				senders.append(id);
			}
		}
		if (senders.length() == 0) {
			// Throws before anything is sent when no usable id remains.
			throw new IllegalArgumentException("No sender ids");
		}
		Log.v(TAG, "registering sender(s) " + senders);
		Intent intent = new Intent(INTENT_REGISTER);
		// The explicit package is needed because startService rejects implicit intents from API
		// 21.
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", getAppPendingIntent(context));
		intent.putExtra("sender", senders.toString());
		startGsfService(context, intent);
	}

	/** Asks the Google Services Framework to drop the registration of this app. */
	public static void internalUnregister(Context context) {
		Log.v(TAG, "unregistering app " + context.getPackageName());
		Intent intent = new Intent(INTENT_UNREGISTER);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", getAppPendingIntent(context));
		startGsfService(context, intent);
	}

	private static void startGsfService(Context context, Intent intent) {
		try {
			// startService returns null when no service matches the intent.
			if (context.startService(intent) == null) {
				Log.e(TAG, "push service not found for " + intent.getAction());
			}
		} catch (Exception e) {
			// e.g. SecurityException or a background start that the system refuses
			Log.e(TAG, "can't start push service for " + intent.getAction() + ": " + e.getMessage());
		}
	}

	/** Identifies this app to the Google Services Framework. */
	private static PendingIntent getAppPendingIntent(Context context) {
		int flags = 0;
		if (Build.VERSION.SDK_INT >= 23) {
			flags = PendingIntent.FLAG_IMMUTABLE;
		}
		// Request code 0 and an empty Intent give the same PendingIntent on every call.
		return PendingIntent.getBroadcast(context, 0, new Intent(), flags);
	}

	/**
	 * Starts a registration with a fresh back-off. Skipped when the service found push
	 * unavailable.
	 */
	public static void register(Context context, String... senderIds) {
		if (!GCMAvailable) {
			Log.e(TAG, "push is not available on this device, not registering");
			return;
		}
		// Reset first, so a new registration does not inherit a long back-off from earlier
		// retries.
		resetBackoff();
		internalRegister(context, senderIds);
	}

	public static void resetBackoff() {
		setBackoff(DEFAULT_BACKOFF_MS);
	}

	/** Current back-off in milliseconds, never less than 1. */
	public static int getBackoff() {
		int backoff = ApptecPreferences.getPreferenceAsInt(PREF_BACKOFF, DEFAULT_BACKOFF_MS);
		// A stored 0 or negative value reads back as 3000.
		if (backoff <= 0) {
			backoff = DEFAULT_BACKOFF_MS;
		}
		return backoff;
	}

	public static void setBackoff(int backoff) {
		// Stored without bounds checks; getBackoff corrects values of 0 or less.
		ApptecPreferences.savePreference(PREF_BACKOFF, String.valueOf(backoff));
	}

	/** Stores the id (null counts as "") and updates the static registrationId. */
	public static void setRegistrationId(String regId) {
		if (regId == null) {
			regId = "";
		}
		ApptecPreferences.savePreference(PREF_REGISTRATION_ID, regId);
		// "" is stored but kept in memory as null, so a null registrationId means not registered.
		registrationId = (regId.length() > 0) ? regId : null;
	}

	public static void clearRegistrationId() {
		setRegistrationId("");
	}

	/** Stored id ("" when none); also refreshes the static registrationId. */
	private static String getRegistrationId() {
		String regId = ApptecPreferences.getPreference(PREF_REGISTRATION_ID, "");
		registrationId = (regId.length() > 0) ? regId : null;
		return regId;
	}
}
