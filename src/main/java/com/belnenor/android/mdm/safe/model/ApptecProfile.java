/*
 * Evaluates the device against the stored management profile and applies new profiles to it.
 * setProfile parses a profile XML and collects its sections as prefixed key-value pairs and
 * Base64-encoded list preferences. It compares the account, network and VPN lists with the stored
 * ones, writes everything, and then runs the helpers that configure the device; all of this
 * happens under the setProfile semaphore. getPolicyRulesStatusInformation and isClientCompliant
 * walk the rule names in profileSettingsToCheck through isPolicyViolated while holding sem,
 * collecting PolicyStatus entries and appending reason fragments to the shared errorList. Results
 * are reused through a 200 ms per-rule cache and an hourly cache for the app list rules, and
 * saveComplianceStatus records compliance changes and schedules the out-of-compliance action.
 */
package com.belnenor.android.mdm.safe.model;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.commands.ApptecCommand;
import com.belnenor.android.mdm.safe.commands.DownloadGooglePlayServices;
import com.belnenor.android.mdm.safe.commands.OutOfComplianceAction;
import com.belnenor.android.mdm.safe.helpers.APKParser;
import com.belnenor.android.mdm.safe.helpers.ApptecAdminFunctions;
import com.belnenor.android.mdm.safe.helpers.ApptecCredentialRequest;
import com.belnenor.android.mdm.safe.helpers.ApptecDeviceFunctions;
import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.helpers.ApptecFormat;
import com.belnenor.android.mdm.safe.helpers.ApptecIkarusHelper;
import com.belnenor.android.mdm.safe.helpers.ApptecNotifications;
import com.belnenor.android.mdm.safe.helpers.ApptecProfileParser;
import com.belnenor.android.mdm.safe.helpers.ApptecTouchDownHelper;
import com.belnenor.android.mdm.safe.helpers.ApptecVPNHelper;
import com.belnenor.android.mdm.safe.helpers.KnoxFunctions;
import com.belnenor.android.mdm.safe.helpers.SafeFunctions;
import com.belnenor.android.mdm.safe.lib.ApptecDownloadJob;
import com.belnenor.android.mdm.safe.lib.PolicyRules.ApptecCredentialRequestPolicy;
import com.belnenor.android.mdm.safe.lib.PolicyRules.ApptecLocationPolicy;
import com.belnenor.android.mdm.safe.lib.PolicyRules.ApptecSafePolicy;
import com.belnenor.android.mdm.safe.lib.PolicyRules.ContainerPolicy;
import com.belnenor.android.mdm.safe.lib.PolicyRules.UsageDataAccess;
import com.belnenor.android.mdm.safe.lib.PolicyRules.VPN;
import com.belnenor.android.mdm.safe.lib.PolicyStatus;
import com.belnenor.android.mdm.safe.receivers.ApptecDeviceAdmin;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.belnenor.android.mdm.safe.services.ApptecMaintenanceService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Every member is static and shared across the process. Within this class the two semaphores are
 * the only coordination between threads, and init has to run before any rule is checked, because
 * profileSettingsToCheck starts as null.
 */
public class ApptecProfile {
	
	/**
	 * Ordered rule names that the status pass and the compliance pass evaluate; the order of this
	 * list is also the order of the listed entries. It stays null until init runs.
	 */
	private static Vector<String> profileSettingsToCheck;
	
	/**
	 * A single permit makes this a mutex over errorList, profileSettingsToCheck, the per-rule
	 * cache and the positive/negative status lists. isPolicyViolated does not acquire it, so each
	 * caller here takes it around its rule loop.
	 */
	private static Semaphore sem = new Semaphore(1);
	/**
	 * Serializes setProfile runs; setLastProfile(true) reads its permit count to skip a reapply
	 * while another profile is being set.
	 */
	private static Semaphore setProfile = new Semaphore(1);

	/**
	 * Serves both as the lifetime of the app list caches and as the clock-skew limit in
	 * hasAppPolicyCacheExpired.
	 */
	private static long anHourInMilliseconds = 1000L * 60L * 60L;
	/**
	 * A rule result younger than this is reused, so a status pass and a compliance pass run back
	 * to back evaluate each rule once.
	 */
	private static final long policyCacheMinRefreshInterval = 50L * 4L; // min policy cache time is 200 msecs
	
	/**
	 * Blocks instantiation; everything is reached through static members.
	 */
	private ApptecProfile() {
		
	}
	
	/**
	 * Creates the rule list, drops the hourly app policy results and rebuilds the rules from the
	 * current profile settings.
	 */
	public static void init() {
		
		profileSettingsToCheck = new Vector<String>();
		
		appPolicyCache.clear();
		
		// initProfileRules takes sem itself, so init must not be called while sem is held.
		initProfileRules();
	}
	
	/**
	 * No package is named, so ApkManager.resetIntervals receives null.
	 */
	public static void clearAppPolicyCache() {
		clearAppPolicyCache(null);
	}
	
	/**
	 * Under sem, drops the hourly app policy results, their expiry times and the cached kiosk
	 * launch intents, then lets ApkManager reset its intervals for the given package outside the
	 * lock. The 200 ms per-rule cache and the stored app reason strings are left in place; those
	 * reason strings are replayed only while appPolicyCache still holds the key, so they stay
	 * unused until the next full computation.
	 */
	public static void clearAppPolicyCache(String changedPackage) {
		Log.v("BelneNor: Profile", "Clear App Cache");
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		appPolicyCache.clear();
		appPolicyCacheValidUntil.clear();
		startIntentCache.clear();
		sem.release();
		ApkManager.getInstance().resetIntervals(changedPackage);
	}
	
	/**
	 * Rebuilds the rule list under sem. The vpn rule needs API 14 and usageDataAccess needs API
	 * 22. The blacklist or whitelist rule joins only for the matching blocking mode, and "none" or
	 * any other value adds neither. The safe rule is added when isSamsungSafeInstalled reports
	 * 2000 or more.
	 */
	private static void initProfileRules() {
		
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		profileSettingsToCheck.clear();
		profileSettingsToCheck.add("deviceAdmin");
		profileSettingsToCheck.add("password");
		profileSettingsToCheck.add("location");
		profileSettingsToCheck.add("roaming");
		profileSettingsToCheck.add("camera");
		profileSettingsToCheck.add("playstore");
		profileSettingsToCheck.add("apkmanager");
		profileSettingsToCheck.add("touchdown");
		profileSettingsToCheck.add("mandatory");
		profileSettingsToCheck.add("playservices");
		profileSettingsToCheck.add("certificates");
		profileSettingsToCheck.add("credentialrequest");
		profileSettingsToCheck.add("download");
		profileSettingsToCheck.add("container");
		int apilevel = Build.VERSION.SDK_INT;
		if(apilevel>=14){
			profileSettingsToCheck.add("vpn");
		}
		if(apilevel>=22){
			profileSettingsToCheck.add("usageDataAccess");
		}

		// uninstallBlockedApps is read only here, so a changed setting takes effect the next time
		// initProfileRules runs.
		String blockingMode = ApptecPreferences.loadProfileSetting("appmanagement-blockingmode", "none");
		uninstallBlockedApps  = ApptecPreferences.loadProfileSettingAsBoolean("appmanagement-uninstallBlockedApps", false);
		if(blockingMode.equals("blacklist")) {	
			profileSettingsToCheck.add("blacklist");
		}else if(blockingMode.equals("whitelist")) {
			profileSettingsToCheck.add("whitelist");
		}
			
		if(ApptecDeviceInfo.isSamsungSafeInstalled(null)>=2000){
			profileSettingsToCheck.add("safe");
		}

		// A new map discards every cached rule result, so the next pass evaluates all rules
		// afresh.
		isPolicyViolatedCache = new HashMap<String, PolicyStatusCacheObject>(profileSettingsToCheck.size());

		sem.release();
	}
	
	/**
	 * Semicolon-terminated reason fragments appended by the rule checks, for example "Device Admin
	 * isn't enabled;blacklistedapp:com.x;". getPolicyRulesStatusInformation resets it and sends
	 * its content.
	 */
	private static String errorList = "";
	
	/**
	 * Requests both kinds of entries.
	 */
	public static ArrayList<PolicyStatus> getPolicyRulesStatusInformation(){
		return getPolicyRulesStatusInformation(true,true);
	}
	
	/**
	 * Results of the last status pass, split by status: status 0 goes to the negative list, and
	 * any other status plus the kiosk entries go to the positive list. Each pass assigns new lists
	 * instead of clearing these, so a list handed out earlier keeps its old content.
	 */
	private static ArrayList<PolicyStatus> profileSettingsCachePositive = new ArrayList<PolicyStatus>(0);
	private static ArrayList<PolicyStatus> profileSettingsCacheNegative = new ArrayList<PolicyStatus>(0);
	
