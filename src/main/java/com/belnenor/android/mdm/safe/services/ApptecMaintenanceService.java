/*
 * Runs as a sticky background service that enforces device-management policy while the screen is
 * on: it polls the foreground app to block listed apps, guards the device-admin screen, drives
 * kiosk mode, and holds auto-sync and Bluetooth at configured states. onStartCommand hands each
 * intent action to a new worker thread. The "screenon" and "screenoff" actions start and stop a
 * set of main-thread Handler loops, and each loop reschedules itself only while screenOn is true.
 * initBlockedApps, initSettings and initKioskMode copy profile settings into fields. A one-permit
 * semaphore is shared by those loaders, the blocking loop and the kiosk enable and disable paths,
 * so they never run their guarded sections at the same time. On screen-on, at most one prompt is
 * brought forward, chosen in order: a compliance popup, then an app install, an app uninstall, and
 * finally a credential request.
 */
package com.belnenor.android.mdm.safe.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.helpers.ApptecAdminFunctions;
import com.belnenor.android.mdm.safe.helpers.ApptecCredentialRequest;
import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.helpers.ApptecNotifications;
import com.belnenor.android.mdm.safe.helpers.SafeFunctions;
import com.belnenor.android.mdm.safe.lib.AppInstallObject;
import com.belnenor.android.mdm.safe.lib.PolicyRules.UsageDataAccess;
import com.belnenor.android.mdm.safe.lib.PolicyStatus;
import com.belnenor.android.mdm.safe.lib.RunningAppInfo;
import com.belnenor.android.mdm.safe.model.ApptecAppManagement;
import com.belnenor.android.mdm.safe.model.ApptecDownload;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.model.ApptecProfile;
import com.belnenor.android.mdm.safe.receivers.ApptecBroadcastReceiver;
import com.belnenor.android.mdm.safe.ui.ApptecActionActivity;
import com.belnenor.android.mdm.safe.ui.ApptecCredentialActivity;
import com.belnenor.android.mdm.safe.ui.ApptecKioskModeActivity;
import com.belnenor.android.mdm.safe.ui.ApptecMainActivity;
import com.belnenor.android.mdm.safe.ui.ApptecSetNewPasswordActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance is expected at a time: onCreate publishes itself through the static field so
 * other components can reach the running service.
 */
public class ApptecMaintenanceService extends Service {
	public static ApptecMaintenanceService instance = null;
	/**
	 * Epoch-millisecond deadline read by the blocking loop; until it passes, a blocked
	 * com.android.vending or com.google.android.finsky only gets countdown toasts instead of the
	 * block screen.
	 */
	public static long dontBlockPlayStoreUntil = 0;
	/**
	 * Epoch-millisecond grace deadline for the settings app, used both by the blocked-app check
	 * and by the extended uninstall protection branch on API 21 and above.
	 */
	public static long dontBlockSettingsUntil = 0;

	/**
	 * Keyed by package name, with the same name as value, so the loop can test the foreground
	 * package with containsKey; it stays null until initBlockedApps first runs, and the loop idles
	 * until then.
	 */
	private HashMap<String, String> blockedApps;

	/**
	 * Holds "blacklist", "whitelist" or the default "none"; it picks the action of the block
	 * intent, and with any other value blocked apps only get the Play Store or settings handling.
	 */
	private String blockingMode = "";

	/**
	 * Every activity is started from a Service context, which has no task of its own, so NEW_TASK
	 * is required on each launch intent.
	 */
	private int intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK;

	/**
	 * Each restriction pair works as a tri-state: the check flag says whether to enforce at all,
	 * and the value flag says whether the feature must be on or off.
	 */
	private boolean checkRestrictionBluetooth = false;
	private boolean checkRestrictionAutoSync = false;
	private boolean checkRestrictionBluetoothValue = false;
	private boolean checkRestrictionAutoSyncValue = false;

	private Handler handler;
	/**
	 * One permit, shared by initBlockedApps, the blocking loop, the scheduled kiosk check and the
	 * kiosk loaders, so kiosk and block fields are not changed halfway through a tick.
	 */
	private Semaphore sem = new Semaphore(1);

	private Runnable popupRunnable;
	private Runnable checkForCompliance;

	private BroadcastReceiver mReceiver;
	private Context context;
	private ActivityManager manager;

	private boolean blockCamera = false;
	private Camera cam;

	/**
	 * True while the phone is ringing or off-hook; screen-on prompts and compliance popups are
	 * held back while it is set.
	 */
	private boolean callActive = false;
	private boolean screenOn;

	/**
	 * Interval in minutes; for example 2 gives a delay of 2 * 60000 = 120000 ms between popup
	 * checks.
	 */
	private int popupIntervalInMinutes = 2;
	private int checkForComplianceIntervalInMinutes = 1;
	/**
	 * Normal poll period of the blocking loop, in milliseconds;
	 * getIntervalForBlockedAppCheckRoutine can shorten it.
	 */
	private int intervalBlockApps = 500;
	/**
	 * Set only when onCreate finds the client service running and registered; while it is false,
	 * onStartCommand ignores every intent.
	 */
	private boolean registered = false;
	private boolean showAnnoyingPopups = true;

	private boolean playstoreBlocked = false;
	private boolean settingsBlocked = false;
	private boolean blockDeviceAdminAddScreen = false;
	private boolean extendedUninstallProtection = false;
	private boolean isSettingsAppActive = false;
	private boolean uninstallBlockedApps = false;

	/**
	 * Last countdown step toasted for each label ("PlayStore" or "Settings"), so each 5-second
	 * step is shown once per grace window.
	 */
	private HashMap<String, Integer> lastAppCountdown = new HashMap<String, Integer>(2);
	/**
	 * Epoch milliseconds of the last credential prompt; 0 makes the next screen-on eligible
	 * straight away.
	 */
	private long lastCredentialRequest = 0;
	/**
	 * Minutes between credential prompts; 15 means at least 900 seconds must pass.
	 */
	private int credentialCooldown = 15;

	private boolean kioskModeActive = false;
	private boolean kioskModeSettingsValid = false;
	private final String kioskModeActivity = "com.belnenor.android.mdm.safe.ui.ApptecKioskModeActivity";
	private ArrayList<String> kioskModePackages = new ArrayList<String>();
	private ArrayList<String> whitelistedPackagesInKioskMode = new ArrayList<String>();
	/**
	 * Epoch-millisecond stamps of the last enable and disable; 0 means none since the last
	 * initKioskMode. Comparing them decides whether the scheduled start may run again.
	 */
	private long kioskModeEnabledTime = 0;
	private long kioskModeDisabledTime = 0;
	private String kioskModeUnlockCode = "1234";
	private boolean kioskModeExitPasswordAllowed = true;
	private boolean kioskModeScheduledMode = false;
	private int kioskModeTimerStartHour = 0;
	private int kioskModeTimerStartMinute = 0;
	/**
	 * Schedule length in minutes, clamped to 1..1440, or -1 when the setting is missing or
	 * invalid.
	 */
	private int kioskModeTimerDuration = 0;
	/**
	 * 0 until the first enable since the last manual unlock; it makes the "Kiosk Mode enabled"
	 * toast appear only once.
	 */
	private int kioskModeEnabledMessage = 0;
	private boolean kioskAppSelectorEnabled = false;
	private boolean kioskModeSingleWebApp = false;
	private boolean kioskModeAutoStart = false;
	private String kioskModeUrl = "http://www.vendor.example";

	/**
	 * Held only on API 17 and below while kiosk mode is active, to keep the screen on; both
	 * disable paths release it.
	 */
	private PowerManager.WakeLock kioskWakeLock = null;

	/**
	 * Remembers the last kiosk log line so the 500 ms loop does not write the same message again
	 * and again.
	 */
	private String lastKioskLogMsg = "";

	/**
	 * Setup runs only when the client service is already up and reports registered. Otherwise the
	 * service either asks for the client service and returns, or just returns; handler, receivers
	 * and loops are never created, and registered stays false.
	 */
	@Override
	@SuppressLint({ "InlinedApi", "NewApi" })
	public void onCreate() {
		super.onCreate();
		context = this;
		instance = this;
		ApptecClientService acs = ApptecClientService.instance;
		ApptecPreferences.loadPreferences(getApplicationContext());

		if (acs == null) {
			Intent service = new Intent(context, ApptecClientService.class);
			startService(service);
			Log.d("MdmAgent: ApptecMaintenanceService", "Instance is null");
		} else {
			// Returning here leaves registered false, so later start commands do nothing for the
			// life of this instance.
			if (!ApptecClientService.isRegistered()) {
				Log.d("MdmAgent: ApptecMaintenanceService", "not registered");
				return;
			}

			registered = true;

			manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

			// initKioskMode runs before the Handler exists; this works because it never posts to
			// the handler, and startKiosk relies only on instance, which is already set.
			initKioskMode();
			initIntentFilters();
			initSettings();

			// Created on the thread running onCreate, so every loop below runs on that thread's
			// looper, not on RunTask threads.
			handler = new Handler();
			ApptecProfile.clearAppPolicyCache();

			// Both periodic runnables stop rescheduling once the screen is off; screenon posts
			// them again later.
			popupRunnable = new Runnable() {
				public void run() {
					checkPopup();
					if (screenOn) {
						handler.postDelayed(this, popupIntervalInMinutes * 60000);
					}
				}
			};

			checkForCompliance = new Runnable() {
				public void run() {
					ApptecProfile.isClientCompliant();
					if (screenOn) {
						handler.postDelayed(this, checkForComplianceIntervalInMinutes * 60000);
					}
				}
			};

			initBlockedApps();

			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			// Ringing and off-hook both count as an active call; only idle clears the flag.
			tm.listen(new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						callActive = false;
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						callActive = true;
						break;
					case TelephonyManager.CALL_STATE_RINGING:
						callActive = true;
						break;
					}
				}
			}, PhoneStateListener.LISTEN_CALL_STATE);

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			boolean isScreenOn;

			// isScreenOn is used below API 20 and isInteractive from API 20 on, to find out
			// whether the screen is already on at creation.
			if (Build.VERSION.SDK_INT < 20) {
				isScreenOn = pm.isScreenOn();
			} else {
				isScreenOn = pm.isInteractive();
			}

			if (isScreenOn) {
				// screenon returns early when screenOn is true, so the flag is forced false first
				// to make sure the loops get scheduled.
				screenOn = false;
				screenon();
			}
		}
	}

	/**
	 * Always listens for screen on and off. Extra actions are added only when the helper version
	 * values reach 4000 or 2000, and ApptecBroadcastReceiver handles all of them.
	 */
	private void initIntentFilters() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);

		filter.addAction(Intent.ACTION_SCREEN_OFF);
		if (ApptecDeviceInfo.isSamsungSafeInstalled(getApplicationContext()) >= 4000) {
			filter.addAction("edm.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT");
			filter.addAction("edm.intent.action.EMAIL_ACCOUNT_ADD_RESULT");
			filter.addAction("edm.intent.action.license.status");
		}
		if (ApptecDeviceInfo.isSamsungKnoxInstalled(this.getApplicationContext()) >= 2000) {
			filter.addAction("edm.intent.action.knox_license.status");
		}
		mReceiver = new ApptecBroadcastReceiver();
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Each intent is handled on its own RunTask thread so onStartCommand returns at once;
	 * START_STICKY asks the system to restart the service if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (registered && intent != null) {
			String action = intent.getAction();
			RunTask rt = new RunTask(action);
			rt.start();
		}
		return START_STICKY;
	}

	/**
	 * Worker for one start command. The action string picks one of four paths, and a null action
	 * only makes sure the client service is running.
	 */
	private class RunTask extends Thread {
		String action = null;

		public RunTask(String action) {
			this.action = action;
		}

		@Override
		public void run() {
			if (ApptecClientService.instance == null) {
				Intent service = new Intent(context, ApptecClientService.class);
				startService(service);
			}

			if (action != null) {
				// Gives this worker thread a Looper so calls that need one on the calling thread
				// do not fail; the check avoids preparing twice, which throws.
				if (Looper.myLooper() == null) {
					Looper.prepare();
				}

				if (action.equals("screenon")) {
					// Below API 14 the camera is blocked by holding it open; the flag set here is
					// what BlockCamera reads during screenon.
					if (Build.VERSION.SDK_INT < 14) {
						boolean disableCamera = ApptecPreferences.loadProfileSettingAsBoolean("security-disableCamera", false);
						if (disableCamera) {
							blockCamera = true;
						}
					}

					// Block lists are reloaded before screenon so the new polling cycle uses the
					// current profile.
					initBlockedApps();
					screenon();
				} else if (action.equals("screenoff")) {
					screenoff();
				} else if (action.equalsIgnoreCase("com.belnenor.android.mdm.safe.INIT")) {
					Log.v("MdmAgent: ApptecMaintenanceService", "INIT");
					initBlockedApps();
					initSettings();
					initKioskMode();
					// INIT reloads every setting and restarts the 5-second loop, because it may
					// have stopped when no restriction was active and the new profile may need it.
					handler.removeCallbacks(every5Seconds);
					handler.postDelayed(every5Seconds, 5000);
				} else {
					// Any other non-null action only refreshes the install and uninstall
					// notifications.
					Log.d("MdmAgent: info", "mt");
					ApptecNotifications.updateInstallAppNotification(false);
					ApptecNotifications.updateUninstallAppNotification();
				}
			}
		}
	}

	/**
	 * Reads the popup mode and the two restrictions. A setting of "false" forces the feature off,
	 * "true" forces it on, and a missing or other value leaves it alone.
	 */
	private void initSettings() {
		// Clearing the stamp lets the next screen-on show a pending credential prompt without
		// waiting out the cooldown.
		lastCredentialRequest = 0;

		// Settings popup mode
		showAnnoyingPopups = ApptecPreferences.loadProfileSettingAsBoolean("security-annoyingpopup", true);

		// AutoSync
		checkRestrictionAutoSync = false;
		checkRestrictionAutoSyncValue = false;
		String autoSyncAllowedSetting = ApptecPreferences.loadProfileSetting("security-enableAutoSync", null);

		if (autoSyncAllowedSetting != null) {
			if (autoSyncAllowedSetting.equals("false")) {
				checkRestrictionAutoSync = true;
				checkRestrictionAutoSyncValue = false;
			} else if (autoSyncAllowedSetting.equals("true")) {
				checkRestrictionAutoSync = true;
				checkRestrictionAutoSyncValue = true;
			}
		}

		// Bluetooth
		checkRestrictionBluetooth = false;
		checkRestrictionBluetoothValue = false;

		// Bluetooth is checked only on a device with an adapter, so every5Seconds never has to
		// enforce an absent radio.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			String bluetoothAllowedSetting = ApptecPreferences.loadProfileSetting("security-enableBluetooth", null);

			if (bluetoothAllowedSetting != null) {
				if (bluetoothAllowedSetting.equals("false")) {
					checkRestrictionBluetooth = true;
					checkRestrictionBluetoothValue = false;
				} else if (bluetoothAllowedSetting.equals("true")) {
					checkRestrictionBluetooth = true;
					checkRestrictionBluetoothValue = true;
				}
			}
		}
	}

	/**
	 * Rebuilds the block set and protection flags from the profile. tryAcquire rather than acquire
	 * means a call made while another holder has the permit is skipped with a log, not queued.
	 */
	public void initBlockedApps() {
		if (sem.tryAcquire()) {
			uninstallBlockedApps = ApptecPreferences.loadProfileSettingAsBoolean("appmanagement-uninstallBlockedApps", false);

			blockingMode = ApptecPreferences.loadProfileSetting("appmanagement-blockingmode", "none");
			List<String> blackWhitelistedApps = null;

			Log.e("MdmAgent: dbg-blockingmode", blockingMode);

			if (blockingMode.equals("blacklist")) {
				blackWhitelistedApps = ApptecAppManagement.getBlacklistedApps();
			} else if (blockingMode.equals("whitelist")) {
				boolean sysAppBlocking = ApptecPreferences.loadProfileSettingAsBoolean("appmanagement-sysAppBlocking", false);

				// In whitelist mode the list already holds the apps that are not whitelisted, so
				// blockedApps always means "block these" whatever the mode.
				blackWhitelistedApps = ApptecAppManagement.getNotWhitelistedApps(true, sysAppBlocking);
			}

			if (blackWhitelistedApps == null) {
				blackWhitelistedApps = new ArrayList<String>(0);
			}
			// A fresh map is assigned rather than cleared, so a reader never sees it half filled.
			blockedApps = new HashMap<String, String>(blackWhitelistedApps.size());
			for (int i = 0; i < blackWhitelistedApps.size(); i++) {
				blockedApps.put(blackWhitelistedApps.get(i), blackWhitelistedApps.get(i));
			}

			// These two flags switch on the grace-period and countdown handling for the store and
			// settings apps in the blocking loop.
			playstoreBlocked = blockedApps.containsKey("com.android.vending");

			settingsBlocked = blockedApps.containsKey("com.android.settings")
					|| blockedApps.containsKey("com.google.android.settings");

			boolean uninstallProtectionEnabled = ApptecPreferences.loadProfileSettingAsBoolean("security-uninstallProtectionEnabled", false);
			if (uninstallProtectionEnabled) {
				Log.v("ApptecMaintenanceService:initBlockedApps", "uninstall protection is enabled");

				int safeVersion = ApptecDeviceInfo.isSamsungSafeInstalled(context);
				// The add-device-admin screen is guarded here only when protection is on, the
				// version value is below 2000 and the API level is below 21; every other case
				// leaves it unguarded.
				if (safeVersion < 2000) {
					if (Build.VERSION.SDK_INT < 21) {
						blockDeviceAdminAddScreen = true;
					} else {
						Log.e("ApptecMaintenanceService:initBlockedApps", "can't enable uninstall protection for devices without safe and android 5.x and above");
						blockDeviceAdminAddScreen = false;
					}
				} else {
					Log.v("ApptecMaintenanceService:initBlockedApps", "samsung safe is available, uninstall protection not needed here");
					blockDeviceAdminAddScreen = false;
				}
			} else {
				blockDeviceAdminAddScreen = false;
			}

			extendedUninstallProtection = ApptecPreferences.loadProfileSettingAsBoolean("security-uninstallExtendedProtection", false);

			sem.release();
		} else {
			Log.e("MdmAgent: ApptecMaintenanceService", "init already in progress");
		}
	}

	/**
	 * Core polling loop on the handler thread, run every 500 ms (10 ms in one case) while the
	 * screen is on. Each tick takes the foreground package and activity and handles exactly one of
	 * three cases in order: extended uninstall protection, the guarded device-admin screen, or
	 * kiosk mode followed by the blocked-app check.
	 */
	private Runnable blockApps = new Runnable() {
		public void run() {
			if (blockedApps == null) {
				if (screenOn) {
					handler.postDelayed(this, getIntervalForBlockedAppCheckRoutine());
				}
				return;
			}

			// If initBlockedApps or a kiosk path holds the permit, this tick is skipped and
			// retried after the normal interval.
			if (sem.tryAcquire()) {
				boolean semReleased = false;
				try {
					RunningAppInfo rai = new RunningAppInfo(context);

					if (rai.packageName != null) {
						String packagename = rai.packageName;
						String topActivityClass = rai.topAcitvityClassName;
						boolean containsPackage = blockedApps.containsKey(packagename);

						// Recorded every tick so getIntervalForBlockedAppCheckRoutine can speed up
						// polling while settings is in front.
						if (packagename.equals("com.android.settings")
								|| packagename.equals("com.google.android.settings")) {
							isSettingsAppActive = true;
						} else {
							isSettingsAppActive = false;
						}

						// While extended protection is on and this app is not device admin, any
						// foreground app except the DeviceAdminAdd screens and this package gets
						// the "deviceAdmin" screen; that leaves the user only the path to enable
						// admin.
						if (extendedUninstallProtection
								&& !ApptecDeviceInfo.isDeviceAdminEnabled(null)) {
							if (Build.VERSION.SDK_INT < 21) {
								if (!topActivityClass.equals("com.android.settings.DeviceAdminAdd")
										&& !topActivityClass.equals("com.google.android.settings.DeviceAdminAdd")
										&& !packagename.equals(context.getPackageName())) {
									Intent block = new Intent(context, ApptecActionActivity.class);
									block.setAction("deviceAdmin");
									block.setFlags(intentFlags);
									startActivity(block);
								}
							} else {
								// From API 21 on, the settings app stays usable until
								// dontBlockSettingsUntil passes, and each tick logs the
								// milliseconds left.
								long time = System.currentTimeMillis();
								if (isSettingsAppActive && time < dontBlockSettingsUntil) {
									Log.d("ApptecMaintenanceService:blockApps:run", (dontBlockSettingsUntil - time) + " milliseconds until the settings app will be blocked");
								} else if (!topActivityClass.equals("com.android.settings.DeviceAdminAdd")
										&& !topActivityClass.equals("com.google.android.settings.DeviceAdminAdd")
										&& !packagename.equals(context.getPackageName())) {
									Intent block = new Intent(context, ApptecActionActivity.class);
									block.setAction("deviceAdmin");
									block.setFlags(intentFlags);
									startActivity(block);
								}
							}
						} else if (blockDeviceAdminAddScreen
								&& (topActivityClass.equals("com.android.settings.DeviceAdminAdd") || topActivityClass.equals("com.google.android.settings.DeviceAdminAdd"))) {
							// The add-admin screen is covered only when admin is already on; if it
							// is off, the screen is left alone so admin can be enabled.
							boolean isDeviceAdminEnabled = ApptecDeviceInfo.isDeviceAdminEnabled(null);

							if (isDeviceAdminEnabled) {
								Intent block = new Intent(context, ApptecActionActivity.class);
								block.setAction("blockDeviceAdmin");
								block.setFlags(intentFlags);
								startActivity(block);
							} else {
								Log.d("ApptecMaintenanceService:blockApps:run", "device admin screen is blocked, but device admin isn't enabled");
							}
						} else {

							/** START KIOSK MODE **/
							if (kioskModeSettingsValid) {
								// Kiosk mode switches on when the kiosk activity or the kiosk
								// package reaches the foreground; from API 22 usage data access
								// must also be granted.
								if (topActivityClass.equals(kioskModeActivity)
										|| kioskModePackages.contains(packagename)) {
									boolean enableKiosk = false;
									if (Build.VERSION.SDK_INT >= 22) {
										boolean usageDataAccessOk = UsageDataAccess.isUsageDataAccessEnabled(ApptecClientService.instance);
										if (usageDataAccessOk) {
											enableKiosk = true;
										} else {
											Log.d("ApptecMaintenanceService:blockApps:run", "can't enable Kiosk mode, for devices with API level 22 and higher usage data access must be enabled !");
										}
									} else {
										enableKiosk = true;
									}

									if (enableKiosk) {
										long currentTime = System.currentTimeMillis();

										// The 10000 ms guard stops an immediate re-enable right
										// after a disable; for example, unlocking at t and
										// returning to the kiosk app at t+4 s does not restart it.
										if (!kioskModeActive
												&& (currentTime - kioskModeDisabledTime) > 10000) {
											Log.v("ApptecMaintenanceService:blockApps", "enabling kiosk mode");
											enableKioskMode();
										}
									}
								}

								// While active, any foreground package that is neither the kiosk
								// target nor whitelisted triggers the escape action. Whitelisted
								// packages are only logged, and the status bar is collapsed on
								// every pass.
								if (kioskModeActive) {
									if (!topActivityClass.equals(kioskModeActivity)
											&& !kioskModePackages.contains(packagename)) {
										if (whitelistedPackagesInKioskMode != null
												&& whitelistedPackagesInKioskMode.contains(packagename)) {
											String msg = "package " + packagename + " is not the kiosk package but it's in the kiosk whitelist";

											if (!msg.equals(lastKioskLogMsg)) {
												Log.v("ApptecMaintenanceService:blockApps", msg);
												lastKioskLogMsg = msg;
											}
										} else {
											String msg = "package " + packagename + " is not the kiosk package and not in the kiosk whitelist";

											if (!msg.equals(lastKioskLogMsg)) {
												Log.e("ApptecMaintenanceService:blockApps", msg);
												lastKioskLogMsg = msg;
											}

											kioskModeEscapeAction();

											// The next check comes after 100 ms, not the normal
											// interval, so the user is pulled back quickly; the
											// early return also skips the blocked-app check for
											// this tick.
											if (screenOn) {
												handler.postDelayed(this, 100);
											}

											sem.release();
											return;
										}
									}
									hideNotificationBar();
								}
							}
							/** END KIOSK MODE **/

							if (containsPackage && !isImportantActivityInForeground()) {
								// The block screen is not shown over an important activity, and
								// since isImportantActivityInForeground reports true while kiosk
								// mode is active, blocked-app screens are held back then too.
								boolean valid = false;

								Intent block = new Intent(context, ApptecActionActivity.class);
								block.putExtra("uninstallBlockedApps", uninstallBlockedApps);

								if (blockingMode.equals("whitelist")) {
									block.setAction("popupWhitelistedApp");
									valid = true;
								} else if (blockingMode.equals("blacklist")) {
									block.setAction("popupBlacklistedApp");
									valid = true;
								}

								// Store and settings apps override the mode action. Inside their
								// grace window, valid becomes false and a countdown is shown; once
								// it has passed, the action becomes "blockNoUninstallPrompt".
								if (playstoreBlocked && (packagename.equals("com.android.vending") || packagename.equals("com.google.android.finsky"))) {
									int timeLeft;
									long time = System.currentTimeMillis();

									if (time < dontBlockPlayStoreUntil) {
										valid = false;

										// The cast applies to the millisecond difference before
										// the division; for example, 23500 ms left gives 23
										// seconds.
										timeLeft = (int) (dontBlockPlayStoreUntil - time) / 1000;

										showCountdownTillAppStoreIsBlocked("PlayStore", timeLeft);
									} else {
										valid = true;

										block.setAction("blockNoUninstallPrompt");
										// Resetting the stored step to 0 lets the countdown toasts
										// show again in a later grace window.
										lastAppCountdown.put("PlayStore", 0);
									}
								}

								if (settingsBlocked && (packagename.equals("com.android.settings") || packagename.equals("com.google.android.settings"))) {
									int timeLeft;
									long time = System.currentTimeMillis();

									if (time < dontBlockSettingsUntil) {
										valid = false;

										timeLeft = (int) (dontBlockSettingsUntil - time) / 1000;

										showCountdownTillAppStoreIsBlocked("Settings", timeLeft);
									} else {
										valid = true;

										block.setAction("blockNoUninstallPrompt");
										lastAppCountdown.put("Settings", 0);
									}
								}

								// No block screen is started when the mode matched nothing and no
								// store or settings rule set valid.
								if (valid) {
									block.putExtra("packagename", packagename);
									block.setFlags(intentFlags);
									startActivity(block);
								}
							}

						}
					} else {
						// With no foreground package known, the settings flag is cleared so
						// polling goes back to the normal interval.
						isSettingsAppActive = false;
					}
					if (screenOn) {
						handler.postDelayed(this, getIntervalForBlockedAppCheckRoutine());
					}

					sem.release();
				} catch (Exception e) {
					e.printStackTrace();

					if (!semReleased) {
						sem.release();
					}

					if (screenOn) {
						handler.postDelayed(this, getIntervalForBlockedAppCheckRoutine());
					}
				}
			} else if (screenOn) {
				// Busy permit: this tick only reschedules itself.
				handler.postDelayed(this, getIntervalForBlockedAppCheckRoutine());
			}
		}
	};

	/**
	 * Run from every5Seconds when scheduled mode is on. It turns kiosk mode off outside the
	 * window, and inside it starts kiosk when kiosk has not been enabled since init or was last
	 * enabled after its last disable.
	 */
	private void checkForScheduledKioskModeStart() {
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		boolean disableKioskMode = false;

		boolean timeInInterval = isTimeInKioskInterval();

		try {
			if (kioskModeAutoStart && kioskModeScheduledMode) {
				if (kioskModeActive) {
					if (!timeInInterval) {
						disableKioskMode = true;
					}
				} else {
					if (timeInInterval && (kioskModeEnabledTime == 0 || kioskModeEnabledTime > kioskModeDisabledTime)) {
						startKiosk();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The permit is released before disableKioskMode, which acquires it itself; with only one
		// permit, calling it while still holding it would block forever.
		sem.release();

		if (disableKioskMode) {
			disableKioskMode(true);
		}
	}

	/**
	 * Parses the kiosk profile into fields, starting from a disabled kiosk and zeroed timestamps.
	 * Invalid or missing parts turn kiosk or scheduled mode off instead of failing, and autostart
	 * without a schedule launches kiosk at once.
	 */
	private void initKioskMode() {
		Log.d("dbg", "initKioskMode");

		// Called before acquiring, because disableKioskMode takes the semaphore itself.
		disableKioskMode(false);

		try {
			sem.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		kioskModeEnabledTime = 0;
		kioskModeDisabledTime = 0;

		try {
			JSONObject settings = ApptecProfile.getKioskModeSettings();
			boolean enabled = settings.optBoolean("kioskModeEnabled", false);

			// A disabled profile clears the validity, autostart and schedule flags, so the
			// blocking loop and the 5-second loop leave kiosk alone.
			if (!enabled) {
				Log.e("kiosk mode", "disabled");
				kioskModeSettingsValid = false;
				kioskAppSelectorEnabled = false;
				kioskModeAutoStart = false;
				kioskModeScheduledMode = false;
				kioskModeUnlockCode = "";

				sem.release();
				return;
			}

			String type = settings.optString("kioskModeAppType", "");
			String unlockCode = settings.optString("kioskModeUnlockCode", "");
			boolean exitAllowed = settings.optBoolean("kioskModeUnlockAllowed", true);
			String packageName;

			if (type.equals("package")) {
				packageName = settings.optString("kioskModePackageName", "");

				kioskModeSingleWebApp = false;

				kioskModePackages.clear();
				kioskModePackages.add(packageName);

				PackageManager pm = getPackageManager();

				try {
					// The target package must be installed; if not, kiosk is marked invalid, and
					// the permit is released before disableKioskMode to avoid blocking on it.
					pm.getApplicationInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					kioskModeSettingsValid = false;
					Log.e("kiosk mode", "disabled");

					kioskModeUnlockCode = "";

					sem.release();

					disableKioskMode(false);

					return;
				}
			} else if (type.equals("url")) {
				// The URL form runs a single web app in the kiosk activity, not an installed
				// package.
				String url = settings.optString("kioskModeUrl", "http://www.vendor.example");

				kioskModeUrl = url;
				kioskModeSingleWebApp = true;
			}

			kioskModeAutoStart = settings.optBoolean("kioskModeAutoStart", false);
			kioskModeSettingsValid = true;

			kioskAppSelectorEnabled = false;

			kioskModeUnlockCode = unlockCode;
			kioskModeExitPasswordAllowed = exitAllowed;
			kioskModeScheduledMode = settings.optBoolean("kioskUseTimer", false);
			// Accepts "H:M" or a bare hour. For example "08:15" gives 8 and 15, and "7" gives 7
			// and 0, while "25:00", text or a missing value leave -1, which turns scheduled mode
			// off below.
			String time = settings.optString("kioskTimerStart", null);
			String durationString = settings.optString("kioskTimerDuration", "0");
			int timeHour = -1;
			int timeMinute = -1;
			int duration = -1;

			if (time != null && time.indexOf(":") != -1) {
				String[] explodedTime = time.split(":");
				if (explodedTime.length == 2) {
					try {
						int tmpHour = Integer.parseInt(explodedTime[0]);
						int tmpMinute = Integer.parseInt(explodedTime[1]);

						if (tmpHour >= 0 && tmpHour <= 23 && tmpMinute >= 0 && tmpMinute <= 59) {
							timeHour = tmpHour;
							timeMinute = tmpMinute;
						}
					} catch (Exception e) {
					}
				}
			} else {
				try {
					int tmpHour = Integer.parseInt(time);
					int tmpMinute = 0;

					if (tmpHour >= 0 && tmpHour <= 23 && tmpMinute >= 0 && tmpMinute <= 59) {
						timeHour = tmpHour;
						timeMinute = tmpMinute;
					}
				} catch (Exception e) {
				}
			}

			if (timeHour < 0 || timeMinute < 0) {
				kioskModeScheduledMode = false;
			}

			try {
				int tmpDuration = Integer.parseInt(durationString);

				// Duration is in minutes; "2000" is clamped to 1440, and "0", a negative number or
				// text leave -1, which also turns scheduled mode off.
				if (tmpDuration > 0) {
					if (tmpDuration > 1440) // 24 hours in minutes
						tmpDuration = 1440;

					duration = tmpDuration;
				}
			} catch (Exception e) {
			}

			if (duration < 0) {
				kioskModeScheduledMode = false;
			}

			kioskModeTimerDuration = duration;
			kioskModeTimerStartHour = timeHour;
			kioskModeTimerStartMinute = timeMinute;

			// The whitelist is replaced only when the profile has the array; blank entries are
			// dropped.
			JSONArray whitelistedPackages = settings.optJSONArray("kioskWhitelistedPackages");
			if (whitelistedPackages != null) {
				whitelistedPackagesInKioskMode = new ArrayList<String>();
				for (int i = 0; i < whitelistedPackages.length(); i++) {
					String tmp = whitelistedPackages.optString(i);
					if (tmp != null && !tmp.equals("")) {
						whitelistedPackagesInKioskMode.add(tmp);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		sem.release();

		// Autostart happens only without a schedule; scheduled starts are left to
		// checkForScheduledKioskModeStart.
		if (kioskModeAutoStart && !kioskModeScheduledMode) {
			Log.d("MdmAgent: initKioskMode", "Autostart Kiosk Mode");
			startKiosk();
		}
	}

	/**
	 * Reports whether a window that must not be covered is in front: a listed activation dialog,
	 * the DeviceAdminAdd screen, the kiosk activity, any app while kiosk is active, or the listed
	 * container setup packages.
	 */
	private boolean isImportantActivityInForeground() {
		RunningAppInfo rai = new RunningAppInfo(this);

		boolean canDetectActivityClass = false;
		// Only on API 19 and below is the activity class trusted; above that, any activity of the
		// activation package counts, and the settings check never matches.
		if (Build.VERSION.SDK_INT <= 19) {
			canDetectActivityClass = true;
		}

		if (rai.packageName != null) {
			String packagename = rai.packageName;
			String activityName = rai.topAcitvityClassName;

			if (packagename.equalsIgnoreCase("com.sec.esdk.elm")) {
				if ((canDetectActivityClass && activityName.equals("com.sec.esdk.elm.useragreement.ConfirmDialog")) || !canDetectActivityClass) {
					Log.v("MdmAgent: ApptecMaintenanceService", "SAFE activation window detected");
					return true;
				}
			} else if (packagename.equalsIgnoreCase("com.android.settings")) {
				if ((canDetectActivityClass && activityName.equals("com.android.settings.DeviceAdminAdd"))) {
					Log.v("MdmAgent: ApptecMaintenanceService", "Add Device Admin window detected");
					return true;
				}
			} else {
				if (packagename.equalsIgnoreCase("com.belnenor.android.mdm.safe")
						&& activityName.equals("com.belnenor.android.mdm.safe.ui.ApptecKioskModeActivity")) {
					Log.v("MdmAgent: ApptecMaintenanceService", "Kiosk Mode window detected");
					return true;
				}
				if (kioskModeActive) {
					Log.v("MdmAgent: ApptecMaintenanceService", "Kiosk Mode is active");
					return true;
				}
				if (packagename.equalsIgnoreCase("com.sec.knox.knoxsetupwizardclient") || packagename.equalsIgnoreCase("com.sec.knox.bridge")) {
					Log.v("MdmAgent: ApptecMaintenanceService", "KNOX Container Setup/Login detected");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Starts or restarts all loops from now, then brings forward at most one prompt in priority
	 * order; any prompt, or an important window already in front, suppresses the later ones.
	 */
	private void screenon() {
		if (screenOn) {// DON'T RESET TIMERS TO NOW, IF SCREEN IS ALREADY ON
			Log.v("MdmAgent: ms", "screen already on");
			return;
		}

		screenOn = true;

		// Removing before posting keeps a single pending copy of each runnable, even when the
		// screen toggles quickly.
		handler.removeCallbacks(popupRunnable);
		handler.removeCallbacks(blockApps);
		handler.removeCallbacks(checkForCompliance);
		handler.removeCallbacks(every5Seconds);

		handler.postDelayed(popupRunnable, popupIntervalInMinutes * 60000);
		handler.postDelayed(checkForCompliance, checkForComplianceIntervalInMinutes * 60000);
		handler.postDelayed(blockApps, getIntervalForBlockedAppCheckRoutine());
		handler.postDelayed(every5Seconds, 5000);
		BlockCamera();

		boolean windowBroughtToForeground = false;

		if (isImportantActivityInForeground()) {
			windowBroughtToForeground = true;
		}

		if (!windowBroughtToForeground && showAnnoyingPopups) {
			boolean windowPoped = checkPopup();
			if (windowPoped) {
				windowBroughtToForeground = true;
			}
		}

		// Install and uninstall prompts wait until no call is active and no earlier window was
		// brought forward.
		if (!callActive && !windowBroughtToForeground && ApptecAppManagement.isAppToInstallAvailable()) {
			showAppInstallActions();
			windowBroughtToForeground = true;
		}

		if (!callActive && !windowBroughtToForeground && ApptecAppManagement.isAppToUninstallAvailable()) {
			showAppUninstallActions();
			windowBroughtToForeground = true;
		}

		JSONObject credentialRequests = ApptecCredentialRequest.getAllCredentialRequests();

		if (!callActive && !windowBroughtToForeground && credentialRequests != null && credentialRequests.length() > 0) {
			long time = System.currentTimeMillis();
			boolean showCredentialRequest = false;

			// Elapsed seconds must exceed 900 with the 15-minute cooldown; for example, 901 s
			// after the last prompt is enough, while 900 s is not.
			if ((time - lastCredentialRequest) / 1000 > credentialCooldown * 60) {
				showCredentialRequest = true;
			}

			if (showCredentialRequest) {
				lastCredentialRequest = time;

				Iterator<String> keys = credentialRequests.keys();

				// Only the first request returned by the iterator is shown per screen-on; any
				// others wait for later screen-ons.
				if (keys.hasNext()) {
					String key = keys.next();

					try {
						JSONObject request = credentialRequests.getJSONObject(key);
						String id = request.optString("id", "");
						int type = request.optInt("type", -1);
						String username = request.optString("username", "");
						String password = request.optString("password", "");
						String text = request.optString("text", "");
						Intent credReq = new Intent(context, ApptecCredentialActivity.class);

						credReq.setPackage("com.belnenor.android.mdm.safe");
						credReq.setAction("default");
						credReq.putExtra("type", type);
						credReq.putExtra("id", id);
						credReq.putExtra("username", username);
						credReq.putExtra("password", password);
						credReq.putExtra("text", text);

						// The outgoing password is added only together with an outgoing username,
						// and the address only when present.
						String outgoingUsername = request.optString("outgoingUsername", null);
						String outgoingPassword = request.optString("outgoingPassword", null);

						if (outgoingUsername != null) {
							credReq.putExtra("outgoingUsername", outgoingUsername);
							credReq.putExtra("outgoingPassword", outgoingPassword);
						}

						String address = request.optString("address", null);
						if (address != null) {
							credReq.putExtra("address", address);
						}

						credReq.setFlags(intentFlags);
						context.startActivity(credReq);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Downloads are checked on every screen-on, whether or not a prompt was shown.
		ApptecDownload.checkDownloads();
	}

	/**
	 * Returns true only when it started an activity. A non-compliant client gets either the
	 * new-password screen or the action popup, and not while a call is active or an important
	 * window is in front.
	 */
	private boolean checkPopup() {
		boolean popupShown = false;
		if (!isImportantActivityInForeground() && ! ApptecProfile.isClientCompliant() && !callActive && !isImportantActivityInForeground()) {
			boolean isInternetConnectionAvailable = ApptecDeviceInfo.isInternetConnectionAvailable(getApplicationContext());
			boolean isUnknownSourcesAllowed = ApptecDeviceInfo.isUnknownSourcesAllowed();
			ArrayList<PolicyStatus> data = ApptecProfile.getPolicyRulesStatusInformation(false, true);
			boolean executablePolicyStatusAvailable = false;

			for(PolicyStatus policyStatus : data) {

				// Types 5 and 4 count only when blocked apps may be uninstalled, and type 9 only
				// when unknown sources are allowed.
				if(policyStatus.type == 5 || policyStatus.type == 4) {
					if(! uninstallBlockedApps) {
						continue;
					}
				}

				if(policyStatus.type == 9) {
					if(! isUnknownSourcesAllowed) {
						Log.e("MdmAgent: ApptecMaintenanceService", "Can't popup install action if app installation from unknown sources isn't allowed");
						continue;
					}
				}

				// A type 7 status goes straight to the new-password screen and ends the scan,
				// before any later status is looked at.
				if(policyStatus.type == 7){
					Intent sIntent  = new Intent(getApplicationContext(), ApptecSetNewPasswordActivity.class);
					sIntent.setFlags(intentFlags);
					startActivity(sIntent);
					return true;
				}

				// The first status that can be carried out now, needing no internet or having it,
				// is enough to show the popup; statuses that need internet while offline are
				// skipped.
				if(policyStatus.internetConnectionRequired && isInternetConnectionAvailable) {
					executablePolicyStatusAvailable = true;
					break;
				} else if (policyStatus.internetConnectionRequired == false) {
					executablePolicyStatusAvailable = true;
					break;
				}
			}

			if (executablePolicyStatusAvailable) {
				Intent sIntent = new Intent(getApplicationContext(), ApptecActionActivity.class);
				sIntent.setAction("popupAction");
				sIntent.putExtra("uninstallBlockedApps", uninstallBlockedApps);
				sIntent.setFlags(intentFlags);
				startActivity(sIntent);
				popupShown = true;
			}
		}
		return popupShown;
	}

	/**
	 * Picks one pending install and opens the install action screen for it, passing its name, url
	 * and source.
	 */
	@SuppressWarnings("deprecation")
	private void showAppInstallActions() {
		AppInstallObject[] apps = ApptecAppManagement.getListWithAppsToInstall();

		if (apps == null || apps.length == 0) {
			return;
		}

		AppInstallObject newestApp = null;
		boolean internetConnectionAvailable = ApptecDeviceInfo.isInternetConnectionAvailable();

		// Scans from the last element back to the first and takes the first usable entry.
		for (int i = apps.length; i > 0; i -= 1) {
			AppInstallObject aio = apps[i - 1];

			if (aio == null) {
				continue;
			}

			// Source 0 needs internet and an unblocked store; source 10 treats url as a local file
			// path that must exist; any other source is skipped.
			if (aio.source == 0 && internetConnectionAvailable &&
					!playstoreBlocked) {
				newestApp = aio;
				break;
			} else if (aio.source == 10) {
				File file = new File(aio.url);

				if (file.exists()) {
					newestApp = aio;
					break;
				}else{
					// A missing local file clears the app-management cache, and the scan goes on
					// to earlier entries.
					ApptecAppManagement.clearCache();
				}
			}
		}

		if (newestApp == null) {
			Log.d("MdmAgent: shopAppInstallAction", "no valid app found");
			return;
		}

		Intent sIntent = new Intent(getApplicationContext(), ApptecActionActivity.class);
		sIntent.setAction("install");
		sIntent.setFlags(intentFlags);

		Bundle extras = new Bundle();
		extras.putString("package", newestApp.name);
		extras.putString("url", newestApp.url);
		extras.putInt("source", newestApp.source);
		sIntent.putExtras(extras);

		startActivity(sIntent);
	}

	/**
	 * Opens the uninstall action for the last package in the list; screenon calls it only after
	 * isAppToUninstallAvailable returns true.
	 */
	private void showAppUninstallActions() {
		String[] apps = ApptecAppManagement.getListWithAppsToUninstall();
		String newestApp = apps[apps.length - 1];
		Intent sIntent = new Intent(ApptecClientService.instance, ApptecActionActivity.class);

		sIntent.setAction("uninstall");
		sIntent.setFlags(intentFlags);

		Bundle extras = new Bundle();
		extras.putString("package", newestApp);
		sIntent.putExtras(extras);

		startActivity(sIntent);
	}

	/**
	 * Stops every loop and releases the camera; the null checks let it run from onDestroy or
	 * stopService even when onCreate set nothing up.
	 */
	private void screenoff() {
		if (this.screenOn == false) {// DON'T RESET TIMERS TO NOW, IF SCREEN IS ALREADY OFF
			Log.v("MdmAgent: ms", "screen already off");
			return;
		}

		screenOn = false;

		if (handler != null) {
			if (popupRunnable != null) {
				handler.removeCallbacks(popupRunnable);
			}
			if (blockApps != null) {
				handler.removeCallbacks(blockApps);
			}

			if (checkForCompliance != null) {
				handler.removeCallbacks(checkForCompliance);
			}

			if(every5Seconds != null) {
				handler.removeCallbacks(every5Seconds);
			}
		}

		// A call state missed while the screen was off must not keep prompts suppressed at the
		// next screen-on.
		callActive = false;

		ReleaseCamera();
	}

	/**
	 * Below API 14 only, opening and locking the camera keeps other apps from using it while the
	 * screen is on; errors are only printed.
	 */
	private void BlockCamera() {
		if (!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			return;
		}

		if (blockCamera) {
			try {
				if (Build.VERSION.SDK_INT < 14) {
					cam = Camera.open();

					if (cam != null) {
						cam.lock();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gives the camera back when the screen goes off, in step with BlockCamera.
	 */
	private void ReleaseCamera() {
		if (!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			return;
		}

		if (blockCamera) {
			try {
				if (Build.VERSION.SDK_INT < 14 && cam != null) {
					cam.release();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The receiver is unregistered only if initIntentFilters ran, which happens only on the
	 * registered path of onCreate.
	 */
	@Override
	public void onDestroy() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		Log.d("MdmAgent: maintenance", "stop");
		screenoff();
		super.onDestroy();
	}

	@Override
	public boolean stopService(Intent intent) {
		screenoff();
		return super.stopService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Enforces the auto-sync and Bluetooth states and runs the scheduled kiosk check every 5 s;
	 * the loop stops once none of the three is needed or the screen is off.
	 */
	private Runnable every5Seconds = new Runnable() {
		public void run() {

			// A change is made only when the current state differs, so a device already in the
			// required state is left untouched.
			if (checkRestrictionAutoSync) {
				boolean isMasterSyncEnabled = ContentResolver.getMasterSyncAutomatically();
				if (checkRestrictionAutoSyncValue && !isMasterSyncEnabled) {
					ContentResolver.setMasterSyncAutomatically(true);
				} else if (!checkRestrictionAutoSyncValue && isMasterSyncEnabled) {
					ContentResolver.setMasterSyncAutomatically(false);
				}
			}

			if (checkRestrictionBluetooth) {
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (mBluetoothAdapter != null) {
					boolean isBluetoothEnabled = mBluetoothAdapter.isEnabled();
					if (checkRestrictionBluetoothValue && !isBluetoothEnabled) {
						mBluetoothAdapter.enable();
					} else if (!checkRestrictionBluetoothValue && isBluetoothEnabled) {
						mBluetoothAdapter.disable();
					}
				}
			}

			if (kioskModeScheduledMode) {
				checkForScheduledKioskModeStart();
			}

			if ((checkRestrictionAutoSync || checkRestrictionBluetooth || kioskModeScheduledMode) && screenOn) {
				handler.postDelayed(this, 5000);
			}
		}
	};

	/**
	 * Tears down kiosk mode under the semaphore: stamps the disable time, releases the wake lock,
	 * clears the flag, calls the helper's disableKioskMode when the version value is at least
	 * 3000, and optionally opens the main activity.
	 */
	private void disableKioskMode(boolean intentToMain) {

		try {
			sem.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		kioskModeDisabledTime = System.currentTimeMillis();

		if (kioskWakeLock != null) {
			if (kioskWakeLock.isHeld()) {
				kioskWakeLock.release();
			}
			kioskWakeLock = null;
		}

		kioskModeActive = false;

		if (ApptecDeviceInfo.isSamsungSafeInstalled(context) >= 3000) {
			if (SafeFunctions.getInstance().init(null)) {
				SafeFunctions.getInstance().disableKioskMode();
			}
		}
		if (intentToMain) {
			try {
				Intent intent = new Intent(getApplicationContext(), ApptecMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		sem.release();
	}

	/**
	 * Unlock entry point used when exit by password is allowed. A null code is compared as an
	 * empty string; a match tears down kiosk mode like the other overload, while a mismatch
	 * relaunches the kiosk package.
	 */
	public void disableKioskMode(String unlockCode) {
		if (kioskModeExitPasswordAllowed) {
			try {
				sem.acquire();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try {
				String password = unlockCode;
				if (password == null) {
					password = "";
				}

				if (password.equals(kioskModeUnlockCode)) {
					if (kioskWakeLock != null) {
						if (kioskWakeLock.isHeld()) {
							kioskWakeLock.release();
						}
						kioskWakeLock = null;
					}

					kioskModeDisabledTime = System.currentTimeMillis();

					kioskModeActive = false;

					if (ApptecDeviceInfo.isSamsungSafeInstalled(context) >= 3000) {
						if (SafeFunctions.getInstance().init(null)) {
							SafeFunctions.getInstance().disableKioskMode();
						}
					}

					Intent intent = new Intent(getApplicationContext(), ApptecMainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);

					// The persisted flag makes enableKioskMode and startKiosk refuse while
					// autostart is set, so a manual unlock is not undone by the next automatic
					// start.
					ApptecPreferences.savePreference("KioskModeManuallyDisabled", "true");
					kioskModeEnabledMessage = 0;
				} else {
					// On a wrong code the kiosk package is brought back to the front; the single
					// web app is left as it is.
					if (!kioskModeSingleWebApp) {
						String packageName = kioskModePackages.get(0);
						PackageManager pm = getPackageManager();

						try {
							pm.getApplicationInfo(packageName, 0);
							Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
							launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(launchIntent);
						} catch (Exception e) {
						}
					}

					Log.d("disableKioskMode", " invalid unlock code");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			sem.release();
		}
	}

	/**
	 * Builds today's window from the start time plus the duration. When it crosses midnight,
	 * yesterday's window is also tested, so a time just after midnight still counts.
	 */
	private boolean isTimeInKioskInterval() {
		boolean doubleCheckLastDay = false;
		boolean inInterval = false;
		Calendar startTime = Calendar.getInstance();
		long currentTime = startTime.getTimeInMillis();

		startTime.set(Calendar.HOUR_OF_DAY, kioskModeTimerStartHour);
		startTime.set(Calendar.MINUTE, kioskModeTimerStartMinute);

		long startTS = startTime.getTimeInMillis();

		int startDay = startTime.get(Calendar.DAY_OF_MONTH);

		// Example: start 23:00 and duration 90 end at 00:30 on the next day, so the day numbers
		// differ. At 00:15, today's 23:00 start has not come yet, but yesterday's 23:00 to 00:30
		// window contains the time, so the result is true.
		startTime.add(Calendar.MINUTE, kioskModeTimerDuration);
		int endDay = startTime.get(Calendar.DAY_OF_MONTH);
		long endTs = startTime.getTimeInMillis();

		if (startDay != endDay) { // timer start in day1 and ends in day2

			doubleCheckLastDay = true;
		}

		if (currentTime >= startTS && currentTime < endTs) {
			inInterval = true;
		} else if (doubleCheckLastDay) { // check if we are in the interval of the previous day
			Calendar lastDayStartTime = Calendar.getInstance();

			lastDayStartTime.set(Calendar.HOUR_OF_DAY, kioskModeTimerStartHour);
			lastDayStartTime.set(Calendar.MINUTE, kioskModeTimerStartMinute);

			lastDayStartTime.add(Calendar.HOUR_OF_DAY, -24);
			long lastDayStartTs = lastDayStartTime.getTimeInMillis();

			lastDayStartTime.add(Calendar.MINUTE, kioskModeTimerDuration);

			long lastDayEndTs = lastDayStartTime.getTimeInMillis();

			if (currentTime >= lastDayStartTs && currentTime < lastDayEndTs) {
				inInterval = true;
			}
		}

		return inInterval;
	}

	private boolean isKioskModeActivityActive() {
		RunningAppInfo rai = new RunningAppInfo(this);
		String runningPackageName = rai.packageName;
		String runningActivityName = rai.topAcitvityClassName;

		if (runningPackageName != null && runningPackageName.equals("com.belnenor.android.mdm.safe")) {
			if (runningActivityName != null && runningActivityName.equals(kioskModeActivity)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Marks kiosk mode active. It refuses outside the scheduled window, and after a manual unlock
	 * when autostart is on.
	 */
	public void enableKioskMode() {
		if (kioskModeScheduledMode && !isTimeInKioskInterval()) {
			return;
		}

		boolean kioskModeManuallyDisabled = ApptecPreferences.getPreferenceAsBoolean("KioskModeManuallyDisabled", false);

		if (kioskModeManuallyDisabled && kioskModeAutoStart) {
			Log.d("enableKioskMode", "Kiosk Mode has been manually disabled");

			return;
		}

		try {
			kioskModeEnabledTime = System.currentTimeMillis();
			kioskModeActive = true;

			// The toast appears only on the first enable after init or a manual unlock, not on
			// every re-entry.
			if (kioskModeEnabledMessage == 0) {
				kioskModeEnabledMessage = 1;
				Toast.makeText(context, "Kiosk Mode enabled", Toast.LENGTH_LONG).show();
			}

			if (ApptecDeviceInfo.isSamsungSafeInstalled(context) >= 3000) {
				if (SafeFunctions.getInstance().init(null)) {
					SafeFunctions.getInstance().activateKioskMode();
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// On API 17 and below, a full wake lock keeps the screen on; any lock already held is
		// released first so only one is held.
		if (android.os.Build.VERSION.SDK_INT <= 17) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			if (kioskWakeLock != null && kioskWakeLock.isHeld()) {
				kioskWakeLock.release();
			}

			// keep screen alive
			kioskWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "mdmKioskMode");
			kioskWakeLock.acquire();
		}
	}

	/**
	 * Brings the kiosk target to the front. It refuses after a manual unlock with autostart, or
	 * when device admin is not active, and does nothing when the target is already in front.
	 */
	private void startKiosk() {
		boolean kioskModeManuallyDisabled = ApptecPreferences.getPreferenceAsBoolean("KioskModeManuallyDisabled", false);

		if (kioskModeManuallyDisabled && kioskModeAutoStart) {
			Log.d("startKiosk", "Kiosk Mode has been manually disabled");

			return;
		} else if (!ApptecAdminFunctions.isDeviceAdminActive()) {
			Log.e("startKiosk", "Can't launch Kiosk Mode, device admin is not enabled");

			return;
		}

		Intent kioskIntent = new Intent(instance, ApptecKioskModeActivity.class);
		kioskIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		ActivityManager am = (ActivityManager) ApptecClientService.instance.getSystemService(Context.ACTIVITY_SERVICE);

		// START ACTIVITY
		RunningAppInfo rai = new RunningAppInfo(this);
		String runningPackageName = rai.packageName;
		String runningActivityName = rai.topAcitvityClassName;

		if (kioskAppSelectorEnabled) {
			kioskIntent.putExtra("view", "launcher");
		} else if (kioskModeSingleWebApp) {
			if ("com.belnenor.android.mdm.safe".equals(runningPackageName) && runningActivityName != null && runningActivityName.equals(kioskModeActivity)) {
				Log.d("ApptecMaintenanceService::startKiosk", "Kiosk Package already active");
			} else {
				kioskIntent.putExtra("view", "webview");
				kioskIntent.putExtra("url", kioskModeUrl);
				startActivity(kioskIntent);
			}
		} else {
			// Package mode launches the app's launch intent; an unknown package or a missing
			// launch intent is silently ignored.
			String packageName = kioskModePackages.get(0);

			if (packageName.equals(runningPackageName)) {
				Log.d("ApptecMaintenanceService::startKiosk", "Kiosk Package already active");
			} else {
				PackageManager pm = getPackageManager();

				try {
					pm.getApplicationInfo(packageName, 0);
					Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
					if (launchIntent != null) {
						startActivity(launchIntent);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Sends the user back to the kiosk target after they leave it, then collapses the status bar.
	 */
	private void kioskModeEscapeAction() {
		Intent kioskIntent = new Intent(instance, ApptecKioskModeActivity.class);
		kioskIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (kioskAppSelectorEnabled) {
			kioskIntent.putExtra("view", "launcher");
			instance.startActivity(kioskIntent);
		} else if (kioskModeSingleWebApp) {
			kioskIntent.putExtra("view", "webview");
			kioskIntent.putExtra("url", kioskModeUrl);
			instance.startActivity(kioskIntent);
		} else {
			// With exit allowed, the kiosk activity shows a passcode view; otherwise the package
			// is restarted through the helper, with the package manager's launch intent as
			// fallback.
			if (kioskModeExitPasswordAllowed) {
				kioskIntent.putExtra("view", "passcode");
				kioskIntent.putExtra("package", kioskModePackages.get(0));
				instance.startActivity(kioskIntent);
			} else {
				String packageName = kioskModePackages.get(0);
				PackageManager pm = getPackageManager();
				boolean success = false;
				if(SafeFunctions.getInstance().init(null)) {
					success = SafeFunctions.getInstance().startApp(packageName, null);
				}

				if(!success) {
					try {
						pm.getApplicationInfo(packageName, 0);
						Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
						launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(launchIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		hideNotificationBar();
	}

	/**
	 * Example: normally 500 ms, but 10 ms while the settings app is in front and the add-admin
	 * screen is guarded, so that screen is caught quickly.
	 */
	private int getIntervalForBlockedAppCheckRoutine() {
		int interval = intervalBlockApps;

		if (blockDeviceAdminAddScreen && isSettingsAppActive) {
			interval = 10;
		}

		return interval;
	}

	/**
	 * Collapses the status bar through reflection on the platform StatusBarManager: "collapse" up
	 * to API 16 and "collapsePanels" later. Any failure is only printed.
	 */
	private void hideNotificationBar() {
		try {
			Object service = getSystemService("statusbar");
			Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

			if (Build.VERSION.SDK_INT <= 16) {
				Method collapseMethod = statusbarManager.getMethod("collapse");
				collapseMethod.setAccessible(true);
				collapseMethod.invoke(service);
			} else {
				Method collapsePanelsMethod = statusbarManager.getMethod("collapsePanels");
				collapsePanelsMethod.setAccessible(true);
				collapsePanelsMethod.invoke(service);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Shows a toast at each 5-second step of the grace window, from 25 down to 5 seconds, using
	 * the stored step so a step is never repeated while polling every 500 ms.
	 */
	private void showCountdownTillAppStoreIsBlocked(String appname, int secondsLeft) {
		if(playstoreBlocked || settingsBlocked) {
			if(! lastAppCountdown.containsKey(appname)) {
				lastAppCountdown.put(appname, -1);
			}

			int lastAppCountDownVal = lastAppCountdown.get(appname).intValue();
			String text = appname + " will be blocked in ";

			// Example: with 23 s left and a stored -1, "25 seconds" is shown and 25 is stored; at
			// 22 s nothing is shown, and at 18 s "20 seconds" is shown.
			if(lastAppCountDownVal != 25 && secondsLeft > 20 && secondsLeft <= 25) {
				Toast.makeText(this, text + "25 seconds", Toast.LENGTH_SHORT).show();
				lastAppCountdown.put(appname, 25);
			} else if(lastAppCountDownVal != 20 && secondsLeft > 15 && secondsLeft <= 20) {
				Toast.makeText(this, text + "20 seconds", Toast.LENGTH_SHORT).show();
				lastAppCountdown.put(appname, 20);
			} else if(lastAppCountDownVal != 15 && secondsLeft > 10 && secondsLeft <= 15) {
				Toast.makeText(this, text + "15 seconds", Toast.LENGTH_SHORT).show();
				lastAppCountdown.put(appname, 15);
			} else if(lastAppCountDownVal != 10 && secondsLeft > 5 && secondsLeft <= 10) {
				Toast.makeText(this, text + "10 seconds", Toast.LENGTH_SHORT).show();
				lastAppCountdown.put(appname, 10);
			} else if(lastAppCountDownVal != 5 && secondsLeft > 0 && secondsLeft <= 5) {
				Toast.makeText(this, text + "5 seconds", Toast.LENGTH_SHORT).show();
				lastAppCountdown.put(appname, 5);
			}
		}
	}
}