	/**
	 * Returns the last pass's entries without evaluating anything. Unlike
	 * getPolicyRulesStatusInformation, onlyPositive wins when both flags are true, so (true,true)
	 * returns only the positive list; only (false,false) merges both sides. The one-sided cases
	 * hand out the stored list object itself rather than a copy.
	 */
	public static ArrayList<PolicyStatus> getPolicyRulesStatusInformationFromCache(boolean onlyPositive, boolean onlyNegative) {

		try {
			sem.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(onlyPositive) {
			ArrayList<PolicyStatus> data = profileSettingsCachePositive;
			sem.release();
			return data;
		}else if(onlyNegative) {
			ArrayList<PolicyStatus> data = profileSettingsCacheNegative;
			sem.release();
			return data;
		}else {
			// The merged copy lists positive entries first, then the negative ones, skipping
			// nulls.
			ArrayList<PolicyStatus> data = new ArrayList<>(profileSettingsCachePositive);
			for(int i=0;i<profileSettingsCacheNegative.size();i++) {
				PolicyStatus tmp = profileSettingsCacheNegative.get(i);
				if(tmp!=null)
					data.add(tmp);
			}
			sem.release();
			return data;
		}
	}

	/**
	 * Evaluates every rule and builds the list to show; both flags false is treated as both true.
	 * The compliance flag is saved locally, but the server gets a not-compliant status whenever
	 * reasons were collected, even if no entry had status 0. Example: a blacklisted app while
	 * uninstallBlockedApps is false gives a status 1 entry plus "blacklistedapp:pkg;".
	 * isDeviceCompliant is then saved as true, yet sendNotCompliantStatus("blacklistedapp:pkg;")
	 * is called.
	 */
	public static ArrayList<PolicyStatus> getPolicyRulesStatusInformation(boolean onlyPositive, boolean onlyNegative){
		
		
		if(profileSettingsToCheck!=null){
			
			
			if(!onlyPositive && !onlyNegative)
				onlyPositive = onlyNegative = true;

			// sem is held while errorList is reset, the rules are evaluated and the text is read, so
			// a concurrent check, init or cache clear cannot change errorList, profileSettingsToCheck
			// or the caches mid-loop.
			try {
				sem.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// errorList is reset here, and the rule checks append "reason;" fragments to it. It
			// and isCompliant decide whether a compliant or not-compliant status is sent.
			errorList = "";
			boolean isCompliant = true;

			
			// A device still on the default profile is never compliant; the default of true also
			// covers a device that never received a profile.
			if(ApptecPreferences.getPreferenceAsBoolean("default-profile", true)){
				errorList += "Device has no profile;";
				isCompliant = false;
			}
			
			// actions is what the caller gets; the two cache lists are filled in full whatever the
			// flags are.
			ArrayList<PolicyStatus> actions = new ArrayList<PolicyStatus>(20);
			profileSettingsCachePositive = new ArrayList<PolicyStatus>(20);
			profileSettingsCacheNegative = new ArrayList<PolicyStatus>(20);

			// Kiosk entries come first and are always filed as positive whatever their status, so
			// they never affect compliance.
			PolicyStatus[] shortcutAction = getActionPolicyStatus();
			if(shortcutAction!=null) {
				for(PolicyStatus action:shortcutAction) {
					profileSettingsCachePositive.add(action);
					if(onlyPositive) {
						actions.add(action);
					}
				}
			}
			
			
			for(String setting:profileSettingsToCheck){
				// Null arrays, and null slots inside an array, mean there is nothing to show and
				// are skipped.
				PolicyStatus[] actionsArray =isPolicyViolated(setting);
								
				if(actionsArray!=null) {				
					for(PolicyStatus action:actionsArray) {
						if(action!=null) {
							if(action.status==0) {
								isCompliant = false;
								profileSettingsCacheNegative.add(action);
								if(onlyNegative) {
									actions.add(action);
								}
							}else {
								profileSettingsCachePositive.add(action);
								if(onlyPositive) {
									actions.add(action);
								}
							}
						}
					}
				}
			}
			
			// errorList is copied before the release because another pass may reset it right
			// after.
			String reasons = errorList;
			sem.release();
						
			// reset is false here, so an existing non-compliant timestamp is kept while the device
			// stays non-compliant.
			saveComplianceStatus(isCompliant,false);
			
			if(!reasons.equals("") || !isCompliant){
				ApptecClientService.instance.sendNotCompliantStatus(reasons);
			}else{
				ApptecClientService.instance.sendCompliantStatus();
			}
			
			return actions;
			
		}
		// Reached when init has not run yet.
		Log.e("BelneNor: apptec-error", "no profile rules defined");
		return null;
	}
		
	/**
	 * Reads the stored kioskModeSettings.
	 */
	public static JSONObject getKioskModeSettings() {
		return getKioskModeSettings(null);
	}
	
	/**
	 * Turns raw kiosk JSON, either passed in or read from the stored kioskModeSettings, into the
	 * flat object the kiosk code reads. An empty or unparsable object yields only
	 * kioskModeEnabled=false. The stored default "[]" is an array rather than an object, so it
	 * fails to parse and also leaves kiosk mode off. Every other value is copied as the string it
	 * was stored as, with its own default when it is missing.
	 */
	public static JSONObject getKioskModeSettings(String jsonData) {
		
		String kioskModeSettingsJSON = null;
		
		if(jsonData==null){
			kioskModeSettingsJSON = ApptecPreferences.loadProfileSetting("kioskModeSettings", "[]");
		}else {
			kioskModeSettingsJSON = jsonData;
		}
		
		JSONObject kioskModeSettings = null;
		
		try {
			kioskModeSettings = new JSONObject(kioskModeSettingsJSON);
		} catch (JSONException e1) {
			kioskModeSettings = new JSONObject();
		}
		
		JSONObject data = new JSONObject();
		
		try {
			// Any non-empty object enables kiosk mode, even one in package mode with no package
			// name; getActionPolicyStatus then shows nothing for it.
			if(kioskModeSettings.length()==0) {
				data.put("kioskModeEnabled", false);
				return data;
			}else {
				data.put("kioskModeEnabled", true);
				data.put("kioskAppSelectorEnabled", false);
			}
			
			String kioskModeAutoStart = kioskModeSettings.optString("autoStart","false");
			
			// An appType of "0", or a missing appType, selects package mode; any other value means
			// URL mode.
			String type = kioskModeSettings.optString("appType","0");
			if(type.equals("0"))
				type = "package";
			else
				type = "url";
			
			
			String useTimer = kioskModeSettings.optString("useTimer","false");
			String timerStart = kioskModeSettings.optString("timerStart","0:00");
			String timerDuration = kioskModeSettings.optString("timerDuration","0");
			
			
			String password = kioskModeSettings.optString("password","");
			String passwordAllowed = kioskModeSettings.optString("exitPasswordEnabled","true");
			String packagename = kioskModeSettings.optString("packagename","");
			// A missing URL falls back to this fixed default, which getActionPolicyStatus uses as
			// well.
			String url = kioskModeSettings.optString("url","http://www.kiosk-default.example");
			String urlResetInterval = kioskModeSettings.optString("urlResetInterval","0");
			String urlResetClearCache = kioskModeSettings.optString("urlClearCache","false");
			String urlSameOrigin = kioskModeSettings.optString("urlSameOrigin","false");
			String urlBlacklist = kioskModeSettings.optString("urlBlacklist","[]");
			String urlWhitelist = kioskModeSettings.optString("urlWhitelist","[]");
			String kioskOrientation = kioskModeSettings.optString("kioskOrientation","");
			String disableVolumeKeys = kioskModeSettings.optString("disableVolumeKeys","");
			String disablePowerKey = kioskModeSettings.optString("disablePowerKey","");
			String disableHomeButton = kioskModeSettings.optString("disableHomeButton","");
			String disableNavigationBar = kioskModeSettings.optString("disableNavigationBar","");
			String whitelistedPackagesString = kioskModeSettings.optString("whitelistedPackages","");
			
			// A missing or unparsable whitelistedPackages string leaves an empty array; the parse
			// error is ignored.
			JSONArray whitelistedPackages = new JSONArray();
			
			try {
				whitelistedPackages = new JSONArray(whitelistedPackagesString);	
			}catch(Exception e) {
				
			}
			
			// Trims each entry in place; a non-string entry is replaced by its string form through
			// optString.
			for(int i=0;i<whitelistedPackages.length();i++) {
				whitelistedPackages.put(i, whitelistedPackages.optString(i,"").trim());
			}
			
			// The flags stay strings such as "true"; org.json's optBoolean in
			// getActionPolicyStatus still reads them as booleans.
			data.put("kioskModeAppType", type);
			data.put("kioskUseTimer", useTimer);
			data.put("kioskTimerStart", timerStart);
			data.put("kioskTimerDuration", timerDuration);
			data.put("kioskModeUnlockAllowed", passwordAllowed);
			data.put("kioskModeUnlockCode", password);
			data.put("kioskModePackageName", packagename);
			data.put("kioskModeUrl", url);
			data.put("kioskModeUrlResetInterval", urlResetInterval);
			data.put("kioskModeUrlClearCache", urlResetClearCache);
			data.put("kioskModeUrlSameOrigin", urlSameOrigin);
			data.put("kioskModeAutoStart", kioskModeAutoStart);
			data.put("kioskModeUrlWhitelist", urlWhitelist);
			data.put("kioskModeUrlBlacklist", urlBlacklist);
			data.put("kioskOrientation", kioskOrientation);
			data.put("kioskDisableVolumeKeys", disableVolumeKeys);
			data.put("kioskDisablePowerKey", disablePowerKey);
			data.put("kioskDisableHomeButton", disableHomeButton);
			data.put("kioskDisableNavigationBar", disableNavigationBar);
			data.put("kioskWhitelistedPackages", whitelistedPackages);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return data;
	}
	
	/**
	 * Launch intents for kiosk packages, keyed by package name. A null value records a package
	 * that is installed but has no launch intent. clearAppPolicyCache empties it.
	 */
	private static HashMap<String,Intent> startIntentCache = new HashMap<String,Intent>(5);
	
	/**
	 * Builds the kiosk entry shown ahead of the rule results, or returns null when there is none.
	 * Each entry returned here has status 1, so the kiosk state never makes the device
	 * non-compliant. The title and text describe the start mode and schedule, and the intent data
	 * carries what a tap should open.
	 */
	private static PolicyStatus[] getActionPolicyStatus() {
		
		JSONObject settings = getKioskModeSettings();
		
		if(settings==null) {
			Log.e("ApptecProfile::getActionPolicyStatus", "settings object is null");
			return null;
		}

		boolean kioskModeEnabled = settings.optBoolean("kioskModeEnabled",false);
		
		if(!kioskModeEnabled) {
			return null;
		}
		
		// From API 22, kiosk mode needs usage data access; without it, only a warning entry is
		// returned.
		if(kioskModeEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
			boolean granted = UsageDataAccess.isUsageDataAccessEnabled(ApptecClientService.instance);
			if(!granted){
				return new PolicyStatus[]{
						new PolicyStatus(R.drawable.red_cross, 
								1, 
								"Kiosk Mode not available", 
								"Usage data access must be enabled", 
								null, 
								0, 
								36 )
				};
			}
		}
		
		String mode = settings.optString("kioskModeAppType", "");
		boolean autoStart = settings.optBoolean("kioskModeAutoStart", false);
		
		// After the user has left kiosk mode manually with auto start on, only a tap-to-enable
		// entry is returned; with auto start off, the normal start entry is shown instead.
		boolean kioskModeManuallyDisabled = ApptecPreferences.getPreferenceAsBoolean("KioskModeManuallyDisabled",false);
	
		if(kioskModeManuallyDisabled && !mode.equals("") && autoStart) {		
			return new PolicyStatus[]{
					new PolicyStatus(R.drawable.red_cross, 
							1, 
							"Kiosk Mode", 
							"Kiosk Mode has been disabled. Tap to enable Kiosk Mode", 
							null, 
							0, 
							29 )
			};
		}
		
		boolean installed;
		
		if(mode.equals("package")) {
			String packageName = settings.optString("kioskModePackageName", "");
			if(!packageName.equals("")) {
								
				installed = false;
				
				// A cache hit means the package was found earlier, even when the intent cached for
				// it is null.
				if(startIntentCache.containsKey(packageName) && startIntentCache.containsKey(packageName)) {
					installed = true;
				}else {
					PackageManager pm = ApptecClientService.instance.getPackageManager();
					
					try {
						// getApplicationInfo throws NameNotFoundException for a missing package,
						// which leaves installed false and removes any stale cache entry.
						pm.getApplicationInfo(packageName, 0);
						installed = true;
						// The launch intent can be null for a package with no launcher activity;
						// it is stored anyway so the next call skips the lookup.
						Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
						startIntentCache.put(packageName, launchIntent);
					} catch (PackageManager.NameNotFoundException e) {
						startIntentCache.remove(packageName);
					}
				}
				
				if(installed) {
					Intent start = startIntentCache.get(packageName);

					// The package is installed but cannot be launched, so the entry offers no
					// action.
					if(start==null) {
						String[] kioskModeIntentData = new String[]{};
						return new PolicyStatus[]{
								new PolicyStatus(R.drawable.red_cross, 
										1, 
										"Kiosk Mode", 
										"Package "+packageName+" isn't launchable", 
										kioskModeIntentData, 
										0, 
										28 )
						};
					}else {
						// kioskUseTimer was stored as a string; optBoolean still reads "true" as
						// true.
						boolean scheduledMode = settings.optBoolean("kioskUseTimer", false);
						String title = "Start Kiosk Mode - Auto Start is disabled";
						String text = "Start "+packageName + " in Kiosk Mode";
						if(autoStart) {
							title = "Start Kiosk Mode - Auto Start is enabled";
						}
						
						// The schedule goes into the title only when the timer settings parse;
						// otherwise the plain start title stays.
						if(scheduledMode) {
							String[] time = getKioskModeStartAndEndTime(settings);
							if(time!=null) {
								if(autoStart)
									title = "Scheduled Kiosk Mode - Begin: "+time[0]+" End: "+time[1];
								else
									title = "Scheduled Kiosk Mode - Auto Start Disabled - Begin: "+time[0]+" End: "+time[1];
							}
						}
						
						String action = "startIntent!";
						
						String[] kioskModeIntentData = new String[]{
								action,
								packageName,
								"FLAG_ACTIVITY_SINGLE_TOP",
								"FLAG_ACTIVITY_CLEAR_TOP"
						};
						
						return new PolicyStatus[]{
								new PolicyStatus(R.drawable.checkmark,
										1, 
										title, 
										text, 
										kioskModeIntentData, 
										0, 
										28 )
						};
					}
				}else {
					String[] kioskModeIntentData = new String[]{};
					return new PolicyStatus[]{
							new PolicyStatus(R.drawable.red_cross, 
									1, 
									"Kiosk Mode", 
									"Couldn't find package "+packageName+" for Kiosk Mode", 
									kioskModeIntentData, 
									0, 
									28 )
					};
				}
			}			
		}else if(mode.equals("url")) {
			// URL mode always yields a start entry, because the URL has a default.
			String url = settings.optString("kioskModeUrl", "http://www.kiosk-default.example");
			
			boolean scheduledMode = settings.optBoolean("kioskUseTimer", false);
			String title = "Start Kiosk Mode - Auto Start is disabled";
			String text = "Open URL "+ url + " in Kiosk Mode";
			if(autoStart) {
				title = "Start Kiosk Mode - Auto Start is enabled";
			}
			
			if(scheduledMode) {
				String[] time = getKioskModeStartAndEndTime(settings);
				if(time!=null) {
					if(autoStart)
						title = "Scheduled Kiosk Mode - Begin: "+time[0]+" End: "+time[1];
					else
						title = "Scheduled Kiosk Mode - Auto Start Disabled - Begin: "+time[0]+" End: "+time[1];
				}
			}
			
			
			
			String[] kioskModeIntentData = new String[]{
					"com.belnenor.android.mdm.safe.ui.ApptecKioskModeActivity.class",
					"view;webview",
					"url;"+url,
					"FLAG_ACTIVITY_SINGLE_TOP",
					"FLAG_ACTIVITY_CLEAR_TOP"
			};
			return new PolicyStatus[]{
					new PolicyStatus(R.drawable.checkmark, 
							1, 
							title, 
							text, 
							kioskModeIntentData, 
							0, 
							28 )
			};
		}

		// Reached in package mode when the package name is empty.
		return null;
	}
	
	
	/**
	 * Returns today's kiosk window as {"HH:MM","HH:MM"}, start then end, or null in three cases.
	 * These are: the timer is off; the start is not "H:MM" or "H" within 0–23 and 0–59; or the
	 * duration is not a positive whole number of minutes. Durations above 1440 minutes are capped
	 * at 1440. Example: start "22:30" with duration "120" gives {"22:30","00:30"}, and start "7"
	 * with duration "1440" gives {"07:00","07:00"}.
	 */
	private static String[] getKioskModeStartAndEndTime(JSONObject settings) {
		boolean scheduledMode = settings.optBoolean("kioskUseTimer", false);

		if(!scheduledMode)
			return null;
		
		String time = settings.optString("kioskTimerStart", null);
		String durationString = settings.optString("kioskTimerDuration", "0");

		int timeHour = -1;
		int timeMinute = -1;
		int duration = -1;

		// "8:5" parses to 08:05, while "8:05:00" splits into three parts and is rejected.
		if(time.contains(":")) {
			String explodedTime[] = time.split(":");
			try {
				// Non-numeric parts throw NumberFormatException, which is swallowed and leaves the
				// -1 sentinels in place.
				if(explodedTime.length==2) {

					int tmpHour = Integer.parseInt(explodedTime[0]);
					int tmpMinute = Integer.parseInt(explodedTime[1]);
					
					if(tmpHour>=0 && tmpHour<=23 && tmpMinute>=0 && tmpMinute<=59) {
						timeHour = tmpHour;
						timeMinute = tmpMinute;
					}
				}

			}catch(Exception e) {
				
			}
		}else {
			// A bare hour such as "9" means 09:00.
			try {
				int tmpHour = Integer.parseInt(time);
				int tmpMinute = 0;
				if(tmpHour>=0 && tmpHour<=23 && tmpMinute>=0 && tmpMinute<=59) {
					timeHour = tmpHour;
					timeMinute = tmpMinute;
				}

			}catch(Exception e) {
				
			}
		}

		// Sentinels left by a failed parse switch the schedule off.
		if(timeHour<0 || timeMinute<0) {
			scheduledMode = false;
		}

		try{
			int tmpDuration = Integer.parseInt(durationString);
			if(tmpDuration>0) {
				// 1440 minutes is one full day.
				if(tmpDuration>24*60) {
					tmpDuration = 24*60;
				}
				duration = tmpDuration;
			}
		}catch(Exception e) {
			
		}

		if(duration<0) {
			scheduledMode = false;
		}
		
		if(!scheduledMode)
			return null;
		
		// Calendar.getInstance holds the current local date and time; only the hour and minute are
		// replaced, and add rolls over into the next day when the window crosses midnight.
		Calendar startTime = Calendar.getInstance();
		
		startTime.set(Calendar.HOUR_OF_DAY, timeHour);
		startTime.set(Calendar.MINUTE, timeMinute);
	
		int startHour = startTime.get(Calendar.HOUR_OF_DAY);
		int startMinute = startTime.get(Calendar.MINUTE);
		
		startTime.add(Calendar.MINUTE, duration);
		
		int endHour = startTime.get(Calendar.HOUR_OF_DAY);
		int endMinute = startTime.get(Calendar.MINUTE);
		
		// Pads each part to two digits by hand, so 7 becomes "07".
		String endHourString = String.valueOf(endHour);
		if(endHour < 10) {
			endHourString = "0"+endHourString;
		}

		String endMinuteString = String.valueOf(endMinute);
		if(endMinute < 10) {
			endMinuteString = "0"+endMinuteString;
		}

		String startHourString = String.valueOf(startHour);
		if(startHour < 10) {
			startHourString = "0"+startHourString;
		}

		String startMinuteString = String.valueOf(startMinute);
		if(startMinute < 10) {
			startMinuteString = "0"+startMinuteString;
		}
		
		return new String[] {startHourString+":"+startMinuteString, endHourString+":"+endMinuteString};
	}
	
	//ist das gerät compliant ?
	private static void saveComplianceStatus(boolean status, boolean reset){
		
		// Persists the compliance flag and keeps notCompliantSince in step with it; that value is
		// the epoch second since which the device is non-compliant, with 0 meaning compliant.
		// reset forces the restamp or the clear even when the status did not change.
		boolean oldStatus = ApptecPreferences.getPreferenceAsBoolean("isDeviceCompliant", false);
		ApptecPreferences.savePreference("isDeviceCompliant", String.valueOf(status));
		
		//Hole Daten zum Zeitpunkt seit wann Device nicht Compliant
		Long ncs = Long.valueOf(ApptecPreferences.getPreference("notCompliantSince", "0"));
		
		// Compliance hat sich geändert oder device wurde jetzt zum ersten mal nicht compliant
		// oder das ganze wird zurückgesetzt und device ist nicht compliant
		if((oldStatus&&!status) || (!status && ncs==0) || (reset && !status)){
			// Entered on a change from compliant to non-compliant, on a non-compliant result with
			// no timestamp yet, or on a reset while non-compliant. Example: oldStatus true and
			// status false at epoch second 1000 store notCompliantSince "1000". With
			// security-outOfComplianceTime 3600, OutOfComplianceAction is then scheduled 3,600,000
			// ms ahead.
			String notCompliantSince = String.valueOf(System.currentTimeMillis() / 1000L);
			ApptecPreferences.savePreference("notCompliantSince", notCompliantSince);
			ApptecPreferences.savePreference("lastNotCompliantFractionDenominator", "1");
			
			// device became not compliant
			// lets schedule action, or reschedule new action
			int outOfComplianceTime = ApptecPreferences.loadProfileSettingAsInt("security-outOfComplianceTime", 0);
			// The setting is in seconds, since it is multiplied by 1000 for the delay; a value of
			// 0 or less schedules nothing.
			if(outOfComplianceTime>0){
				
				ApptecClientService.instance.scheduleTask(outOfComplianceTime*1000, new OutOfComplianceAction(),true);
			}
		}
		
		// Clears the timestamp whenever the device is compliant and a timestamp is still set, as
		// well as on a change into compliance or on a reset.
		if((!oldStatus&&status) || (status&&ncs!=0) || (reset && status)){
			ApptecPreferences.savePreference("notCompliantSince", "0");
			ApptecPreferences.savePreference("lastNotCompliantFractionDenominator", "1");
		}
		
		// The notification is refreshed only when the status changed or on a reset.
		if(oldStatus!=status || reset) {
			ApptecNotifications.updateComplianceNotification();
		}
	}
	
	/**
	 * Stores a minimal set of profile settings and marks the device as being on the default
	 * profile. That mark makes every compliance check report non-compliant, with the reason
	 * "Device has no profile".
	 */
	public static void setEmptyProfile() {
		BasicNameValuePair[] keyValuePairs = new BasicNameValuePair[] {
				new BasicNameValuePair("poll-active","true"),
				new BasicNameValuePair("poll-interval","120"),
				new BasicNameValuePair("assetdata-autoUpdate","true"),
				new BasicNameValuePair("assetdata-interval","360"),
				new BasicNameValuePair("assetdata-cache","true"),
				new BasicNameValuePair("position-autoUpdate","false"),
				new BasicNameValuePair("security-disableCamera","false"),
				new BasicNameValuePair("password-enabled","false")
		};
		
		// The pairs first go into profileKeyValuePairs; the flush then writes and empties that
		// map.
		saveKeyValuePairsToProfile(keyValuePairs);
		flushProfileKeyValuePairs();
		ApptecPreferences.savePreference("default-profile", "true");
	}
	
	/**
	 * Reapplies the stored wifi list without a new profile. Because the stored list is passed as
	 * both the old and the new list, every entry counts as unchanged. createWifiNetwork then runs
	 * with check=true, so only networks that are no longer configured are created again, and
	 * nothing is deleted.
	 */
	public static void configureWiFiFromProfile(){
		
		String storedWiFiListBase64Encoded = ApptecPreferences.getPreference("wifiList", "");		
		String storedWiFiList = "";
		// A missing or undecodable preference leaves an empty string, which yields an empty map
		// and no action.
		try {
			storedWiFiList = new String(Base64.decode(storedWiFiListBase64Encoded, Base64.DEFAULT), "UTF8");
		}catch(Exception e){}
		
		compareWifiListToStoredOneAndDetermineActions(storedWiFiList,storedWiFiList);
	}
	
	/**
	 * Set while setLastProfile is running, so a call made meanwhile returns true at once instead
	 * of applying the stored profile a second time.
	 */
	private static boolean setLastProfile = false;
	
	/**
	 * When the check is requested, returns false without waiting if setProfile already holds its
	 * semaphore.
	 */
	public static boolean setLastProfile(boolean checkIfSemaphoreIsAvailable) {
		if(!checkIfSemaphoreIsAvailable) {
			return setLastProfile();
		}else {
			if(setProfile.availablePermits()==0) {
				return false;
			}
			return setLastProfile();
		}
	}
	
	/**
	 * Reapplies the last saved profile XML without saving it again. Returns false when no profile
	 * is stored and true at once if a reapply is already running; otherwise it returns
	 * setProfile's result.
	 */
	public static boolean setLastProfile() {
		if(setLastProfile)
			return true;
		
		setLastProfile = true;
		
		String xmlstring = ApptecPreferences.getPreference("profilexmlstring",null);
		
		if(xmlstring==null) {
			setLastProfile = false;
			return false;
		}
		
		// saveProfileIntoDatabase is false, so profilexmlstring keeps its current value; this call
		// can block on the setProfile semaphore.
		boolean result = setProfile(xmlstring,false);
		
		ApptecNotifications.updateComplianceNotification();
		ApptecNotifications.updateInstallAppNotification(false);
		
		// The flag is cleared only after the notifications, so the guard covers the whole reapply.
		setLastProfile = false;
				
		return result;
	}
	
	/**
	 * Applies the XML and stores it as the last profile.
	 */
	public static boolean setProfile(String xmlAsString) {
		return setProfile(xmlAsString, true);
	}
	
	/**
	 * Applies a profile in three phases. First every section of the XML is read into
	 * profileKeyValuePairs and apptecPreferencesCache, with each list section compared against the
	 * list still stored. Then both maps are written, and finally the helpers that configure the
	 * device run. The stored lists have to be read before savePreferences overwrites them, or each
	 * comparison would see the new list as unchanged. Any exception releases the semaphore, clears
	 * the preference cache and returns false.
	 */
	public static boolean setProfile(String xmlAsString, boolean saveProfileIntoDatabase){
		
		try {
			setProfile.acquire();
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		
		try {
			
			BasicNameValuePair[] data;


			Log.v("BelneNor: info", "set profile");
			
			ApptecAdminFunctions.resetCache();
			
			//Lösche alle Credential Requests
			ApptecCredentialRequest.removeAllRequests();
			
			//setzt password-passwordType-enforced auf false
			ApptecPreferences.saveProfileSetting("password-passwordType-enforced", "false");
						
			Document doc = ApptecProfileParser.parseProfile(xmlAsString);
			
			// The document may begin with comment nodes, which the loop below skips; a document
			// holding only comments makes root null and throws.
			Node root = doc.getFirstChild();
			
			while(root.getNodeName().equals("#comment")) {
				root = root.getNextSibling();
			}
			
			// HashMap für Preferences
			HashMap<String,String> apptecPreferencesCache;
			
			// Info Teil im Profil
			Node info = ApptecProfileParser.getNode("info", "apptecprofile",root, null);
			// The info and server sections are required: if getNode returns null for either, the
			// call on it throws and setProfile returns false. The other sections are null-checked.
			data = ApptecProfileParser.getAllValues(info.getChildNodes(),"info-");
			
			// A fresh map for each profile drops pairs collected by an earlier failed run. The
			// prefixes, such as "info-" and "server-", keep keys from different sections apart.
			profileKeyValuePairs = new HashMap<String,String>(100);
			apptecPreferencesCache = new HashMap<String,String>(20);

			if(saveProfileIntoDatabase) {
				apptecPreferencesCache.put("profilexmlstring", xmlAsString);
			}
						
			saveKeyValuePairsToProfile(data);
			
			// genereral teil im Profil
			Node server = ApptecProfileParser.getNode("server", "generalSettings", root, null);
			data = ApptecProfileParser.getAllValues(server.getChildNodes(),"server-");
			saveKeyValuePairsToProfile(data);			
			
			// Policy Regeln im Profil
			Node policyRules = ApptecProfileParser.getNode("policyRules", "apptecprofile",root, null);
			Node pollRules = ApptecProfileParser.getNode("poll", "policyRules",policyRules, null);
			if(pollRules!=null){
				data = ApptecProfileParser.getAllValues(pollRules.getChildNodes(),"poll-");
				saveKeyValuePairsToProfile(data);
			}
			
			Node assetRules = ApptecProfileParser.getNode("assetdata", "policyRules",policyRules, null);
			if(assetRules!=null){
				data = ApptecProfileParser.getAllValues(assetRules.getChildNodes(),"assetdata-");
				saveKeyValuePairsToProfile(data);
			}
			Node positionRules = ApptecProfileParser.getNode("position", "policyRules",policyRules, null);
			if(positionRules!=null){
				data = ApptecProfileParser.getAllValues(positionRules.getChildNodes(),"position-");
				saveKeyValuePairsToProfile(data);
			}
			Node connectionRules = ApptecProfileParser.getNode("connection", "policyRules",policyRules, null);
			if(connectionRules!=null){
				data = ApptecProfileParser.getAllValues(connectionRules.getChildNodes(),"connection-");
				saveKeyValuePairsToProfile(data);
			}
			Node security = ApptecProfileParser.getNode("security", "policyRules",policyRules, null);
			if(security!=null){
				data = ApptecProfileParser.getAllValues(security.getChildNodes(),"security-");
				saveKeyValuePairsToProfile(data);
			}
			// The security sub-sections are read only when security exists.
			if(security!=null){
				Node passwordRules = ApptecProfileParser.getNode("password", "security",security,null);
				if(passwordRules!=null){
					data = ApptecProfileParser.getAllValues(passwordRules.getChildNodes(),"password-");
					saveKeyValuePairsToProfile(data);
				}
			}

			if(security!=null){
				Node SafeBluetoothRestrictions = ApptecProfileParser.getNode("SafeBluetoothRestrictions", "security",security,null);
				if(SafeBluetoothRestrictions!=null){
					data = ApptecProfileParser.getAllValues(SafeBluetoothRestrictions.getChildNodes(),"SAFEbluetooth-");
					saveKeyValuePairsToProfile(data);
				}
			}
			if(security!=null){
				Node SafeRestrictions = ApptecProfileParser.getNode("SafeRestrictions", "security",security,null);
				if(SafeRestrictions!=null){
					data = ApptecProfileParser.getAllValues(SafeRestrictions.getChildNodes(),"SAFErestrictions-");
					saveKeyValuePairsToProfile(data);
				}
			}
			if(security!=null){
				Node SafeNetworkRestrictions = ApptecProfileParser.getNode("SafeNetworkRestrictions", "security",security,null);
				if(SafeNetworkRestrictions!=null){
					data = ApptecProfileParser.getAllValues(SafeNetworkRestrictions.getChildNodes(),"SAFEnetwork-");
					saveKeyValuePairsToProfile(data);
				}
			}
			
			//****
			// Nun die Richtlinien einstellungen (was wann passieren soll)
			//****
			
			Node policySettings = ApptecProfileParser.getNode("policySettings", "apptecprofile",root, null);
			
			// The later getNode calls receive policySettings as their parent even when it is null,
			// and their results are null-checked.
			if(policySettings!=null){
				data = ApptecProfileParser.getAllValues(policySettings.getChildNodes(),"policySettings-");
				saveKeyValuePairsToProfile(data);
			}
			
			// App Management einstellungen im Profil Speichern
			Node appManagement = ApptecProfileParser.getNode("appmanagement", "policySettings",policySettings, null);
			if(appManagement!=null){
				data = ApptecProfileParser.getAllValues(appManagement.getChildNodes(),"appmanagement-");
				saveKeyValuePairsToProfile(data);
			}
				
			// Both stay null unless a wifi node exists, which is what gates the wifi actions after
			// saving.
			String storedWiFiList = null;
			String newWiFiList = null;
			
			//Wifi Liste im Profil speichern
			Node wifiNode = ApptecProfileParser.getNode("wifi", "policySettings",policySettings, null);						
			if(wifiNode!=null){
				try {
					
					String storedWiFiListBase64Encoded = ApptecPreferences.getPreference("wifiList", "");						
					try {
						storedWiFiList = new String(Base64.decode(storedWiFiListBase64Encoded, Base64.DEFAULT), "UTF8");
					} catch (Exception e) {
						storedWiFiList = "";						
					}						
					// The parsed array holds objects whose values are each Base64; the whole array
					// string is Base64-encoded once more for storage.
					newWiFiList = ApptecProfileParser.getAllSubnodesForNodeAsBase64EncodedJSONArray(wifiNode.getChildNodes()).toString();
					String newWifiListAsBase64EncodedString =  Base64.encodeToString(newWiFiList.getBytes( "UTF8" ), Base64.NO_WRAP);
					apptecPreferencesCache.put("wifiList", newWifiListAsBase64EncodedString);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
			
			
			// Each comparison result stays null when its section is missing, when the version
			// check fails or when an exception occurs; a null result later deletes all items of
			// that kind.
			CompareResult crAPN = null;
			//APN Liste im Profil speichern
			if(ApptecDeviceInfo.isSamsungSafeInstalled(null)>=2000){
				// Below version 2000 the stored apnlist is left untouched and crAPN stays null.
				Node apnsNode = ApptecProfileParser.getNode("apns", "policySettings",policySettings, null);
				if(apnsNode!=null){
					try {
						
						String storedAPNListBase64Encoded = ApptecPreferences.getPreference("apnlist", "");							
						String storedAPNList = "";
						try {
							storedAPNList = new String(Base64.decode(storedAPNListBase64Encoded, Base64.DEFAULT), "UTF8");
						} catch (Exception e) {
							
						}							
						String newAPNList = ApptecProfileParser.getAllSubnodesForNodeAsBase64EncodedJSONArray(apnsNode.getChildNodes()).toString();							
						String newAPNListAsBase64EncodedString =  Base64.encodeToString(newAPNList.getBytes( "UTF8" ), Base64.NO_WRAP);
						apptecPreferencesCache.put("apnlist", newAPNListAsBase64EncodedString);
						crAPN = compareToJSONLists(storedAPNList, newAPNList, null);
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					// An absent section stores an empty list, so the next profile compares against
					// nothing.
					apptecPreferencesCache.put("apnlist", "");
				}
			}
			
			CompareResult crEMAIL = null;
			//Email Liste im Profil speichern
			if(ApptecDeviceInfo.isSamsungSafeInstalled(null)>=2000){
				Node emailAccsNode = ApptecProfileParser.getNode("emailAccs", "policySettings",policySettings, null);
				if(emailAccsNode!=null){
					try {
						
						String storedListBase64Encoded = ApptecPreferences.getPreference("emailaccslist", "");								
						String storedList = "";
						
						try {
							storedList = new String(Base64.decode(storedListBase64Encoded, Base64.DEFAULT), "UTF8");
						} catch (Exception e) {

						}
						ArrayList<String> dontReplaceNewLine = new ArrayList<String>();
						dontReplaceNewLine.add("signature");
						String newList = ApptecProfileParser.getAllSubnodesForNodeAsBase64EncodedJSONArray(emailAccsNode.getChildNodes(),dontReplaceNewLine).toString();							
						String newListAsBase64EncodedString =  Base64.encodeToString(newList.getBytes( "UTF8" ), Base64.NO_WRAP);
						apptecPreferencesCache.put("emailaccslist", newListAsBase64EncodedString);
						crEMAIL = compareToJSONLists(storedList, newList, null);
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					apptecPreferencesCache.put("emailaccslist", "");
				}
			}

			CompareResult crEXCHANGE = null;
			//Exchange Konten Liste im Profil speichern
			if(ApptecDeviceInfo.isSamsungSafeInstalled(null)>=1000){
				Node exchangeAccsNode = ApptecProfileParser.getNode("exchangeAccs", "policySettings",policySettings, null);
				if(exchangeAccsNode!=null){
					try {
						
						String storedListBase64Encoded = ApptecPreferences.getPreference("exchangeaccslist", "");							
						String storedList = "";
						
						try {
							storedList = new String(Base64.decode(storedListBase64Encoded, Base64.DEFAULT), "UTF8");
						} catch (Exception e) {

						}
						ArrayList<String> dontReplaceNewLine = new ArrayList<String>();
						dontReplaceNewLine.add("signature");
						String newList = ApptecProfileParser.getAllSubnodesForNodeAsBase64EncodedJSONArray(exchangeAccsNode.getChildNodes(),dontReplaceNewLine).toString();							
						String newListAsBase64EncodedString =  Base64.encodeToString(newList.getBytes( "UTF8" ), Base64.NO_WRAP);
						apptecPreferencesCache.put("exchangeaccslist", newListAsBase64EncodedString);
						// A change to email, username, server or domain makes compareToJSONLists
						// report the account as deleted and added rather than changed.
						crEXCHANGE = compareToJSONLists(storedList, newList, new String[]{"email","username","server","domain"});
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					apptecPreferencesCache.put("exchangeaccslist", "");
				}
			}
			
			CompareResult crVPN = null;
			//VPN Liste im Profil speichern
			Node vpnNode = ApptecProfileParser.getNode("vpns", "policySettings",policySettings, null);
			// VPN profiles are sorted by their Base64-encoded connectionType: 10 goes to the cisco
			// list, 70 to openvpnVPNs, and 20 to 60 in steps of ten to otherVPNs. Other types, and
			// entries that fail to decode, are dropped. Only otherVPNs is compared with the stored
			// list; the first two are stored whole.
			if(vpnNode!=null){
				try {
					
					ArrayList<String> dontReplaceNewLine = new ArrayList<String>();
					dontReplaceNewLine.add("dontReplaceNewLine");
					JSONArray ja = ApptecProfileParser.getAllSubnodesForNodeAsBase64EncodedJSONArray(vpnNode.getChildNodes(),dontReplaceNewLine);
					
					JSONArray ciscoVPNs = new JSONArray();
					JSONArray openvpnVPNs = new JSONArray();
					JSONArray otherVPNs = new JSONArray();
					
					boolean isOpenVPNForAndroidUsed = false;
					boolean isOpenVPNConnectUsed = false;
					
					for(int i=0;i<ja.length();i++){
						
						
						JSONObject vpnProfile = ja.getJSONObject(i);
						
						try {
							
							//ConnectionType laden
							int type = Integer.parseInt(new String(Base64.decode(vpnProfile.getString("connectionType"), Base64.DEFAULT)));
							
							if(type==10)	
								ciscoVPNs.put(vpnProfile);
							else if(type==70) { 
								openvpnVPNs.put(vpnProfile);
								
								
								// For type 70 the decoded client package name sets one of the two
								// flags below; any other package name sets neither.
								String packagename = new String(Base64.decode(vpnProfile.optString("OpenVPNClientApp",""), Base64.NO_WRAP));
								
								if(packagename.equals("de.blinkt.openvpn")) {
									isOpenVPNForAndroidUsed = true;
								}else if(packagename.equals("net.openvpn.openvpn")) {
									isOpenVPNConnectUsed = true;
								}
								
								
							}else if(type==20 ||
									type==30 ||
									type==40 ||
									type==50 ||
									type==60)
								otherVPNs.put(vpnProfile);
							
						}catch(Exception e1){}
					}
					
					// These lists use Base64.DEFAULT, which adds line breaks; the stored
					// othervpnlist is read back with DEFAULT decoding, which accepts them.
					String newCiscoVPNList = ciscoVPNs.toString();							
					String newCiscoVPNListAsBase64EncodedString =  Base64.encodeToString(newCiscoVPNList.getBytes( "UTF8" ), Base64.DEFAULT);
					
					String newOpenVPNList = openvpnVPNs.toString();							
					String newOpenVPNListAsBase64EncodedString =  Base64.encodeToString(newOpenVPNList.getBytes( "UTF8" ), Base64.DEFAULT);
					
					apptecPreferencesCache.put("ciscovpnlist", newCiscoVPNListAsBase64EncodedString);
					
					// The flag is "true" when at least one type 10 profile was found.
					if(ciscoVPNs.length()>0){
						apptecPreferencesCache.put("hasCiscoProfileVPN", "true");
					}else{
						apptecPreferencesCache.put("hasCiscoProfileVPN", "false");
					}
					
					apptecPreferencesCache.put("openvpnlist", newOpenVPNListAsBase64EncodedString);
					
					
					if(isOpenVPNForAndroidUsed) {
						apptecPreferencesCache.put("hasOpenVPNForAndroidProfiles", "true");
					}else {
						apptecPreferencesCache.put("hasOpenVPNForAndroidProfiles", "false");
					}
					
					if(isOpenVPNConnectUsed) {
						apptecPreferencesCache.put("hasOpenVPNConnectProfiles", "true");
					}else {
						apptecPreferencesCache.put("hasOpenVPNConnectProfiles", "false");
					}
					
					String storedOtherVPNListBase64Encoded = ApptecPreferences.getPreference("othervpnlist", "");							
					String storedOtherVPNList = "";
					
					try {
						storedOtherVPNList = new String(Base64.decode(storedOtherVPNListBase64Encoded, Base64.DEFAULT), "UTF8");
					} catch (Exception e) {

					}							
					
					String otherVPNList = otherVPNs.toString();							
					String newOtherVPNListAsBase64EncodedString =  Base64.encodeToString(otherVPNList.getBytes( "UTF8" ), Base64.DEFAULT);
					
					apptecPreferencesCache.put("othervpnlist", newOtherVPNListAsBase64EncodedString);						
					// Only the type 20–60 list produces the crVPN result that drives the VPN apply
					// step.
					crVPN = compareToJSONLists(storedOtherVPNList, otherVPNList, null);
							
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				
				// Without a vpns node, the cisco and openvpn lists and flags are cleared.
				// othervpnlist keeps its old value, while crVPN stays null, which later triggers
				// deleteAllVPNs. The empty password requirement is put straight into the map,
				// because saveKeyValuePairsToProfile would drop an empty value.
				apptecPreferencesCache.put("hasCiscoProfileVPN", "false");
				apptecPreferencesCache.put("ciscovpnlist", "");
				apptecPreferencesCache.put("hasOpenVPNConnectProfiles", "false");
				apptecPreferencesCache.put("hasOpenVPNForAndroidProfiles", "false");
				apptecPreferencesCache.put("openvpnlist", "");

				// Passwort ist nicht erforderlich
				profileKeyValuePairs.put("password-passwordType-required", "");
			}
			
			
			// Touchdown Einstellungen im Profil speichern
			Node touchdown = ApptecProfileParser.getNode("touchdown", "policySettings",policySettings, null);
			// The touchdown values are read with the same dontReplaceNewLine list as the VPN
			// section.
			if(touchdown!=null){
				ArrayList<String> dontReplaceNewLine = new ArrayList<String>();
				dontReplaceNewLine.add("dontReplaceNewLine");
				data = ApptecProfileParser.getAllValues(touchdown.getChildNodes(),"touchdown-",dontReplaceNewLine);
				saveKeyValuePairsToProfile(data);
			}
			
			// Ikarus Einstellungen im Profil Speichern
			Node ikarus = ApptecProfileParser.getNode("ikarus", "policySettings",policySettings, null);
			if(ikarus!=null){
				data = ApptecProfileParser.getAllValues(ikarus.getChildNodes(),"ikarus-");
				saveKeyValuePairsToProfile(data);
			}
			
			// Anyconnect Einstellungen im Profil Speichern
			Node anyconnect = ApptecProfileParser.getNode("anyconnect", "policySettings", policySettings, null);
			if(anyconnect!=null){
				data = ApptecProfileParser.getAllValues(anyconnect.getChildNodes(),"anyconnect-");
				saveKeyValuePairsToProfile(data);
			}
			
			// Cloudstorage Einstellungen im Profil Speichern
			Node cloudstorage = ApptecProfileParser.getNode("cloudstorage", "policySettings", policySettings, null);
			if(cloudstorage!=null){
				data = ApptecProfileParser.getAllValues(cloudstorage.getChildNodes(),"cloudstorage-");
				saveKeyValuePairsToProfile(data);
			}

			// Containerdivide Einstellungen im Profil Speichern
			Node containerDivide = ApptecProfileParser.getNode("containerdivide", "policySettings", policySettings, null);
			if(containerDivide!=null){
				data = ApptecProfileParser.getAllValues(containerDivide.getChildNodes(),"containerdivide-");
				saveKeyValuePairsToProfile(data);
			}
			
			// ContainerSecurePIM Einstellungen im Profil Speichern
			Node containerSecurePIM = ApptecProfileParser.getNode("containersecurepim", "policySettings", policySettings, null);
			if(containerSecurePIM!=null){
				data = ApptecProfileParser.getAllValues(containerSecurePIM.getChildNodes(),"containersecurepim-");
				saveKeyValuePairsToProfile(data);
			}
			
			// App Management einstellungen im Profil Speichern
			appManagement = ApptecProfileParser.getNode("appmanagement", "policySettings", policySettings, null);
			if(appManagement!=null){
				data = ApptecProfileParser.getAllValues(appManagement.getChildNodes(),"appmanagement-");
				saveKeyValuePairsToProfile(data);
				
				// Each list arrives as one Base64 text block, decoded with the platform charset
				// into a string under an apps- key; a missing node leaves that key out of the map.
				Node blacklist = ApptecProfileParser.getNode("blacklist", "appmanagement", appManagement, null);
				if(blacklist!=null){
					String tmpbl = blacklist.getTextContent();
					if(tmpbl!=null){
						String blacklistcsv = new String(Base64.decode(tmpbl.getBytes(), Base64.DEFAULT));
						profileKeyValuePairs.put("apps-blacklist",blacklistcsv);
					}
				}
				
				Node blockedlist = ApptecProfileParser.getNode("blockedlist", "appmanagement", appManagement, null);
				if(blockedlist!=null){
					String tmpbl = blockedlist.getTextContent();
					if(tmpbl!=null){
						String blockedlistcsv = new String(Base64.decode(tmpbl.getBytes(), Base64.DEFAULT));
						profileKeyValuePairs.put("apps-blockedlist",blockedlistcsv);
					}
				}
				
				Node unblockedlist = ApptecProfileParser.getNode("unblockedlist", "appmanagement", appManagement, null);
				if(unblockedlist!=null){
					String tmpunbl = unblockedlist.getTextContent();
					if(tmpunbl!=null){
						String unblockedlistcsv = new String(Base64.decode(tmpunbl.getBytes(), Base64.DEFAULT));
						profileKeyValuePairs.put("apps-unblockedlist",unblockedlistcsv);
					}
				}
								
				Node whitelist = ApptecProfileParser.getNode("whitelist", "appmanagement", appManagement, null);
				if(whitelist!=null){
					String tmpwl = whitelist.getTextContent();
					if(tmpwl!=null){
						String whitelistcsv = new String(Base64.decode(tmpwl.getBytes(), Base64.DEFAULT));
						profileKeyValuePairs.put("apps-whitelist",whitelistcsv);							
					}
				}

				
				Node mandatory = ApptecProfileParser.getNode("mandatory", "appmanagement", appManagement, null);
				if(mandatory!=null){
					String tmpml = mandatory.getTextContent();
					if(tmpml!=null){
						String mandatorycsv = new String(Base64.decode(tmpml.getBytes(), Base64.DEFAULT));
						profileKeyValuePairs.put("apps-mandatory",mandatorycsv);							
					}
				}
				
				Node catalog = ApptecProfileParser.getNode("catalog", "appmanagement", appManagement, null);
				if(catalog!=null){
					String tmpml = catalog.getTextContent();
					if(tmpml!=null){
						String catalogcsv = new String(Base64.decode(tmpml.getBytes(), Base64.DEFAULT));
						profileKeyValuePairs.put("apps-catalog",catalogcsv);
					}
				}
			}
			
			//kioskMode from profile
			Node kioskMode = ApptecProfileParser.getNode("kioskMode", "policySettings", policySettings, null);
			// The kiosk node holds Base64 JSON whose values are each Base64 again; both layers are
			// decoded, so kioskModeSettings holds plain JSON. Missing or broken data stores "[]",
			// which getKioskModeSettings treats as kiosk mode off.
			if(kioskMode!=null){
				
				try {
				
					String kioskDataBase64JSON = kioskMode.getTextContent();
						
					String kioskDataJSON = new String(Base64.decode(kioskDataBase64JSON, Base64.DEFAULT));
					
					JSONObject kioskData = new JSONObject(kioskDataJSON);

					// Each value is replaced under its own key; a value that is not valid Base64
					// throws and sends the whole block to "[]".
					Iterator iterator = kioskData.keys();

					while(iterator.hasNext()) {
						String key = (String) iterator.next();
						String base64Decoded = new String(Base64.decode(kioskData.getString(key), Base64.DEFAULT));
						kioskData.put(key, base64Decoded);
					}
					
					kioskDataJSON = kioskData.toString();
					
					profileKeyValuePairs.put("kioskModeSettings", kioskDataJSON);
				}catch(Exception e) {
					e.printStackTrace();
					profileKeyValuePairs.put("kioskModeSettings", "[]");
				}
				
			}else {
				profileKeyValuePairs.put("kioskModeSettings", "[]");
			}
			
			
			//Samsung Knox einstellungen im Profil Speichern
			
			CompareResult crKNOXEXCHANGE = null;
			CompareResult crKNOXEMAIL = null;
			boolean knoxEnabled = false;
			
			// The knox section is ignored unless isSamsungKnoxInstalled reports 2000 or more.
			Node samsungknox = ApptecProfileParser.getNode("samsungknox", "policySettings", policySettings, null);
			if(ApptecDeviceInfo.isSamsungKnoxInstalled(null)<2000)
				samsungknox = null;
			
			// When the section is present, knoxcontainerenabled becomes "true" and knoxEnabled is
			// set. When it is absent, the knox lists are emptied only if the version check passes,
			// and the flag is saved as "false".
			if(samsungknox!=null){

				apptecPreferencesCache.put("knoxcontainerenabled", "true");

				knoxEnabled = true;
				
				//passcode lock
				Node samsungknoxpasscodesettings = ApptecProfileParser.getNode("passcode", "samsungknox", samsungknox, null);
				if(samsungknoxpasscodesettings!=null){
					data = ApptecProfileParser.getAllValues(samsungknoxpasscodesettings.getChildNodes(),"knoxpasscode-");
					saveKeyValuePairsToProfile(data);
				}
				
				//restrictions (blocked features)
				Node samsungknoxrestrictions = ApptecProfileParser.getNode("restrictions", "samsungknox", samsungknox, null);
				if(samsungknoxrestrictions!=null){
					data = ApptecProfileParser.getAllValues(samsungknoxrestrictions.getChildNodes(),"knoxrestrictions-");
					saveKeyValuePairsToProfile(data);
				}
				
				//knox mandatory apps
				Node mandatoryKnoxApps= ApptecProfileParser.getNode("mandatory", "samsungknox", samsungknox, null);
				if(mandatoryKnoxApps!=null){
					String tmpma = mandatoryKnoxApps.getTextContent();
					if(tmpma!=null){
						String mandatorycsv = new String(Base64.decode(tmpma.getBytes(), Base64.DEFAULT));
						// The decoded text is stored under knoxapps-mandatory, next to the regular
						// apps- keys.
						profileKeyValuePairs.put("knoxapps-mandatory",mandatorycsv);							
					}
				}

				
				Node emailAccsNode = ApptecProfileParser.getNode("emailAccs", "samsungknox", samsungknox, null);
				if(emailAccsNode!=null){
					try {
						String storedListBase64Encoded = ApptecPreferences.getPreference("knoxemailaccslist", "");
						
						String storedList = "";
						try {
							storedList = new String(Base64.decode(storedListBase64Encoded, Base64.DEFAULT), "UTF8");
						}catch(Exception e){}
						
						ArrayList<String> dontReplaceNewLine = new ArrayList<String>();
						dontReplaceNewLine.add("signature");
						
						String newList = ApptecProfileParser.getAllSubnodesForNodeAsBase64EncodedJSONArray(emailAccsNode.getChildNodes(),dontReplaceNewLine).toString();
						String newListAsBase64EncodedString =  Base64.encodeToString(newList.getBytes( "UTF8" ), Base64.NO_WRAP);
						apptecPreferencesCache.put("knoxemailaccslist", newListAsBase64EncodedString);
						crKNOXEMAIL = compareToJSONLists(storedList, newList, null);
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					apptecPreferencesCache.put("knoxemailaccslist", "");
				}
				
				//Knox Exchange Liste im Profil speichern
				Node exchangeAccsNode = ApptecProfileParser.getNode("exchangeAccs", "samsungknox", samsungknox, null);
				if(exchangeAccsNode!=null){
					try {
						String storedListBase64Encoded = ApptecPreferences.getPreference("knoxexchangeaccslist", "");							
						String storedList = "";
						try {
							storedList = new String(Base64.decode(storedListBase64Encoded, Base64.DEFAULT), "UTF8");
						}catch(Exception e){}
						
						ArrayList<String> dontReplaceNewLine = new ArrayList<String>();
						dontReplaceNewLine.add("signature");
						
						String newList = ApptecProfileParser.getAllSubnodesForNodeAsBase64EncodedJSONArray(exchangeAccsNode.getChildNodes(),dontReplaceNewLine).toString();
						String newListAsBase64EncodedString =  Base64.encodeToString(newList.getBytes( "UTF8" ), Base64.NO_WRAP);
						apptecPreferencesCache.put("knoxexchangeaccslist", newListAsBase64EncodedString);
						// The same protected fields as for regular exchange accounts turn an edit
						// into a delete plus add.
						crKNOXEXCHANGE = compareToJSONLists(storedList, newList, new String[]{"email","username","server","domain"});
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					apptecPreferencesCache.put("knoxexchangeaccslist", "");
				}
				
				//Knox VPN Einstellungen im Profil speichern
				Node knoxVpnNode = ApptecProfileParser.getNode("vpns", "samsungknox", samsungknox, null);
				if(knoxVpnNode!=null){
					
					try {
						
						ArrayList<String> dontReplaceNewLine = new ArrayList<String>();
						dontReplaceNewLine.add("dontReplaceNewLine");
						
						// Only connection types 20 to 60 are kept for the knox VPN list.
						JSONArray ja = ApptecProfileParser.getAllSubnodesForNodeAsBase64EncodedJSONArray(knoxVpnNode.getChildNodes(),dontReplaceNewLine);							
						JSONArray otherVPNs = new JSONArray();							
						for(int i=0;i<ja.length();i++){								
							JSONObject vpnProfile = ja.getJSONObject(i);
							try{									
								//ConnectionType laden
								int type = Integer.parseInt(new String(Base64.decode(vpnProfile.getString("connectionType"), Base64.DEFAULT)));
								
								if(type==20 ||
										type==30 ||
										type==40 ||
										type==50 ||
										type==60)
									otherVPNs.put(vpnProfile);
								
							}catch(Exception e1){}
						}
						
						String storedOtherVPNListBase64Encoded = ApptecPreferences.getPreference("knoxothervpnlist", "");							
						String storedOtherVPNList = "";							
						try {
							storedOtherVPNList = new String(Base64.decode(storedOtherVPNListBase64Encoded,Base64.DEFAULT), "UTF8");
						} catch (Exception e) {
						}
						
						String otherVPNList = otherVPNs.toString();
						String newOtherVPNListAsBase64EncodedString =  Base64.encodeToString(otherVPNList.getBytes( "UTF8" ), Base64.DEFAULT);							
						apptecPreferencesCache.put("knoxothervpnlist", newOtherVPNListAsBase64EncodedString);							
						compareToJSONLists(storedOtherVPNList, otherVPNList, null);
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					apptecPreferencesCache.put("knoxothervpnlist", "");
				}
			}else{
				
				// no container setup
				// clear vpns and everything
				
				if(ApptecDeviceInfo.isSamsungKnoxInstalled(null)>=2000) {						
					apptecPreferencesCache.put("knoxothervpnlist", "");
					apptecPreferencesCache.put("knoxexchangeaccslist", "");						
					apptecPreferencesCache.put("knoxemailaccslist", "");						
				}
				
				apptecPreferencesCache.put("knoxcontainerenabled", "false");
					
			}
			
			Log.d("BelneNor: info", "profile save profile");
			
			// save key value pairs into database
			flushProfileKeyValuePairs();

			// schreibe in addition to .profileKeyValuePairs mehrere preferences
			apptecPreferencesCache.put("default-profile", "false"); // isnt mehr default profile
			
			// Preferences in ein Rutsch
			Log.d("BelneNor: info", "profile save preferences");
			// Profile pairs are written first, then the preference batch, which also sets
			// default-profile to false; both are written before any of the apply steps below.
			ApptecPreferences.savePreferences(apptecPreferencesCache);
						
			//Aktionen auf Basis des Profiles funktionen aufrufen
			
			Log.d("BelneNor: info", "perform actions");
			
			//WiFi Aktionen
			if(storedWiFiList!=null && newWiFiList!=null){
				// Runs only when a wifi node was read; without one, the networks already
				// configured are left alone.
				compareWifiListToStoredOneAndDetermineActions(storedWiFiList,newWiFiList);
			}
			
			// safe APIs
			// init with safe apis
			if(ApptecDeviceInfo.isSamsungSafeInstalled(null)>=1000 && SafeFunctions.getInstance().init(ApptecClientService.instance.getApplicationContext())) {
								
				// A null comparison result deletes every item of that kind, so a profile without
				// an apns, emailAccs or exchangeAccs section removes those set earlier.
				if(crAPN!=null){
					SafeFunctions.getInstance().processApnSettings(crAPN);
				}else{
					SafeFunctions.getInstance().deleteAllApns();
				}
				
				if(crEMAIL!=null){
					SafeFunctions.getInstance().processEmailSettings(crEMAIL);
				}else{
					SafeFunctions.getInstance().deleteAllEMailAccounts();
				}
				
				if(crEXCHANGE!=null){
					SafeFunctions.getInstance().processExchangeSettings(crEXCHANGE);
				}else{
					SafeFunctions.getInstance().deleteAllExchangeAccounts();
				}
			}

			// The activation cooldown is reset on every profile apply, before init is tried.
			KnoxFunctions.getInstance().resetKnoxActivationCooldown();			
			if(ApptecDeviceInfo.isSamsungKnoxInstalled(null)>=2000){
				if(KnoxFunctions.getInstance().init(ApptecClientService.instance.getApplicationContext())){

					if(crKNOXEMAIL!=null){
						Log.d("ApptecProfile:setProfile", "set knox eMail accounts");
						KnoxFunctions.getInstance().processEmailSettings(crKNOXEMAIL);
					}else{
						Log.d("ApptecProfile:setProfile", "delete knox eMail accounts");
						KnoxFunctions.getInstance().deleteAllEMailAccounts();
					}
					
					if(crKNOXEXCHANGE!=null){
						Log.d("ApptecProfile:setProfile", "set knox exchange accounts");
						KnoxFunctions.getInstance().processExchangeSettings(crKNOXEXCHANGE);
					}else{
						Log.d("ApptecProfile:setProfile", "delete knox exchange accounts");
						KnoxFunctions.getInstance().deleteAllExchangeAccounts();
					}
					
				}else{
					Log.e("ApptecProfile:setProfile", "can't set knox rules, knox isn't inited");
				}
			}
			
			// A null crVPN, including the case of a profile without vpns, removes all VPNs.
			if(crVPN!=null){
				ApptecVPNHelper.processVPNSettings(crVPN);
			}else{
				ApptecVPNHelper.deleteAllVPNs();
			}
			
			// Dropping the app policy results makes the next check use the new app lists.
			clearAppPolicyCache();
			ApptecAppManagement.clearCatalogMandatoryCache();
							
			ApptecAdminFunctions.readAndSetDeviceAdminRulesFromProfile();
			
			if(ApptecDeviceInfo.isSamsungSafeInstalled(null)>=1000 && SafeFunctions.getInstance().init(ApptecClientService.instance.getApplicationContext())) {
				SafeFunctions.getInstance().readAndSetRestrictionsFromProfile();
				SafeFunctions.getInstance().readAndSetBlackWhiteListFromProfile();
			}
			
			//knox restrictions
			if(knoxEnabled){
				if(KnoxFunctions.getInstance().init(ApptecClientService.instance.getApplicationContext())){
					KnoxFunctions.getInstance().applyProfileRules();
				}else{
					Log.e("ApptecProfile:setProfile", "can't set knox rules, knox isn't inited");
				}
			}else{
				if(KnoxFunctions.getInstance().init(ApptecClientService.instance.getApplicationContext())){
					KnoxFunctions.getInstance().applyProfileRules();
				}else{
					Log.e("ApptecProfile:setProfile", "can't reset knox rules, knox isn't inited");
				}
			}
			
			// Starts the maintenance service with its INIT action.
			Intent initMaintenance = new Intent(ApptecClientService.instance, ApptecMaintenanceService.class);
			initMaintenance.setAction("com.belnenor.android.mdm.safe.INIT");
			ApptecClientService.instance.startService(initMaintenance);
			

			// With reset true, notCompliantSince is restamped and the out-of-compliance action
			// rescheduled when the new profile leaves the device non-compliant; the notification
			// is refreshed either way.
			isClientCompliant(true);
			ApptecTouchDownHelper.configTouchDownFromProfile();
			ApptecIkarusHelper.removeIkarusConfig();
			ApptecIkarusHelper.checkIkarus();
			
			// Host and port are copied to the plain preferences only when the profile has both;
			// otherwise the old values stay.
			String serverHostName = ApptecPreferences.loadProfileSetting("server-hostName", null);
			String serverPort = ApptecPreferences.loadProfileSetting("server-hostPort", null);
			if(serverHostName!=null && serverPort!=null){
				ApptecPreferences.savePreference("server-hostName", serverHostName);
				ApptecPreferences.savePreference("server-hostPort", serverPort);
			}else{
				Log.v("BelneNor: ApptecProfile", "host and port not set in profile");
			}
			
			// The preference cache is cleared only after all writes are done.
			ApptecPreferences.clearCache(); // clear cache from preferences
						
			//Enable Apps from Profile
			ApkManager.getInstance().enableAppsFromProfile();
            ApkManager.getInstance().setServiceStarted();
            
            ContainerPolicy.initMandatoryCatalogApps();
			
			Log.v("BelneNor: info", "profile set !");


		} catch (Exception e) {
			// Every failure ends here; the semaphore is released before returning false.
			e.printStackTrace();
			Log.e("BelneNor: setProfile", "invalid profile data " + e.getMessage());
			setProfile.release();
			ApptecPreferences.clearCache(); // clear cache from preferences
			return false;
		}
		
		setProfile.release();
		return true;
	}
		
	/**
	 * Works out which profile wifi networks to delete, which to create and which to create only if
	 * missing, keyed by each entry's decoded id. Deletions run first, so a changed network is
	 * removed before it is added again. Example: stored {A, B} and new {B', C} with B' changed
	 * give toDelete B then A, toAdd B and C, and an empty toAddAndCheck. Entries are handled in
	 * HashMap order.
	 */
	private static void compareWifiListToStoredOneAndDetermineActions(String storedListJSONdecoded,String newListJSONdecoded){		
		
		//zum deserialisieren von BASE64 Encoded Serialized StringArray in HashMap
		HashMap<String,HashMap<String,String>> storedList = unserializeWifiJSONArrayAndConvertIntoHashMap(storedListJSONdecoded);		
		HashMap<String,HashMap<String,String>> newList = unserializeWifiJSONArrayAndConvertIntoHashMap(newListJSONdecoded);
		
		Vector<String> toDelete = new Vector<String>(); // was gelöscht werden muss
		Vector<String> toAdd = new Vector<String>(); // was neu hinzugefügt werden muss
		Vector<String> toAddAndCheck = new Vector<String>(); // hier muss nur geguckt werden ob Netzwerk existiert
		
		// A copy of the stored ids; whatever the loop does not remove is missing from the new list
		// and gets deleted.
		ArrayList<String> storedKeys = new ArrayList<String>();
		
		for(String key:storedList.keySet()){
			storedKeys.add(key);
		}
		
		//zuerst auf hinzufügen/ändern prüfen
		for(String key:newList.keySet()){
			
			if(storedList.containsKey(key)){
				
				//prüfen ob Eintrag geändert wurde
				if(areHashMapsEqual(storedList.get(key), newList.get(key))){
					
					// wurde nicht bearbeitet, muss gespeichert werden
					toAddAndCheck.add(key);
					
				}else{
					
					// wurde bearbeitet
					// lösche alten
					// erstelle neuen
					toDelete.add(key);
					toAdd.add(key);
				}
								
			}else{
				//in stored list nicht vorhanden
				//muss hinzugefügt werden
				toAdd.add(key);
			}
			
			// behandelter Schlüssel kann aus Kopie gelöscht werden
			storedKeys.remove(key);
		}
		
		// alle restlichen Schlüssel aus stored list
		// löschen
		for(String string:storedKeys){
			toDelete.add(string);
		}
		
		
		// durchführen !
		
		// lösche WLANs
		for(String string:toDelete){
			deleteWifiNetwork(string);
		}
		
		// erstell WLANs
		for(String string:toAdd){
			createWifiNetwork(newList.get(string));
		}
		
		// erstell WLANs
		// jedoch nur wenn nicht schon vorhanden
		for(String string:toAddAndCheck){
			// For unchanged networks, createWifiNetwork skips those that are still configured.
			createWifiNetwork(newList.get(string),true);
		}
 		
	}
	
	/**
	 * Result of compareToJSONLists: id lists for each kind of change plus the decoded new and old
	 * maps, keyed by id. An id can appear in both deleted and added when a protected field
	 * changed.
	 */
	public static class CompareResult{
		
		public Vector<String> deleted;
		public Vector<String> added;
		public Vector<String> changed;
		public Vector<String> notChanged;
		public HashMap<String,HashMap<String,String>> data;
		public HashMap<String,HashMap<String,String>> oldData;
		
		public CompareResult(){
			
			deleted = null;
			added = null;
			changed = null;
			notChanged = null;
			data = null;
			
		}
		
	}
	
	/**
	 * Compares two stored lists by entry id. An entry found in both lists is notChanged when all
	 * its values match and changed otherwise. It counts as deleted plus added instead when a
	 * listed protected field differs or has vanished. Example with
	 * {"email","username","server","domain"}: an account edited only in its signature is changed,
	 * while one whose email changed is deleted and added. Empty or unparsable input gives an empty
	 * map, so every new entry counts as added.
	 */
	private static CompareResult compareToJSONLists(String oldListJSONencoded, String newListJSONencoded, String[] fieldsThatArentAllowedToChange){		
		//verarbeite DeviceManagement Objekte
		HashMap<String,HashMap<String,String>> oldList = unserializeJSONArrayAndConvertIntoHashMap(oldListJSONencoded);
		HashMap<String,HashMap<String,String>> newList = unserializeJSONArrayAndConvertIntoHashMap(newListJSONencoded);

		Vector<String> deleted = new Vector<String>();
		Vector<String> added = new Vector<String>();
		Vector<String> changed = new Vector<String>();
		Vector<String> notChanged = new Vector<String>();
		
		ArrayList<String> storedKeys = new ArrayList<String>();

		
		for(String key:oldList.keySet()){
			storedKeys.add(key);
		}

		boolean notAllowedChanged;
		
		for(String key:newList.keySet()){
			
			if(oldList.containsKey(key)){
				
				if(areHashMapsEqual(oldList.get(key), newList.get(key))){
					notChanged.add(key);
				}else{
					
					// Schlüssel, die nicht geändert werden dürfen
					if(fieldsThatArentAllowedToChange==null){
						changed.add(key);
					}else{
						notAllowedChanged = hasNotAllowedFieldChangedInHashMap(oldList.get(key), newList.get(key), fieldsThatArentAllowedToChange);
						if(notAllowedChanged){
							deleted.add(key);
							added.add(key);
							
						}else{
							changed.add(key);
						}
					}
					
				}
				
			}else{
				added.add(key);
			}
			
			// behandelter Schlüssel kann aus Kopie gelöscht werden
			storedKeys.remove(key);
		}
		
		
		for(String string:storedKeys){
			deleted.add(string);
		}
		
				
		CompareResult cr = new CompareResult();
		cr.added = added;
		cr.deleted = deleted;
		cr.changed = changed;
		cr.notChanged = notChanged;
		cr.data = newList;
		cr.oldData = oldList;
		return cr;
	}
	
	/**
	 * Equal means the same size and, for every key of h1, an equal value in h2; the same size plus
	 * every h1 key present implies the same key set.
	 */
	private static boolean areHashMapsEqual(HashMap<String, String> h1, HashMap<String, String> h2){
		
		if(h1.size()==h2.size()){
		
			for(String key:h1.keySet()){
				
				if(h2.containsKey(key)){
					String value1 = h1.get(key);
					String value2 = h2.get(key);
					
					if(!value1.equals(value2))
						return false;
					
				}else{
					return false;
				}
				
			}
			
			
		}else{
			return false;
		}
		
		return true;
	}
	
	// schaut ob Schlüssel, die nicht geändert werden dürfen geändert wurden
	private static boolean hasNotAllowedFieldChangedInHashMap(HashMap<String, String> h1, HashMap<String, String> h2, String[] fieldsThatArentAllowedToChange){
		
			// Walks only h1's keys: a protected key that changed, or that is missing from h2,
			// returns true, while a protected key present only in h2 goes unnoticed.
			for(String key:h1.keySet()){
				
				if(h2.containsKey(key)){
					
					String value1 = h1.get(key);
					String value2 = h2.get(key);
					
					if(!value1.equals(value2)){
						for (int i=0;i<fieldsThatArentAllowedToChange.length;i++){
							String tmpKey = fieldsThatArentAllowedToChange[i];
							if(key.equals(tmpKey)){
								return true;
							}
						}
					}
							
				}else{
					
					for (int i=0;i<fieldsThatArentAllowedToChange.length;i++){
						String tmpKey = fieldsThatArentAllowedToChange[i];
						if(key.equals(tmpKey)){
							return true;
						}
					}
					
				}
				
			}
						
		return false;
	}
		
	/**
	 * Decodes a JSON array of objects whose values are Base64 into a map from each entry's decoded
	 * "id" to its decoded fields. null or "" gives an empty map, and invalid JSON is logged and
	 * also gives an empty map. Entries without an id, and entries that are not objects, are stored
	 * under "". A later entry with the same id replaces the earlier one.
	 */
	public static HashMap<String,HashMap<String,String>> unserializeJSONArrayAndConvertIntoHashMap(String array){
		
		HashMap<String,HashMap<String,String>> data = new HashMap<String,HashMap<String,String>>();
		
		if(array!=null){		
			if(array.length()==0){
				return data;
			}
		
			try {

				// echtes JSONArray laden
				JSONArray ja = new JSONArray(array);
				
				//Jedes eintrag als Key Value Objekt in ein HashMap Objekt umwandeln
				for(int i=0;i<ja.length();i++){
					
					// "KeypairList" - reales JSONObject
					JSONObject jo = ja.optJSONObject(i);
					String id = "";					
					HashMap<String,String> settings = new HashMap<String,String>();
					
					if(jo!=null){
						
						Iterator<?> joIt = jo.keys();
						String key;
						String value;
						while(joIt.hasNext()){
							
							key = (String) joIt.next();
							// Each value is its own Base64 string inside the JSON and is decoded
							// with the platform charset.
							value = new String(Base64.decode(jo.optString(key,""), Base64.DEFAULT));
							
							if(key.equals("id"))
								id = value;
																			
							settings.put(key,value);
						}	
					}
					data.put(id,settings);
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return data;
	}
	
	/**
	 * Same decoding as unserializeJSONArrayAndConvertIntoHashMap, used here for the wifi list.
	 */
	private static HashMap<String,HashMap<String,String>> unserializeWifiJSONArrayAndConvertIntoHashMap(String array){
		
		HashMap<String,HashMap<String,String>> data = new HashMap<String,HashMap<String,String>>();
		
		if(array!=null){		
			if(array.length()==0){
				return data;
			}
		
			try {

				// echtes JSONArray laden
				JSONArray ja = new JSONArray(array);
				
				//Jedes eintrag als Key Value Objekt in ein HashMap Objekt umwandeln
				for(int i=0;i<ja.length();i++){
					
					// "KeypairList" - reales JSONObject
					JSONObject jo = ja.optJSONObject(i);
					String wifiId = "";					
					HashMap<String,String> wifiSettings = new HashMap<String,String>();
					
					if(jo!=null){
						
						Iterator<?> joIt = jo.keys();
						String key;
						String value;
						while(joIt.hasNext()){
							
							key = (String) joIt.next();
							value = new String(Base64.decode(jo.optString(key,""), Base64.DEFAULT));
							
							if(key.equals("id"))
								wifiId = value;
																					
							wifiSettings.put(key,value);
						}	
					}
					data.put(wifiId,wifiSettings);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	
	private static void createWifiNetwork(HashMap<String,String> wifiSettings){
		createWifiNetwork(wifiSettings, false);
	}
	
	/**
	 * Adds one profile network and records in the addedWiFiIds preference which internal network
	 * id it received; for example, {"7":"12"} means profile id 7 was created as network 12. With
	 * check set, a network for which isWifiStillConfiguredNetwork(recorded id, SSID) returns true
	 * is left alone. Entries without an id, and failed creations with a negative id, change
	 * nothing.
	 */
	private static void createWifiNetwork(HashMap<String,String> wifiSettings, boolean check){		
		// WLAN muss hinzugefügt werden
		
		try {
			String data;
			JSONObject addedWiFiIds;
			
			data = ApptecPreferences.getPreference("addedWiFiIds","{}");
			
			//jsonobjekt welches WifiIds in der Form wifiid => internal_wifiid enthält
			addedWiFiIds = new JSONObject(data);
			
			String id = wifiSettings.get("id");
			
			if(id!=null){
				
				if(check && ApptecDeviceFunctions.isWifiStillConfiguredNetwork(addedWiFiIds.optString(id, ""),wifiSettings.get("SSID"))){
					return;
				}
				
				// A recreated network overwrites the mapping with its new internal id.
				int internalId = ApptecDeviceFunctions.createWiFiProfile(wifiSettings);
				if(internalId<0){
					Log.e("BelneNor: createWifiNetwork", "Couldn't create WiFi Network "+wifiSettings.get("SSID"));
				}else{
					
					// intern aktualisieren
					addedWiFiIds.put(id, Integer.toString(internalId));
					
					ApptecPreferences.savePreference("addedWiFiIds", addedWiFiIds.toString());
					
				}				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
	}
	
	/**
	 * Removes a network created through createWifiNetwork, looked up in addedWiFiIds. An id with
	 * no record maps to -1 and does nothing. The record is dropped only when deleteWiFiNetwork
	 * succeeds, so a failed removal keeps it.
	 */
	private static void deleteWifiNetwork(String wifiId){
		
		String data;
		JSONObject addedWiFiIds;
		
		try {
			
			data = ApptecPreferences.getPreference("addedWiFiIds","{}");
			
			addedWiFiIds = new JSONObject(data);
							
			int internalWiFiId = Integer.parseInt(addedWiFiIds.optString(wifiId, "-1"));
			
			if(internalWiFiId!=-1){
				
				boolean success;
				success = ApptecDeviceFunctions.deleteWiFiNetwork(internalWiFiId);
				if(success){
					// Objekt aktualisieren
					addedWiFiIds.remove(wifiId);
					ApptecPreferences.savePreference("addedWiFiIds", addedWiFiIds.toString());
					
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Pending profile settings, collected by saveKeyValuePairsToProfile and written by
	 * flushProfileKeyValuePairs; setProfile replaces it with a fresh map at the start of each run.
	 */
	private static HashMap<String, String> profileKeyValuePairs = null;
	
	/**
	 * Copies pairs into the pending map, skipping null pairs and any pair whose name or value is
	 * null or empty, so an empty profile value never reaches the map. A null array is logged and
	 * ignored, and the map is created when missing.
	 */
	private static void saveKeyValuePairsToProfile(BasicNameValuePair[] array){
		
		if(array==null){
			Log.d("BelneNor: profile-save", "error saving empty BasicNameValuePair");
			return;
		}
		
		if(profileKeyValuePairs==null)
			profileKeyValuePairs = new HashMap<String, String>(array.length);
		
		String tmpName;
		String tmpVal;
		for(BasicNameValuePair basicNameValuePair:array){
			if(basicNameValuePair!=null){
				tmpName = basicNameValuePair.getName();
				tmpVal = basicNameValuePair.getValue();
				
				// & on two booleans evaluates both sides and gives the same result as && here.
				if(tmpName!=null && tmpVal!=null)
					if((tmpName.length()>0) & (tmpVal.length()>0))
						profileKeyValuePairs.put(tmpName,tmpVal);
				
			}
		}
		
			
	}
	
	/**
	 * Writes the pending pairs through saveProfileSettings(..., true) and empties the map; an
	 * empty map writes nothing.
	 */
	private static void flushProfileKeyValuePairs(){
	
		if(profileKeyValuePairs==null){
			Log.d("flushProfileKeyValuePairs", "profileKeyValuePairs was null");
			return;
		}
		
		if(profileKeyValuePairs!=null){
			if(profileKeyValuePairs.size()>0){
				ApptecPreferences.saveProfileSettings(profileKeyValuePairs,true);
				profileKeyValuePairs.clear();
			}
		}
		
	}
	
	/**
	 * The last result of each rule, with its time and its reasons, reused within
	 * policyCacheMinRefreshInterval; initProfileRules replaces this map.
	 */
	private static HashMap<String,PolicyStatusCacheObject> isPolicyViolatedCache = new HashMap<String,PolicyStatusCacheObject>(5);		
	
	/** Where the reasons of the rule being checked start in errorList. */
	private static int ruleErrorsFrom = 0;

	/**
	 * The time field is taken from the clock when the object is built, which happens right after
	 * the rule finishes; the caller fills in ps afterwards.
	 */
	private static class PolicyStatusCacheObject {
		
		public PolicyStatus[] ps = null;
		public long time = System.currentTimeMillis();
		/** The reasons the rule added to errorList (made after they were added). */
		public String errors = errorList.substring(ruleErrorsFrom);
	}

	
	/**
	 * Evaluates one rule by name and returns its entries, or null when there is nothing to show;
	 * reasons are appended to errorList. Most branches store their result in
	 * isPolicyViolatedCache, but a few return without caching, so they run again on every call.
	 * These are: a sufficient password, both roaming violations, the touchdown not-installed
	 * entries and the touchdown checkmark. Unknown rule names cache null. Callers are expected to
	 * hold sem.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	private static PolicyStatus[] isPolicyViolated(String policyRule){
		
			if(isPolicyViolatedCache.containsKey(policyRule)) {
				PolicyStatusCacheObject cacheObject = isPolicyViolatedCache.get(policyRule);
				
				long time= System.currentTimeMillis();
				
				// A cache hit returns the stored array and adds the rule's stored reasons to
				// errorList, as the check itself did.
				if(time-cacheObject.time < policyCacheMinRefreshInterval) {
					errorList += cacheObject.errors;
					return cacheObject.ps;
				}
			}
			// Marks where this rule's reasons begin, so the cache object and the app reason caches
			// can cut them out with substring.
			ruleErrorsFrom = errorList.length();
			
			DevicePolicyManager dpm = (DevicePolicyManager) ApptecClientService.instance.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName deviceAdminName = ApptecDeviceAdmin.getDeviceAdminComponentName();
			// Expiry used by the hourly app list caches.
			long currentTimePlusOneHour = System.currentTimeMillis() + anHourInMilliseconds;
				
			if(policyRule.equals("deviceAdmin")){

				boolean status = dpm.isAdminActive(deviceAdminName);
				
				// Status 0 keeps the device non-compliant until the admin is enabled; the intent
				// data describes the request shown on tap.
				if(!status){
					
					errorList += "Device Admin isn't enabled;";
					String[] intentData = new String[]{
							"android.app.action.ADD_DEVICE_ADMIN",
							"DACN",
							"android.app.extra.ADD_EXPLANATION"+";"+"AppTec MDM Client requires Device Admin functionality"
					};
					
					PolicyStatus ret = new PolicyStatus(R.drawable.delete, 
							0, 
							"Device Admin isn't enabled", 
							"Tap to enable Device Admin",
							intentData,
							12,
							1);
										
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = new PolicyStatus[] {ret};
					
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
										
				}else{
					
					// Encryption is checked only once the admin is active and only when the
					// profile requires it.
					if(Build.VERSION.SDK_INT >= 11){
						if(ApptecAdminFunctions.isEncryptionActivityRequired() && ApptecPreferences.loadProfileSettingAsBoolean("security-requireStorageEncryption", false)){
							String[] intentData = new String[]{
									null,
									"true"
							};
							
							PolicyStatus ret = new PolicyStatus(R.drawable.delete, 
									0, 
									"Device Encryption is required", 
									"Tap here to enable Device Encryption",
									intentData,
									10,
									26);
							
							PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
							psco.ps = new PolicyStatus[] {ret};
							
							isPolicyViolatedCache.put(policyRule, psco);
							return psco.ps;												
						}
					}
					// Device Admin is active
					// All other Checks are passed 
					// Return Checkmark
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = new PolicyStatus[] {new PolicyStatus(R.drawable.checkmark, 
							1,
							"Device Admin is Enabled", 
							"Client is registered as Device Admin", 
							null)};
					
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;						
					
				}
				
			}else if(policyRule.equals("password")){
				
				
				//prüfe allgemeine Passworteinstellungen
				
				if(ApptecDeviceInfo.isUserPasswordSufficient()){
					
					// Passwort eingestellt wurde akzeptiert
					return new PolicyStatus[]{ new PolicyStatus(R.drawable.checkmark, 
							1,
							"Password quality is sufficient", 
							"The current password fits all policy rules", 
							null,
							0,
							7) };
					
				}else {
					
					// The reason is added before the entry is built, so the cached reasons include
					// it.
					errorList += "Password quality isn't sufficient;";
					
					boolean passwordEnforced = ApptecPreferences.loadProfileSettingAsBoolean("password-passwordType-enforced", false);
					
					String[] intentData = new String[]{
							"com.belnenor.android.mdm.safe.ui.ApptecSetNewPasswordActivity.class"
					};
					
					PolicyStatus ret =  new PolicyStatus(R.drawable.delete, 
							0, 
							"Password quality isn't sufficient", 
							"Tap to set a new password",
							intentData,
							9,
							7);
					
					
					// A profile that enforces a password type gets the stricter title; status and
					// action stay the same.
					if(passwordEnforced) {				
						ret =  new PolicyStatus(R.drawable.delete, 
								0, 
								"To apply all policies (eg. VPN settings) the device needs a password", 
								"Tap to set a new password",
								intentData,
								9,
								7);
					}
										
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = new PolicyStatus[] {ret};
					
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
					
				}								
		
			}else if(policyRule.equals("location")) {			
				
				// Delegated rule: the helper returns the entries and its own reason string, which
				// is appended unchanged.
				PolicyStatus[] ret = ApptecLocationPolicy.isPolicyViolated();
				errorList += ApptecLocationPolicy.getErrorList();				
				
				PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
				psco.ps = ret;
				isPolicyViolatedCache.put(policyRule, psco);
				return psco.ps;
				
			}else if(policyRule.equals("roaming")){
				
				
				// null means the profile has no roaming rule, so nothing is shown.
				String dataRoamingAllowed = ApptecPreferences.loadProfileSetting("policySettings-dataRoamingAllowed", null); // muss dieser Parameter true sein oder false
				boolean forceRoaming = ApptecPreferences.loadProfileSettingAsBoolean("policySettings-forceDataRoaming", false);
				
				// policy "Daten Roaming erlauben"
				// wenn auf null, dann ist policy nicht gesetzt
				if(dataRoamingAllowed==null){
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = null;
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
				}
				
				ApptecClientService clientService = ApptecClientService.instance;
				
				
				TelephonyManager tel = (TelephonyManager) clientService.getSystemService(Context.TELEPHONY_SERVICE);
				// Devices without telephony, or whose phone type is none, skip the rule.
				if(tel == null) {
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = null;
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
				}else if (tel.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
					Log.d("BelneNor: ApptecProfile:isPolicyViolated", "roaming: this is not a phone");
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = null;
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
				}
							
								
				// Any value other than "true" counts as roaming not allowed.
				boolean dataRomaingAllowedBoolean = dataRoamingAllowed.equals("true");
				
				boolean dataRoamingEnabled = false;
				
				// A missing roaming setting leaves dataRoamingEnabled false.
				try{
					if(Build.VERSION.SDK_INT>=17){
						dataRoamingEnabled = Settings.Global.getInt(clientService.getContentResolver(), Settings.Global.DATA_ROAMING) == 1;
					}else{
						dataRoamingEnabled = Settings.Secure.getInt(clientService.getContentResolver(), Settings.Secure.DATA_ROAMING) == 1;
					}
				}catch(Settings.SettingNotFoundException e){}
		
				String[] intentData = new String[]{
						Settings.ACTION_DATA_ROAMING_SETTINGS
				};
				
				// Force takes precedence over allowed: with force on, only disabled roaming is
				// flagged. Example: allowed "false", force off and roaming on give the "enabled"
				// violation, while allowed "false", force on and roaming on give nothing.
				if(forceRoaming && !dataRoamingEnabled) { // Mandantory Roaming policy : Force enable
					return new PolicyStatus[]{
						new PolicyStatus(R.drawable.delete, 
								0, 
								"Data Romaing is disabled", 
								"Tap to enable Data Roaming",
								intentData,
								8,
								21)
					};
					
				}else if(!dataRomaingAllowedBoolean && dataRoamingEnabled && !forceRoaming) { // mandantory Roaming policy : Force disable: turn off
					return new PolicyStatus[]{
							new PolicyStatus(R.drawable.delete, 
									0, 
									"Data Romaing is enabled", 
									"Tap to disable Data Roaming",
									intentData,
									8,
									22)
					};
					
				}else {
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = null;
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
				}
						
			}else if(policyRule.equals("touchdown")){
				
				// With touchdown-active false the branch does nothing, and the rule falls through
				// to the cached null at the end.
				boolean tdActive = ApptecPreferences.loadProfileSettingAsBoolean("touchdown-active",false);
				
				if(tdActive){
															
					String packageName = ApptecTouchDownHelper.getTDPackageName();
					
					boolean isTouchdownConfigured = ApptecPreferences.getPreferenceAsBoolean("isTouchdownConfigured", false);
					
					
					if(packageName==null){		//TouchDown wurde nicht installiert
						
						errorList += "TouchDown not installed;";						
						
						// Without a Google account the entry has status 1 and no action, so it
						// reports the missing app without making the device non-compliant; the
						// reason is still recorded.
						if(ApptecDeviceInfo.isGoogleAccountAvailable(ApptecClientService.instance)) {
							
							String[] intentData = new String[]{
									"market!",
									"com.nitrodesk.droid20.nitroid"		
							};
														
							return new PolicyStatus[]{
									new PolicyStatus(R.drawable.delete, 
											0, 
											"TouchDown not found", 
											"Tap here to download TouchDown from PlayStore",
											intentData,
											1,
											6,
											true)
							};
						}else {
							return new PolicyStatus[] {
									new PolicyStatus(R.drawable.delete, 
											1, 
											"TouchDown not found", 
											"PlayStore not available, can't download TouchDown",
											null,
											1,
											0,
											false)
							};
						}
					}else {
						
						
						//TouchDown wurde installiert
						// Konnte es nach der Config überhaupt eingerichtet werden ?
						
						long lastConfig = Long.parseLong(ApptecPreferences.getPreference("touchdownConfiguationCompletedDate", "0"));
						
						// lastConfig is in epoch seconds; within 120 seconds of the last
						// configuration nothing is shown. Example: configured at second 5000 and
						// checked at 5100 gives null.
						if((System.currentTimeMillis()/1000L) - lastConfig < 120L) {
							// in den letzten 2 minuten configuriert
							// dem setter Zeit geben Touchdown einzurichten
							PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
							psco.ps = null;
							
							isPolicyViolatedCache.put(policyRule, psco);
							return psco.ps;
						}
						
						// The configuration is started from the check itself; nothing is shown
						// until a later pass finds it configured.
						if(!isTouchdownConfigured) {
							ApptecTouchDownHelper.configTouchDownFromProfile();
							PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
							psco.ps = null;
							
							isPolicyViolatedCache.put(policyRule, psco);
							return psco.ps;
						}
											
						return new PolicyStatus[]{
								new PolicyStatus(R.drawable.checkmark, 
										1, 
										"TouchDown properly installed", 
										"TouchDown Exchange is installed and configured",
										null,
										1,
										6)
						};
					}
				}
				
			}else if(policyRule.equals("camera")){
								
				// prüfe auf Kamera Deaktivierung (Profil)
				boolean disableCamera = ApptecPreferences.loadProfileSettingAsBoolean("security-disableCamera", false);
				
				// With the camera allowed the rule shows nothing; when it is disabled, an
				// informational status 1 entry is shown.
				if(!disableCamera){
					// das device darf die Kamera nutzen
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = null;
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
				}
				
				PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
				psco.ps = new PolicyStatus[]{
						new PolicyStatus(R.drawable.checkmark, 
								1,
								"Camera is disabled", 
								"", 
								null,
								0,
								3)
				};
				isPolicyViolatedCache.put(policyRule, psco);
				return psco.ps;
						
			}else if(policyRule.equals("playstore")){
			
				// This rule always shows nothing.
				PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
				psco.ps = null;
				isPolicyViolatedCache.put(policyRule, psco);
				return psco.ps;
												
			}else if(policyRule.equals("blacklist")){
			
				// appmanagement.blockingmode
				// blacklist, whitelist, none
								
				if(ApptecDeviceInfo.isSamsungSafeInstalled(null)>=2100 && SafeFunctions.getInstance().isSafeActivated(null)){
					// Skip Blackliste since it is done with SAFE
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					// Skipped when isSamsungSafeInstalled reports 2100 or more and SafeFunctions
					// reports itself activated.
					psco.ps = null;
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
				}
				
				// Within its validity the stored array and its stored reasons are reused; a cached
				// null, meaning nothing is blacklisted, adds no reasons.
				if(appPolicyCache.containsKey("blacklist") && !hasAppPolicyCacheExpired("blacklist")){
					if(appPolicyCache.get("blacklist")!=null && appPolicyErrorCache.containsKey("blacklist"))
						errorList += appPolicyErrorCache.get("blacklist");
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = appPolicyCache.get("blacklist");
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
				}
				
				List<String> blacklistedAndInstalledApps = ApptecAppManagement.getBlacklistedAndInstalledApps(true);
				
				// An empty result is cached as null for an hour.
				if(blacklistedAndInstalledApps==null || blacklistedAndInstalledApps.size()==0){
					
					appPolicyCache.put("blacklist", null);		
					
					appPolicyCacheValidUntil.put("blacklist", currentTimePlusOneHour);
					
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = null;
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
					
				}else{
					
					PackageManager pm = ApptecClientService.instance.getPackageManager();
					
					// One slot per listed app; the client's own package, and packages that vanish
					// before the lookup, leave null slots that callers skip.
					PolicyStatus[] ret = new PolicyStatus[blacklistedAndInstalledApps.size()];
					int i = 0;
					for(String packagename:blacklistedAndInstalledApps){
						
						if(packagename.equals("com.belnenor.android.mdm.safe")) {
							// SKIP OWN MDM App
							ret[i] = null;
							i++;
							continue;
						}
						PackageInfo pi;
						PolicyStatus ps = null;
						try {
							pi = pm.getPackageInfo(packagename, 0);
						
							String label = (String) pm.getApplicationLabel(pi.applicationInfo);
							
							String[] intentData = new String[]{
									"uninstall!",
									packagename,
									label
							};
							
							// Status 0 is used only when blocked apps are to be uninstalled.
							// Otherwise the entry is informational with no tap text, but its
							// reason is still recorded, which makes the sent status not compliant.
							int status = 0;
														
							String text = "Tap here to uninstall";
							
							if(!uninstallBlockedApps) {
								text = "";
								status = 1;
							}
							
							ps = new PolicyStatus(R.drawable.delete, 
									status, 
									label + " is blacklisted", 
									text, 
									intentData,
									7,
									5);
							
							errorList += "blacklistedapp:"+packagename+";";
							
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						
						ret[i] = ps;
						i++;
					}
					
					// Valid for an hour; the reasons cut from errorList are kept for replay on
					// cache hits.
					appPolicyCacheValidUntil.put("blacklist", currentTimePlusOneHour);
					appPolicyCache.put("blacklist", ret);
					appPolicyErrorCache.put("blacklist", errorList.substring(ruleErrorsFrom));
					
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = ret;
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
					
				}
				
			} else if(policyRule.equals("whitelist")){
				
				// appmanagement.blockingmode
				// blacklist, whitelist, none
				
				if(ApptecDeviceInfo.isSamsungSafeInstalled(null)>=2100 && SafeFunctions.getInstance().isSafeActivated(null)){
					// Skip Whitelist since it is done with SAFE
					Log.d("BelneNor: ApptecProfile", "skip whitelist check");
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = null;
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
				}
				
				if(appPolicyCache.containsKey("whitelist") && !hasAppPolicyCacheExpired("whitelist")){
					if(appPolicyCache.get("whitelist")!=null && appPolicyErrorCache.containsKey("whitelist"))
						errorList += appPolicyErrorCache.get("whitelist");
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = appPolicyCache.get("whitelist");
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
				}
				
				// sysAppBlocking is passed to getNotWhitelistedApps; regardless of it, system and
				// updated system apps get null slots below.
				boolean sysAppBlocking = ApptecPreferences.loadProfileSettingAsBoolean("appmanagement-sysAppBlocking", false);
				
				List<String> notWhitelistedApps = ApptecAppManagement.getNotWhitelistedApps(true,sysAppBlocking);
				
				if(notWhitelistedApps==null || notWhitelistedApps.size()==0){
					
					appPolicyCache.put("whitelist", null);
					
					appPolicyCacheValidUntil.put("whitelist", currentTimePlusOneHour);
					
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = null;
					isPolicyViolatedCache.put(policyRule, psco);
					
					return psco.ps;
					
				}else{
					
					PackageManager pm = ApptecClientService.instance.getPackageManager();
					
					 PolicyStatus[] ret = new PolicyStatus[notWhitelistedApps.size()];
					 
					int i = 0;
					for(String packagename:notWhitelistedApps){
						
						if(packagename.equals("com.belnenor.android.mdm.safe")) {
							// SKIP OWN MDM App
							ret[i] = null;
							i++;
							continue;
						}
						
						PackageInfo pi;
						PolicyStatus ps = null;
						try {
							pi = pm.getPackageInfo(packagename, 0);
							
							if(pi.applicationInfo==null){
								ret[i] = null;
								i++;
								continue;
							}
							
							boolean isSystemApp = (( pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM ) == ApplicationInfo.FLAG_SYSTEM );
		                    boolean isUpdatedSystemApp = ( ( pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP ) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP );

		                    if(isSystemApp || isUpdatedSystemApp){
		
		                    	ret[i] = null;
		                    	i++;
		                    	continue;
		                    }
		                    
							String label = (String) pm.getApplicationLabel(pi.applicationInfo);

							String[] intentData = new String[]{
									"uninstall!",
									packagename,
									label
							};
							
							String text = "Tap here to uninstall";
							int status = 0;
							
							if(!uninstallBlockedApps) {
								text = "";
								status = 1;
							}
							
							ps = new PolicyStatus(R.drawable.delete, 
									status, 
									label + " is not in whitelist", 
									text, 
									intentData,
									7,
									4);
							
							errorList += "notwhitelistedapp:"+packagename+";";
							
						} catch (PackageManager.NameNotFoundException e) {
						
							e.printStackTrace();
						}
						
						ret[i] = ps;
						i++;
					}
					
					appPolicyCacheValidUntil.put("whitelist", currentTimePlusOneHour);
					appPolicyCache.put("whitelist", ret);
					appPolicyErrorCache.put("whitelist", errorList.substring(ruleErrorsFrom));
					
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = ret;
					isPolicyViolatedCache.put(policyRule, psco);
					
					return psco.ps;
					
				}
								
			}else if(policyRule.equals("mandatory")){
				
				//aktuelle Einstellungen für "unbekannte Quellen" und playstore sperre laden
				boolean isUnknownSourcesAllowed = ApptecDeviceInfo.isUnknownSourcesAllowed();
				boolean playstoreBlocked = ApptecPreferences.loadProfileSettingAsBoolean("security-blockPlayStore", false);
				boolean googleAccountAvailable = ApptecDeviceInfo.isGoogleAccountAvailable(null);

				// The cached result is reused only while its validity lasts and while unknown
				// sources, the play store block and Google account availability are all unchanged
				// since the last computation; a change to any of them forces a fresh check.
				if(appPolicyCache.containsKey("mandatory") && isUnknownSourcesAllowed==oldIsUnknownSourcesAllowed && playstoreBlocked==oldPlaystoreBlocked && !hasAppPolicyCacheExpired("mandatory") && oldGoogleAccountAvailable==googleAccountAvailable){
					if(appPolicyCache.get("mandatory")!=null && appPolicyErrorCache.containsKey("mandatory"))
						errorList += appPolicyErrorCache.get("mandatory");
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = appPolicyCache.get("mandatory");
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
				}
				
				// Saved before the computation, so the next call compares against these values.
				oldIsUnknownSourcesAllowed = isUnknownSourcesAllowed;
				oldPlaystoreBlocked = playstoreBlocked;
				oldGoogleAccountAvailable = googleAccountAvailable;
				
				String[] mandatoryButNotInstalledApps = ApptecAppManagement.getMandatoryButNotInstalledApps();
				
				if(mandatoryButNotInstalledApps==null || mandatoryButNotInstalledApps.length==0){
					
					appPolicyCache.put("mandatory", null);

					appPolicyCacheValidUntil.put("mandatory", currentTimePlusOneHour);
					
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = null;
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
					
				}else{
					
					ApptecClientService.instance.getPackageManager();
					
					// Slots follow the order of the returned names. An app handled by a silent
					// install, or waiting on a download, adds no entry, and the next app takes
					// over its slot.
					PolicyStatus[] ret = new PolicyStatus[mandatoryButNotInstalledApps.length];
					
					// The default validity is one hour; the download and unknown-sources paths
					// shorten it to one or two minutes so the check runs again soon.
					long validUntil = currentTimePlusOneHour;
					
					boolean unknownSourcesStatusAdded = false;
					
					int i = 0;
					for(String packagename:mandatoryButNotInstalledApps){
						
						// In-house entries are "inhouse!" followed by Base64 JSON with url,
						// versioncode, apksize and identifier. The APK is expected as
						// "<identifier>-<versioncode>.apk", for example "com.x-12.apk". It is
						// looked for in the app's files dir first and, if missing there while
						// external storage is mounted, in the public Downloads dir.
						if(packagename.indexOf("inhouse!")!=-1) {
							//inhouse object
							
							try {
								
								String base64encodedInhouseInfo = packagename.replace("inhouse!", "");
								String json = new String( Base64.decode(base64encodedInhouseInfo,Base64.NO_WRAP));
								JSONObject inhouseData = new JSONObject(json);
								
								String url = inhouseData.getString("url");
								String apptecId = ApptecPreferences.getPreference("apptecId");
								// %apptecid% in the URL is replaced by the apptecId preference.
								url = url.replace("%apptecid%", apptecId);
								
								String versioncode = inhouseData.getString("versioncode");
								int size = inhouseData.getInt("apksize");
								
								String realPackagename = inhouseData.getString("identifier");
								
								String filename = realPackagename+"-"+versioncode+".apk";

								String storageState = Environment.getExternalStorageState();
								boolean isExternalStorageMounted = storageState.equals(Environment.MEDIA_MOUNTED);
								File storage = ApptecClientService.instance.getFilesDir();
								File file = new File(storage,filename);
								
								if(!file.exists() && isExternalStorageMounted){
									storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
									file = new File(storage,filename);
								}
								
								long fileSize = file.length();
								
								// The file must be a regular file whose size equals apksize
								// exactly; anything else goes to the download path.
								if(file.exists() && file.isFile() && fileSize>0 && fileSize==size) {
									//parse APK File!
									APKParser ap = new APKParser(file.getAbsolutePath(), ApptecClientService.instance);
																		
									int requiredApiLevel = ap.getMinAndroidSDK();
									String requiredAndroidVersion = ApptecFormat.getAndroidVersionByApiLevel(requiredApiLevel);
									if(requiredAndroidVersion.equals("")) {
										requiredAndroidVersion = "a higher Android Version";
									}
									// check ApkVersion
									try {
										
										// -1 means the parser could not read the minimum SDK, and
										// the install is still offered. A level above the device's
										// gives a status 1 entry that does not break compliance
										// but does add a reason.
										if(requiredApiLevel==-1) {
											Log.e("ipv::mandatory", "unable to determine min android sdk level for file "+file.getAbsolutePath()+" with packagename "+realPackagename);
										} else  if(requiredApiLevel>1 && Build.VERSION.SDK_INT<requiredApiLevel){
											Log.e("ipv::mandatory", "apk"+file.getAbsolutePath()+" with packagename "+realPackagename+" can't be installed on this device, apk requires Android "+requiredAndroidVersion+" with API level ("+requiredApiLevel+") but api level is "+Build.VERSION.SDK_INT);
											
											String title = realPackagename+" is not compatible";
											String msg = "A higher Android version (at least "+requiredAndroidVersion+") is required";
											
											String[] button = null;
											
											PolicyStatus ps = new PolicyStatus(R.drawable.delete, 
													1,
													title, 
													msg, 
													button,
													8,
													0);
																						
											errorList += "mandatoryinhouseapp:"+realPackagename+";";
											ret[i] = ps;
											i++;
											continue;
										}
									
										
									}catch(Exception e) {
										e.printStackTrace();
									}
	
									//Check ob Safe Apis verfügbar sind
									//ja->auto install with safe
									//nein-> weiter
									int safeVersion = ApptecDeviceInfo.isSamsungSafeInstalled(null);
									// With SafeFunctions ready, the APK is installed directly and
									// no entry is added for it.
									if(safeVersion>=1000 && SafeFunctions.getInstance().init(ApptecClientService.instance.getApplicationContext())){
										
										Log.d("ipv::mandatory", "install app "+packagename+" with safe interface, path is "+file.getAbsolutePath());
										
										SafeFunctions.getInstance().installApp(file.getAbsolutePath());
										
									}else{

										
										// Without unknown sources and without SafeFunctions, one
										// shared status 0 entry stands for all in-house apps.
										// Later apps leave their slot to be overwritten and only
										// shorten the validity to a minute, and the reason names
										// only the first app.
										if(!isUnknownSourcesAllowed && safeVersion<1000){
											//wenn unbekannte quellen verboten, dann setze status inaktive und warte bis unknonwn sources erlaubt wurden
											String title = "Unknown software sources are disabled";
											String msg = "Enable to permit In-House App installation";
											String[] button = null;
											
											PolicyStatus ps = new PolicyStatus(R.drawable.delete, 
													0,
													title, 
													msg, 
													button,
													9,
													10);

											if(unknownSourcesStatusAdded) {
												// only add PolicyStatus once to array
												// update next time
												ret[i] = null;
												// continue dont change count
												
												validUntil = System.currentTimeMillis() + 1000L * 60L * 1L;
												continue;
											}else {
												unknownSourcesStatusAdded = true;
												validUntil = System.currentTimeMillis() + 1000L * 60L * 1L;
												errorList += "mandatoryinhouseappunknownsources:"+realPackagename+";";
											}
											
											ret[i] = ps;
											i++;
											
											continue;
										}
										
										//wenn unbekannte quellen erlaubt, öffne Dialog...										
										String title = realPackagename+" is mandatory but not installed";
										String msg = "Tap here to install";
										String[] button = new String[]{
												"install!",
												file.getAbsolutePath(),
												null
										};
										
										// realPackagename anstatt filename
										PolicyStatus ps = new PolicyStatus(R.drawable.delete, 
												0,
												title, 
												msg, 
												button,
												8,
												9);
										
										errorList += "mandatoryinhouseapp:"+realPackagename+";";
										ret[i] = ps;
										i++;
																				
									}									
								}else {
									
									// A file of the wrong size is deleted, unless its URL is
									// downloading right now, in which case the app is skipped for
									// this pass.
									if(file.exists() && file.isFile() && fileSize>0 && fileSize!=size) {
										// file is not correct apk
										// remove and download
										
										if(ApptecDownload.isUrlDownloading(url)) {
											// apk is downloading
											continue;
										}
										
										if(file.length()!=size) {
											// Wenn es sich nicht um eine komplett heruntergeladene Datei handelt
											//  Erneute prüfung in einer Minute
											Log.e("ipv::mandatory", "deleting file "+file.getAbsolutePath()+" for package "+realPackagename+" because size should be "+size+" but is "+fileSize);
											file.delete();
											validUntil = System.currentTimeMillis() + 1000L * 60L * 1L;
										}
									}
									
									// An already scheduled download only shortens the validity to
									// two minutes; otherwise a new job is created. Both paths call
									// checkDownloads, and neither adds an entry or a reason while
									// the APK is not ready.
									if(ApptecDownload.isUrlScheduledForDownload(url)!=null) {
										
										validUntil = System.currentTimeMillis() + 1000L * 60L * 2L;
										
										ApptecDownload.checkDownloads();
									}else {
										
										// nicht ausreichend heruntergeladen
										// apk herunterladen
										
										ApptecDownload.createJob(url, filename, 102, 203, size, "", new String[]{versioncode,realPackagename}, false, null, 301);
										
										// starte check jobs now
										ApptecDownload.checkDownloads();
									}
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}else if(packagename.equals("com.belnenor.android.mdm.safe")) {
							// The client's own package adds a reason but no entry.
							errorList += "mandatoryappapptecmdm:"+packagename+";";
						}else{
							
							String[] intentData = new String[]{
									"market!",
									packagename
									};

							PolicyStatus ps = new PolicyStatus(R.drawable.delete, 
									0,
									packagename + " is mandatory but not installed",
									"Tap here to install", 
									intentData,
									8,
									8,
									true);																
																			
							errorList += "mandatoryapp:"+packagename+";";
							
							ret[i] = ps;
							i++;
						}							
						
					}
					
					appPolicyCacheValidUntil.put("mandatory", validUntil);
					appPolicyCache.put("mandatory", ret);
					appPolicyErrorCache.put("mandatory", errorList.substring(ruleErrorsFrom));
					
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = ret;
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
					
				}
							
			}else if(policyRule.equals("apkmanager")){
				
				// Slot 0 holds the install prompt and slot 1 the uninstall prompt; either stays
				// null when the job is handled silently through SafeFunctions or is not needed.
				PolicyStatus[] ret = new PolicyStatus[2];
				
				int i = 0;
				
				ApkManager.ApkInstallRequest toInstall = ApkManager.getInstance().getApkInstallJob();
				ApkManager.ApkInstallRequest toUninstall = ApkManager.getInstance().getApkUninstallJob();
				
				// An install job whose file is missing or empty is only logged.
				if(toInstall!=null){
					File file = new File(toInstall.path);
					if(file.exists() && file.length()>0){
						
						Log.v("ipv::apkmanager", "app "+toInstall.appname+" is ready for installation");
						
						if(ApptecDeviceInfo.isSamsungSafeInstalled(null)>=1000){
							SafeFunctions.getInstance().init(ApptecClientService.instance.getApplicationContext());
							
							SafeFunctions.getInstance().updateApp(file.getAbsolutePath());
							
						}else{
							// apk installation needs user interaction							
							
							String[] intentData = new String[]{
									"install!",
									file.getAbsolutePath(),
									toInstall.label,
									toInstall.packagename					
							};
							
							String heading = "Install app "+toInstall.label+" ";
							String text = "Tap here to install the required app";
							
							if(toInstall.isUpdate){
								heading = "Update app "+toInstall.label;
								text = "Tap here to update the app";
							}
							
							PolicyStatus ps = new PolicyStatus(R.drawable.delete, 
									0,
									heading, 
									text, 
									intentData,
									11,
									30);
							
							String error = "updateapk:"+toInstall.packagename+";";
							errorList += error;
							
							ret[i] = ps;
							i++;	
						}
						
					}else{
						Log.e("ipv::apkmanager", "invalid file for app "+toInstall.appname+" with file "+toInstall.path);
					}
				}
				
				if(toUninstall!=null){
					PackageManager pm = ApptecClientService.instance.getPackageManager();
					
					boolean installed = false;
					try{
						pm.getPackageInfo(toUninstall.packagename, 0);
						installed = true;
					}catch(Exception e){
					}
					
					// The uninstall prompt appears only while the package is still installed.
					if(installed){
						
						Log.v("ipv::apkmanager", "app "+toUninstall.appname+" is ready for uninstallation");
						
						if(ApptecDeviceInfo.isSamsungSafeInstalled(null)>=1000){
							SafeFunctions.getInstance().init(ApptecClientService.instance.getApplicationContext());
							
							SafeFunctions.getInstance().uninstallApp(toUninstall.packagename);
							
						}else{
							
							String[] intentData = new String[]{
									"uninstall!",
									toUninstall.packagename,
									toUninstall.label					
							};
							
							String heading = "Uninstall app "+toUninstall.label+" ";
							String text = "Tap here to uninstall the app";
							
							PolicyStatus ps = new PolicyStatus(R.drawable.delete, 
									0,
									heading, 
									text, 
									intentData,
									7,
									31);
	
							ret[1] = ps;
						}
					}else{
						Log.e("ipv::apkmanager", "app "+toUninstall.appname+" with packagename "+toUninstall.packagename+" is not installed");
					}
					
				}
				
				PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
				psco.ps = ret;
				isPolicyViolatedCache.put(policyRule, psco);
				return psco.ps;
									
			}else if(policyRule.equals("playservices")){
				
				int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ApptecClientService.instance.getApplicationContext());
				
				boolean oldStatus = playServicesActive;
				boolean googleAccountAvailable = ApptecDeviceInfo.isGoogleAccountAvailable(null);

				if (resultCode == ConnectionResult.SUCCESS) {
					playServicesActive = true;					
					
				}else{
					
					// Non-success codes split three ways. Recoverable codes other than 5, with a
					// Google account, get a store update entry. Codes other than 9 go to the
					// downloaded-APK path. Code 9 gets an informational status 1 entry. Most of
					// these outcomes add a "playservices:N;" reason.
					playServicesActive = false;
					
					// A Google Play services install or update is required	
					// Recoverable errors are solved via the Play Store if a Google account is available
					if(resultCode!=5 && GooglePlayServicesUtil.isUserRecoverableError(resultCode) && googleAccountAvailable){
						Log.v("BelneNor: ApptecProfile::playservices","An Update for Google Play service is required via Google Play Store");

						
						String[] intentData = new String[]{
								"playservices!"	
						};
						
						PolicyStatus ps = new PolicyStatus(R.drawable.delete, 
								0, 
								"An Update for Google Play Services is required.", 
								"Tap here to install", 
								intentData,
								11,
								15,
								true);
						
						String error = "playservices:1;";
						errorList += error;
						
						PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
						psco.ps = new PolicyStatus[] {ps};
						isPolicyViolatedCache.put(policyRule, psco);
						
						return psco.ps;
												
					}else if(resultCode!=9){

						// the latest playservices apk must be downloaded and installed 
						if(googleAccountAvailable){
							Log.e("BelneNor: ApptecProfile::playservices", "Google Account isn't null, but Play Services aren't recoverable");
						}
						Log.v("BelneNor: ApptecProfile::playservices", "An Update for Google Play service is required via download from AppTec");
						
						String downloadUrl = DownloadGooglePlayServices.getDownloadUrl();
						
						boolean isDownloadScheduled = false;
						
						boolean isDownloading = ApptecDownload.isUrlDownloading(downloadUrl);
						
						// A finished file is looked for only when no download is running. The
						// first place is playservices.apk in the files dir; public Downloads is
						// checked instead when the internal file is missing or empty and storage
						// is mounted.
						if(!isDownloading){
														
							// download is not running, check if file is downloaded and pass back direct path to APK on disk ...
							
							String filename = "playservices.apk";
							
							String storageState = Environment.getExternalStorageState();
							boolean isExternalStorageMounted = storageState.equals(Environment.MEDIA_MOUNTED);
							File storage = ApptecClientService.instance.getFilesDir();
							File file = new File(storage,filename);
							boolean fileExists = file.exists();
							
							if((!file.exists() && isExternalStorageMounted) || (file.length()==0 && isExternalStorageMounted)){
								fileExists = false;
								storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
								file = new File(storage,filename);
								if(file.exists() && file.length()>0){
									fileExists = true;
								}
							}
							
							String realPackagename = "com.google.android.gms";
							
							if(fileExists){
								
								APKParser ap = new APKParser(file.getAbsolutePath(), null);
								
								// A file that is not a valid APK, has another package name or is
								// not newer than the installed version is deleted, and nothing is
								// shown for now.
								if(!ap.isValid()){
									Log.e("BelneNor: ApptecProfile", "PlayService Update apk file was invalid");
									file.delete();
									
									PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
									psco.ps = null;
									isPolicyViolatedCache.put(policyRule, psco);
									return psco.ps;
								}else if(ap.getPackageName()!=null && !ap.getPackageName().equals(realPackagename)){
									Log.e("BelneNor: ApptecProfile", "PlayService Update packagename is wrong, packagename should be "+realPackagename+" but actual packagename is "+ap.getPackageName());
									file.delete();
									
									PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
									psco.ps = null;
									isPolicyViolatedCache.put(policyRule, psco);
									return psco.ps;
								}
								
								PackageManager pm = ApptecClientService.instance.getPackageManager();
								
								PackageInfo installedAppInfo = null;
								try{
									installedAppInfo = pm.getPackageInfo(realPackagename, 0);
								}catch(Exception e){
									
								}
								
								// Example: an installed versionCode of 2000 and a file versionCode
								// of 2000 delete the file.
								if(installedAppInfo!=null && ap.getVersionCode() <= installedAppInfo.versionCode){
									Log.e("BelneNor: ApptecProfile", "The installed PlayService version is already newer than the downloaded one, delete the downloaded file !, installed version is "+installedAppInfo.versionCode+" and downloaded version is "+ap.getVersionCode());
									file.delete();
									
									PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
									psco.ps = null;
									isPolicyViolatedCache.put(policyRule, psco);
									return psco.ps;
								}
								
								//Check ob Safe Apis verfügbar sind
								//ja->auto install with safe
								//nein-> weiter
								if(ApptecDeviceInfo.isSamsungSafeInstalled(null)>=1000){
									
									// With SafeFunctions ready, the APK is installed silently and
									// nothing is shown.
									if(SafeFunctions.getInstance().init(ApptecClientService.instance.getApplicationContext())){
										String apkPath = file.getAbsolutePath();
										if(!apkPath.equals("")){
											Log.d("ipv::mandatory", "install playservices with safe interface, path is "+file.getAbsolutePath());
											SafeFunctions.getInstance().installApp(apkPath);
											
											PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
											psco.ps = null;
											isPolicyViolatedCache.put(policyRule, psco);
											return psco.ps;
										}	
									}else{
										Log.e("BelneNor: ApptecProfile", "PlayService Update packagename can't be installed with SAFE APIs, SAFE is not inited");
									}
								}
							
								String[] intentData = new String[]{
										"install!",
										file.getAbsolutePath(),
										null
								};
								
								PolicyStatus ps = new PolicyStatus(R.drawable.delete, 
										0,
										"Google Play Services need an update", 
										"Tap here to install the downloaded update",
										intentData,
										11,
										9);	
								
								String error = "playservices:3;";
								errorList += error;															
								
								PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
								psco.ps = new PolicyStatus[] {ps};
								isPolicyViolatedCache.put(policyRule, psco);
								return psco.ps;
							}
							
						}						
						
						
						//lasse Datei herunterladen
						
						if(ApptecDownload.isUrlScheduledForDownload(downloadUrl)!=null)
							isDownloadScheduled = true;
						
						// A download already queued reports reason 2 and shows no entry.
						if(isDownloadScheduled){
							
							String error = "playservices:2;";
							errorList += error;
							
							PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
							psco.ps = null;
							isPolicyViolatedCache.put(policyRule, psco);
							return psco.ps;
														
						}	
						
						// No new download starts before nextGooglePlayServiceUpdateCheckAttempt,
						// in epoch milliseconds, and until then reason 7 is reported. Otherwise
						// the download command is queued, and this call continues to the generic
						// entry below.
						if(!isDownloading){
							
							long time = System.currentTimeMillis();
							long nextCheck = Long.parseLong(ApptecPreferences.getPreference("nextGooglePlayServiceUpdateCheckAttempt", "0"));
							if(time<=nextCheck){
								String error = "playservices:7;";
								errorList += error;
								
								PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
								psco.ps = null;
								isPolicyViolatedCache.put(policyRule, psco);
								return psco.ps;
							}
							
							ApptecCommand apsc = new DownloadGooglePlayServices(true);
							ApptecClientService.instance.scheduleCommandInExtraThread(0, apsc, true);
						}else{
							Log.d("BelneNor: ApptecProfile:playservice","download is not scheduled, status is downloading");
						}
						
						// While the matching download is active, a status 1 progress entry is
						// shown. The kB figures use integer division, so 1,536,000 of 4,096,000
						// bytes reads "1500 kB of 4000 kB".
						if(isDownloading){														
							ApptecDownloadJob adj = ApptecDownload.getActiveDownload();
							if(adj!=null && adj.url!=null && adj.url.equals(downloadUrl)){	
								
								String text = "Progress: "+adj.bytesDownloaded/1024+" kB of "+adj.bytes/1024+" kB";
								
								PolicyStatus ps = new PolicyStatus(R.drawable.checkmark, 
										1, 
										"Downloading Update for Google Play Services", 
										text,
										null,
										11,
										0,
										true);	
								
								String error = "playservices:6;";
								errorList += error;
								
								PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
								psco.ps = new PolicyStatus[] {ps};
								isPolicyViolatedCache.put(policyRule, psco);
								return psco.ps;
							}							
						}
						
						// Fallback: a status 0 entry with no intent data and reason 4.
						String[] intentData = null;
							
						PolicyStatus ps = new PolicyStatus(R.drawable.delete, 
								0,
								"Google Play Services not available", 
								"Tap here to download from AppTec Server",
								intentData,
								11,
								25,
								true);
						
						String error = "playservices:4;";
						errorList += error;
						
						PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
						psco.ps = new PolicyStatus[] {ps};
						isPolicyViolatedCache.put(policyRule, psco);
						return psco.ps;
						
					}else if (resultCode==9){
						
						String[] intentData = null;
						
						PolicyStatus ps = new PolicyStatus(R.drawable.delete, 
								1,
								"Google Play Services not available for this device", 
								"Push Notification disabled",
								intentData,
								0,
								0,
								false);
						
						PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
						psco.ps = new PolicyStatus[] {ps};
						isPolicyViolatedCache.put(policyRule, psco);
						return psco.ps;
					}
					
				}
				
				// A switch from unavailable to available triggers scheduleGCMRegistrationNow.
				// playServicesActive starts true, so the first successful check after start
				// triggers nothing.
				if(!oldStatus && playServicesActive){
					Log.d("BelneNor: ApptecProfile", "Trigger GCM Registration");
					ApptecClientService.instance.scheduleGCMRegistrationNow();															
				}
				
				PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
				psco.ps = null;
				isPolicyViolatedCache.put(policyRule, psco);
				return psco.ps;
					
			}else if(policyRule.equals("certificates")){
				
				// checkCertificates returns one pending certificate or null; its fields become the
				// intent data for a KeyChain install. A missing name, cert or type throws and
				// shows nothing.
				JSONObject cert = ApptecCertificates.checkCertificates();

				if(cert==null){
					
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = null;
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
					
				}else{
					
					try{
						
						String name = cert.getString("name");
						String data = cert.getString("cert");
						String type = cert.getString("type");
						String pwd = cert.optString("pwd");
						String action = cert.optString("action");
						
						String[] intentData = new String[]{
								"KeyChain.createInstallIntent",
								name,
								data,
								type,
								pwd,
								action
						};
						
						PolicyStatus ps = new PolicyStatus(R.drawable.delete, 
								0,
								"Your Adminstrator Requested you to import a certificate", 
								"Tap here to import",
								intentData,
								6,
								23);
						
						errorList += "certificate;";

						
						PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
						psco.ps = new PolicyStatus[] {ps};
						isPolicyViolatedCache.put(policyRule, psco);
						return psco.ps;
						
					}catch(Exception e){
						e.printStackTrace();
						
						PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
						psco.ps = null;
						isPolicyViolatedCache.put(policyRule, psco);
						return psco.ps;
					}
					
					
				}
			} else if(policyRule.equals("vpn")) {
				
				PolicyStatus[] ret = VPN.isPolicyViolated();
				errorList += VPN.getErrorList();
				
				PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
				psco.ps = ret;
				isPolicyViolatedCache.put(policyRule, psco);
				return psco.ps;
				
			} else if(policyRule.equals("usageDataAccess")) {
				
				PolicyStatus[] ret = UsageDataAccess.isPolicyViolated();
				errorList += ContainerPolicy.getErrorList();
				
				PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
				psco.ps = ret;
				isPolicyViolatedCache.put(policyRule, psco);
				return psco.ps;
			
			} else if(policyRule.equals("safe")) {
				
				PolicyStatus[] ret = ApptecSafePolicy.isPolicyViolated();
				errorList += ApptecSafePolicy.getErrorList();
				
				PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
				psco.ps = ret;
				isPolicyViolatedCache.put(policyRule, psco);
				return psco.ps;
				
			} else if(policyRule.equals("credentialrequest")) {
				
				PolicyStatus[] ret = ApptecCredentialRequestPolicy.isPolicyViolated();
				errorList += ApptecCredentialRequestPolicy.getErrorList();
				
				PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
				psco.ps = ret;
				isPolicyViolatedCache.put(policyRule, psco);
				return psco.ps;
				
			}else if(policyRule.equals("download")) {
				
				ApptecDownloadJob adj = ApptecDownload.getActiveDownload();
				
				// A progress entry is shown only for an active download of job type 104, 101 or
				// 102 whose second option is non-empty and which is partly done; otherwise the
				// rule falls through to the cached null.
				if(adj != null && (adj.type==104 || adj.type==101 ||adj.type==102) && adj.options!=null && adj.options.length>=2 && adj.options[1]!=null && adj.options[1].length()>0 && adj.bytesDownloaded>0 && adj.bytesDownloaded<adj.bytes) {
					String heading = "Downloading APK "+adj.options[1];
					String text = "Progress: "+adj.bytesDownloaded/1024+" kB of "+adj.bytes/1024+" kB";
										
					PolicyStatus ps = new PolicyStatus(R.drawable.checkmark, 
							1, 
							heading, 
							text,
							null,
							11,
							0,
							true);	
					
					PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
					psco.ps = new PolicyStatus[] {ps};
					isPolicyViolatedCache.put(policyRule, psco);
					return psco.ps;
				}					
			}else if(policyRule.equals("container")) {
				
				PolicyStatus[] ret = ContainerPolicy.isPolicyViolated();
				errorList += ContainerPolicy.getErrorList();
				
				PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
				psco.ps = ret;
				isPolicyViolatedCache.put(policyRule, psco);
				return psco.ps;
			}
			
			// Shared fall-through for branches that returned nothing, including unknown rule
			// names.
			PolicyStatusCacheObject psco = new PolicyStatusCacheObject();
			psco.ps = null;
			isPolicyViolatedCache.put(policyRule, psco);
			return psco.ps;
	}
	
	/**
	 * Inputs of the last full mandatory computation, compared to decide whether its cached result
	 * is still valid.
	 */
	private static boolean oldIsUnknownSourcesAllowed = false;
	private static boolean oldPlaystoreBlocked = false;
	private static boolean oldGoogleAccountAvailable = false;
	/**
	 * Last seen play services availability; it starts as true.
	 */
	private static boolean playServicesActive = true;
	
	/**
	 * Hourly app list results keyed "blacklist", "whitelist" and "mandatory"; a stored null means
	 * nothing to show.
	 */
	private static HashMap<String,PolicyStatus[]> appPolicyCache = new HashMap<String,PolicyStatus[]>();
	/**
	 * Expiry per key, in epoch milliseconds.
	 */
	private static HashMap<String,Long> appPolicyCacheValidUntil = new HashMap<String,Long>();
	/**
	 * Reason strings of each cached result, replayed into errorList on cache hits.
	 */
	private static HashMap<String,String> appPolicyErrorCache = new HashMap<String,String>();
	
	/**
	 * An entry is expired when it has no stored expiry, when the expiry is in the past, or when
	 * the expiry lies more than an hour from now in either direction, which catches clock changes.
	 * Example: an expiry set to now plus one hour, followed by the clock moving back two hours,
	 * leaves a three-hour gap, so the entry is rebuilt.
	 */
	private static boolean hasAppPolicyCacheExpired(String cachetype) {	
		long currentTime = System.currentTimeMillis();
		long validUntil;
		
		if(!appPolicyCacheValidUntil.containsKey(cachetype)){			
			return true;
		}
		
		validUntil = appPolicyCacheValidUntil.get(cachetype);
		
		//wenn Abstand von aktuelle Zeit zur Zukunft und Vergangenheit > eine Stunde, dann auf jeden Fall veraltet
		if(Math.abs(currentTime - validUntil) > anHourInMilliseconds)
			return true;
		
		//wenn Zeit in Zukunft, dann nicht veraltet
		//wenn zeit in der Vergangenheit, dann veraltet
		if(currentTime>=validUntil)
			return true;
		
		return false;
	}
	
	/**
	 * Loaded by initProfileRules; true turns blocked-app entries into status 0 uninstall prompts.
	 */
	private static boolean uninstallBlockedApps = false;
	
	/**
	 * Checks without forcing a restamp.
	 */
	public static boolean isClientCompliant(){
		return isClientCompliant(false);
	}
	
	/**
	 * Returns the minutes left before the out-of-compliance action, or -1 when no time is set or
	 * the action is "nothing". Counting starts from when the non-compliant state was seen, or from
	 * now if it has not been seen since it began. Example: with 3600 s configured and the state
	 * seen 600 s ago, (3600 − 600) / 60 gives 50.
	 */
	public static int getTimeUntilOutOfComplianceAction() {
		int outOfComplianceTime = ApptecPreferences.loadProfileSettingAsInt("security-outOfComplianceTime", 0);

		String action = ApptecPreferences.loadProfileSetting("security-outOfComplianceAction", "nothing");
		
		if(outOfComplianceTime<=0 || action.equals("nothing")) {
			return -1;
		}
		
		long time = System.currentTimeMillis() / 1000L;
		long notCompliantSince = Long.parseLong(ApptecPreferences.getPreference("notCompliantSince", "0"));
		long notCompliantStatusSeen = Long.parseLong(ApptecPreferences.getPreference("notCompliantStatusSeen", "0"));
		
		// A seen time earlier than the start means the current non-compliant period has not been
		// seen, so the full time is returned; 3600 s gives 60.
		if(notCompliantStatusSeen < notCompliantSince) {
			// not compliant status hasn't been seen yet, count from now
			notCompliantSince = time;	
		}else {
			notCompliantSince = notCompliantStatusSeen;		
		}
		
		// Integer division rounds toward zero, so 59 s left reads 0, which schedules the action in
		// 100 ms unless it is already scheduled.
		long timeUntilOutOfComplianceAction = ( outOfComplianceTime + notCompliantSince - time ) / 60L;
		
		if(timeUntilOutOfComplianceAction<0) {
			timeUntilOutOfComplianceAction = 0;
		}
		
		if(timeUntilOutOfComplianceAction==0 && !OutOfComplianceAction.scheduled) {
			ApptecClientService.instance.scheduleTask(100L, new OutOfComplianceAction(), true);
		}
		
		return (int) timeUntilOutOfComplianceAction;
	}
	
	/**
	 * Returns whether no rule has a status 0 entry, and saves that result. The default profile
	 * returns false without checking any rule. Evaluation stops at the first status 0 entry and
	 * releases sem before saving. Unlike the status pass, it ignores the reasons in errorList and
	 * sends nothing.
	 */
	public static boolean isClientCompliant(boolean reset){
		
		if(ApptecPreferences.getPreferenceAsBoolean("default-profile", true)){
			saveComplianceStatus(false,reset);
			Log.v("isClientCompliant", "false");
			return false;
		}
		
		// The rule checks append to errorList, which getPolicyRulesStatusInformation reads under sem.
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// profileSettingsToCheck has to have been set by init; iterating over null throws.
		for(String setting:profileSettingsToCheck){
			PolicyStatus[] isPolicyViolatedArray =isPolicyViolated(setting);
			if(isPolicyViolatedArray!=null) {
				for(PolicyStatus action:isPolicyViolatedArray) {
	
					if(action!=null && action.status==0){
						sem.release();
						saveComplianceStatus(false,reset);
						Log.v("isClientCompliant", "false");
						return false;
					}
				}
			}
		}
		
		sem.release();
		Log.v("isClientCompliant", "true");
		saveComplianceStatus(true,reset);
		return true;
	}
}
