package com.belnenor.android.mdm.safe.helpers;
import android.app.enterprise.AppControlInfo;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.model.ApptecAppManagement;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import org.json.JSONObject;

public class SafeFunctions {

    private EnterpriseDeviceManager edm;
    private Semaphore sem = new Semaphore(1);

    /**
     * Reads the black- or whitelist for applications from the current profile and applies it through the
     * application policy of SAFE. Launchable apps are detected with the package manager, and the black-, white-
     * and disabled lists are saved afterwards so they can be reverted later.
     */
    public void readAndSetBlackWhiteListFromProfile() {
        if (isInited()) {
            long start = System.currentTimeMillis();

            long samsungSafeInstalled = ApptecDeviceInfo.isSamsungSafeInstalled(null);
            // A value below 2100 is treated as older than SAFE 2.1, as the log message says, and
            // nothing is changed on the device.
            if (samsungSafeInstalled < 2100) {
                Log.v("BelneNor: readAndSetBlackWhiteListFromProfile", "SAFE 2.1 is required");
            } else {
                try {
                    // A single permit lets only one run at a time apply black- or whitelist rules.
                    // Two runs interleaving would fight over the same policy and the same cached
                    // lists.
                    sem.acquire();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                try {
                    // This method enables and disables packages itself. App broadcasts are ignored
                    // meanwhile so the app management does not react to its own changes. They are
                    // switched back on after the lists are saved.
                    ApptecAppManagement.setReactToAppBroadCasts(false);

                    ApplicationPolicy ap = edm.getApplicationPolicy();
                    PackageManager pm = ApptecClientService.instance.getPackageManager();

                    long p1 = System.currentTimeMillis();
                    Log.d("BelneNor: ApptecDebug", "p1 " + (p1 - start));

                    // Map used for faster is launchable check
                    HashMap<String, Boolean> isLaunchableCache = new HashMap<String, Boolean>();
                    // Launchability is recorded once, before any app is disabled here. Later
                    // lookups therefore reflect the state at the start of the run.
                    List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);

                    for (ApplicationInfo ai : installedApps) {
                        if (ai != null && ai.packageName != null) {
                            String tmpPackagename = ai.packageName;
                            try {
                                // Packages whose launch-intent lookup throws get no cache entry,
                                // and the later checks treat them as not launchable.
                                Intent launchIntent = pm.getLaunchIntentForPackage(tmpPackagename);
                                if (launchIntent != null) {
                                    isLaunchableCache.put(tmpPackagename, true);
                                } else {
                                    isLaunchableCache.put(tmpPackagename, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    long p2 = System.currentTimeMillis();
                    Log.d("BelneNor: ApptecDebug", "p2 " + (p2 - p1));

                    boolean uninstallBlockedApps = ApptecPreferences.loadProfileSettingAsBoolean("appmanagement-uninstallBlockedApps", false);

                    JSONObject disabledLaunchable = JSONSaver.getCollection("samsung-disabledLaunchable");
                    JSONObject whitelisted = JSONSaver.getCollection("samsung-whitelisted");
                    JSONObject blacklisted = JSONSaver.getCollection("samsung-blacklisted");
                    String blockingMode = ApptecPreferences.loadProfileSetting("appmanagement-blockingmode", "none");
                    List<String> blockedApps = ApptecAppManagement.getBlockedApps();

                    // The current mode is the default, so a first run with no stored mode never
                    // counts as a switch.
                    String oldBlockingMode = ApptecPreferences.getPreference("lastBlockingMode", blockingMode);

                    // switching between blacklist and whitelist resets all rules and the cached lists
                    if ((oldBlockingMode.equals("blacklist") && blockingMode.equals("whitelist")) ||
                            (oldBlockingMode.equals("whitelist") && blockingMode.equals("blacklist"))) {
                        Log.v("BelneNor: SafeFunctions", "old blocking mode was '" + oldBlockingMode + "' new blocking mode is '" + blockingMode + "'");
                        removeBlackWhiteListRulesAndEnableAllApps("Reinit AppTec Application Manager: ");
                        disabledLaunchable = new JSONObject();
                        whitelisted = new JSONObject();
                        blacklisted = new JSONObject();
                        Log.v("BelneNor: SafeFunctions", "switching blockingmode from '" + oldBlockingMode + "' to '" + blockingMode + "' finished");
                        long p3 = System.currentTimeMillis();
                        Log.d("BelneNor: ApptecDebug", "p3 " + (p3 - p2));
                    }

                    if (blockingMode.equals("blacklist")) {
                        // Get all apps the management console has blacklisted

                        List<String> allBlacklistedApps = ApptecAppManagement.getBlacklistedApps();
                        // The store and settings packages are dropped from the console blacklist,
                        // so they are never blacklisted or disabled in this mode.
                        allBlacklistedApps.remove("com.android.vending");
                        allBlacklistedApps.remove("com.google.android.vending");
                        allBlacklistedApps.remove("com.google.android.finsky");
                        allBlacklistedApps.remove("com.google.android.finsky.activities.MainActivity");
                        allBlacklistedApps.remove("com.android.settings");
                        allBlacklistedApps.remove("com.google.android.settings");

                        long p4 = System.currentTimeMillis();

                        // 1. we iterate through our cached app collection, if a black listed app is not listed in the lists from the console, we remove it from the blacklist
                        Iterator<String> blacklistedKeys = blacklisted.keys();
                        ArrayList<String> removeFromBlacklist = new ArrayList<String>();
                        while (blacklistedKeys.hasNext()) {
                            String blacklistedPackagename = blacklistedKeys.next();
                            if (blacklistedPackagename != null) {
                                boolean found = false;
                                if (allBlacklistedApps.contains(blacklistedPackagename)) {
                                    found = true;
                                }

                                if (!found) {
                                    ap.removeAppPackageNameFromBlackList(blacklistedPackagename);
                                    // Keys are collected here and removed after the loop, so the
                                    // JSONObject is not changed while its key iterator is in use.
                                    removeFromBlacklist.add(blacklistedPackagename);
                                    if(ap.isApplicationInstalled(blacklistedPackagename)){
                                        ap.setEnableApplication(blacklistedPackagename);
                                    }
                                }
                            }
                        }

                        long p5 = System.currentTimeMillis();
                        Log.d("BelneNor: ApptecDebug", "p5 " + (p5 - p4));

                        //remaining items are removed from our cache
                        for (String tmpPackagename : removeFromBlacklist) {
                            blacklisted.remove(tmpPackagename);
                        }

                        // 2. go through all black listed apps and check if we find apps which are not listed from the console.

                        List<AppControlInfo> oldBlacklistedApps = ap.getAppPackageNamesAllBlackLists();
                        // SAFE may return null for no rules; an empty list makes the loop a no-op.
                        if (oldBlacklistedApps == null) {
                            oldBlacklistedApps = new ArrayList<AppControlInfo>();
                        }
                        for (AppControlInfo appControlInfo: oldBlacklistedApps) {
                            if (appControlInfo != null && appControlInfo.entries != null) {
                                List<String> tmplist = appControlInfo.entries;
                                for (String tmpPackageName : tmplist) {
                                    if (tmpPackageName != null) {
                                        if (!allBlacklistedApps.contains(tmpPackageName)) {
                                            ap.removeAppPackageNameFromBlackList(tmpPackageName);
                                            if (ap.isApplicationInstalled(tmpPackageName)) {
                                                ap.setEnableApplication(tmpPackageName);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        long p6 = System.currentTimeMillis();
                        Log.d("BelneNor: ApptecDebug", "p6 " + (p6 - p5));

                        // 3. go through all blacklisted items and blacklist and disable them
                        for (String tmpPackagename: allBlacklistedApps) {
                            // Every console entry is cached, installed or not. The rule then stays
                            // and can be removed in step 1 later.
                            blacklisted.put(tmpPackagename, tmpPackagename);

                            ap.addAppPackageNameToBlackList(tmpPackagename);
                            ApplicationInfo ai = null;
                            boolean isAppInstalled = true;
                            try {
                                // getApplicationInfo throws for packages that are not installed.
                                // Only the blacklist rule is kept for those, and nothing is
                                // disabled.
                                ai = pm.getApplicationInfo(tmpPackagename, 0);
                            } catch (Exception e) {
                                isAppInstalled = false;
                            }

                            if (isAppInstalled) {
                                // check if the app is in the list of blocked apps
                                boolean isBlockedApp = blockedApps.contains(tmpPackagename);
                                // Both flags are tested separately, because an updated system app
                                // may carry FLAG_UPDATED_SYSTEM_APP alongside FLAG_SYSTEM.
                                boolean isUpdatedSystemApp = ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
                                boolean isSystemApp = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);

                                boolean isLaunchable = false;
                                if(isLaunchableCache.containsKey(tmpPackagename)){
                                    isLaunchable = isLaunchableCache.get(tmpPackagename);
                                }
                                // An app disabled by us has no launch intent anymore, so the cache
                                // would call it not launchable. Treating disabledLaunchable
                                // entries as launchable keeps it from being re-enabled below.
                                if(!isLaunchable && disabledLaunchable.has(tmpPackagename)){
                                    isLaunchable = true;
                                }


                                // not blocked app and not launchable...
                                if (!isBlockedApp && !isLaunchable) {
                                    if (isSystemApp) {
                                        if (disabledLaunchable.has(tmpPackagename)) {
                                            disabledLaunchable.remove(tmpPackagename);
                                            ap.setEnableApplication(tmpPackagename);
                                        }
                                        continue;

                                    } else if (isUpdatedSystemApp) {
                                        if (disabledLaunchable.has(tmpPackagename)) {
                                            disabledLaunchable.remove(tmpPackagename);
                                            ap.setEnableApplication(tmpPackagename);
                                        }
                                        continue;
                                    }
                                }

                                // System apps are only ever disabled here, because uninstalling is
                                // not applied to them.
                                if(isUpdatedSystemApp || isSystemApp){
                                    // system apps are only disabled, never uninstalled
                                    if (isBlockedApp) {
                                        // The disabledLaunchable check stops a package from being
                                        // disabled again on every run.
                                        if (!disabledLaunchable.has(tmpPackagename)) {
                                            ap.setDisableApplication(tmpPackagename);
                                            disabledLaunchable.put(tmpPackagename, true);
                                        }
                                    } else {
                                        if (isLaunchable && !disabledLaunchable.has(tmpPackagename)) {
                                            // launchable system app that is not disabled yet
                                            ap.setDisableApplication(tmpPackagename);
                                            disabledLaunchable.put(tmpPackagename, true);
                                        }
                                    }
                                } else {
                                    // not a system app
                                    if(!uninstallBlockedApps){
                                        if (!disabledLaunchable.has(tmpPackagename)) {
                                            ap.setDisableApplication(tmpPackagename);
                                            disabledLaunchable.put(tmpPackagename, true);
                                        }
                                    } else {
                                        uninstallApp(tmpPackagename);
                                    }
                                }
                            }
                        }

                        long p7 = System.currentTimeMillis();
                        Log.d("BelneNor: ApptecDebug", "p7 " + (p7 - p6));

                    } else if (blockingMode.equals("whitelist")) {
                        long p8 = System.currentTimeMillis();
                        // "*" blacklists every package. The whitelist entries added in step 3 are
                        // the exceptions.
                        ap.addAppPackageNameToBlackList("*");

                        // Get all apps the management console has whitelisted
                        ArrayList<String> allWhitelistedApps = ApptecAppManagement.getWhitelistedApps();
                        // The store and settings packages are always whitelisted, whatever the
                        // console sends.
                        allWhitelistedApps.add("com.android.vending");
                        allWhitelistedApps.add("com.google.android.vending");
                        allWhitelistedApps.add("com.google.android.finsky");
                        allWhitelistedApps.add("com.google.android.finsky.activities.MainActivity");
                        allWhitelistedApps.add("com.android.settings");
                        allWhitelistedApps.add("com.google.android.settings");

                        // 1. we iterate through our cached app collection, if a white listed app is not listed in the lists from the console, we remove it from the whitelist
                        Iterator<String> whitelistedKeys = whitelisted.keys();
                        ArrayList<String> removeFromWhitelist = new ArrayList<String>();
                        while (whitelistedKeys.hasNext()) {
                            String whitelistedPackagename = whitelistedKeys.next();
                            if (whitelistedPackagename != null) {
                                boolean found = false;
                                if (allWhitelistedApps.contains(whitelistedPackagename)) {
                                    found = true;
                                }

                                if (!found) {
                                    ap.removeAppPackageNameFromWhiteList(whitelistedPackagename);
                                    removeFromWhitelist.add(whitelistedPackagename);
                                    if (ap.isApplicationInstalled(whitelistedPackagename)) {
                                        // disable the app if it is not disabled yet
                                        if (!disabledLaunchable.has(whitelistedPackagename)) {
                                            ap.setDisableApplication(whitelistedPackagename);
                                            disabledLaunchable.put(whitelistedPackagename, true);
                                        }
                                    }
                                }
                            }
                        }

                        long p9 = System.currentTimeMillis();
                        Log.d("BelneNor: ApptecDebug", "p9 " + (p9 - p8));

                        // remaining items are removed from our cache
                        for (String tmpPackagename : removeFromWhitelist) {
                            whitelisted.remove(tmpPackagename);
                        }

                        // 2. go through all white listed apps and check if we find apps which are not listed from the console.

                        List<AppControlInfo> oldWhitelistedApps = ap.getAppPackageNamesAllWhiteLists();
                        if (oldWhitelistedApps == null) {
                            oldWhitelistedApps = new ArrayList<AppControlInfo>();
                        }
                        for (AppControlInfo appControlInfo: oldWhitelistedApps) {
                            if (appControlInfo != null && appControlInfo.entries != null) {
                                List<String> tmplist = appControlInfo.entries;
                                Iterator<String> it = tmplist.iterator();
                                if (it != null) {
                                    while (it.hasNext()) {
                                        String tmpPackageName = it.next();
                                        if (tmpPackageName != null) {
                                            if (!allWhitelistedApps.contains(tmpPackageName)) {
                                                ap.removeAppPackageNameFromWhiteList(tmpPackageName);
                                                if (ap.isApplicationInstalled(tmpPackageName)) {
                                                    // disable the app if it is not disabled yet
                                                    if (!disabledLaunchable.has(tmpPackageName)) {
                                                        ap.setDisableApplication(tmpPackageName);
                                                        disabledLaunchable.put(tmpPackageName, true);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        long p10 = System.currentTimeMillis();
                        Log.d("BelneNor: ApptecDebug", "p10 "+ (p10 - p9));

                        // 3. go through all whitelist items and whitelist and "enable" them
                        for (String tmpPackagename: allWhitelistedApps) {
                            // Whitelisted packages that were disabled by us earlier are enabled
                            // again and removed from disabledLaunchable. Packages never disabled
                            // by us are left as they are.
                            whitelisted.put(tmpPackagename, tmpPackagename);

                            ap.addAppPackageNameToWhiteList(tmpPackagename);
                            boolean isAppInstalled = ap.isApplicationInstalled(tmpPackagename);
                            if (isAppInstalled) {
                                // enable the app again if it was disabled before
                                if (disabledLaunchable.has(tmpPackagename)) {
                                    ap.setEnableApplication(tmpPackagename);
                                    disabledLaunchable.remove(tmpPackagename);
                                }
                            }
                        }

                        long p11 = System.currentTimeMillis();
                        Log.d("BelneNor: ApptecDebug", "p11 "+ (p11 - p10));

                        // 4. go through other apps which are installed
                        for(ApplicationInfo ai: installedApps) {
                            if (ai != null && ai.packageName != null) {
                                String tmpPackagename = ai.packageName;

                                // don't blacklist special non app packages
                                if (!allWhitelistedApps.contains(ai.packageName) && !tmpPackagename.equals("com.belnenor.android.mdm") && !tmpPackagename.equals("com.belnenor.android.mdm.safe")) {

                                    // check if the app is in the list of blocked apps
                                    boolean isBlockedApp = blockedApps.contains(tmpPackagename);
                                    boolean isUpdatedSystemApp = ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
                                    boolean isSystemApp = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);

                                    boolean isLaunchable = false;
                                    if(isLaunchableCache.containsKey(tmpPackagename)){
                                        isLaunchable = isLaunchableCache.get(tmpPackagename);
                                    }
                                    // Same rule as in blacklist mode: a package we disabled counts
                                    // as launchable, so it stays disabled.
                                    if(!isLaunchable && disabledLaunchable.has(tmpPackagename)){
                                        isLaunchable = true;
                                    }

                                    // not blocked app and not launchable...
                                    if (!isBlockedApp && !isLaunchable) {
                                        // Non-launchable, non-blocked system packages stay enabled
                                        // and are removed from disabledLaunchable if we had
                                        // disabled them before.
                                        if((isUpdatedSystemApp || isSystemApp)){
                                            // system apps that are neither blocked nor launchable stay enabled
                                            if (disabledLaunchable.has(tmpPackagename)) {
                                                ap.setEnableApplication(tmpPackagename);
                                                disabledLaunchable.remove(tmpPackagename);
                                            }
                                            continue;
                                        }
                                    }

                                    if(isUpdatedSystemApp || isSystemApp){
                                        // system apps are only disabled, never uninstalled
                                        if (isBlockedApp) {
                                            if (!disabledLaunchable.has(tmpPackagename)) {
                                                ap.setDisableApplication(tmpPackagename);
                                                disabledLaunchable.put(tmpPackagename, true);
                                            }
                                        } else {
                                            if (isLaunchable && !disabledLaunchable.has(tmpPackagename)) {
                                                // launchable system app that is not disabled yet
                                                ap.setDisableApplication(tmpPackagename);
                                                disabledLaunchable.put(tmpPackagename, true);
                                            }
                                        }
                                    } else {
                                        // not a system app
                                        if(!uninstallBlockedApps){
                                            // disable if not disabled
                                            if(!disabledLaunchable.has(tmpPackagename)){
                                                ap.setDisableApplication(tmpPackagename);
                                                disabledLaunchable.put(tmpPackagename, true);
                                            }
                                        } else {
                                            uninstallApp(tmpPackagename);
                                        }
                                    }
                                }
                            }
                        }

                        long p12 = System.currentTimeMillis();
                        Log.d("BelneNor: ApptecDebug", "p12 "+ (p12 - p11));
                    } else {
                        // For any other mode, the permit is released and the method returns before
                        // saving. The cached lists and lastBlockingMode stay unchanged, and app
                        // broadcasts stay off.
                        Log.e("BelneNor: SafeFunctions::readAndSetBlackWhiteListFromProfile", "unknown mode");
                        sem.release();

                        return;
                    }

                    // The caches are saved only after all SAFE calls are done, so they describe
                    // the rules that were actually applied. lastBlockingMode then lets the next
                    // run detect a mode switch.
                    JSONSaver.saveCollection("samsung-blacklisted", blacklisted);
                    JSONSaver.saveCollection("samsung-whitelisted", whitelisted);
                    JSONSaver.saveCollection("samsung-disabledLaunchable", disabledLaunchable);
                    ApptecPreferences.savePreference("lastBlockingMode", blockingMode);

                    long p13 = System.currentTimeMillis();
                    Log.d("BelneNor: ApptecDebug", "p13 "+ (p13 - start));
                    // The permit is released before broadcasts are re-enabled and the installed
                    // app list is sent to the server. Those later steps do not hold up another
                    // run.
                    sem.release();

                    ApptecAppManagement.setReactToAppBroadCasts(true);

                    ApptecAppManagement.clearCache();
                    ApptecNotifications.updateInstallAppNotification(false);
                    ApptecAppManagement.sendInstalledAppsListToServer();

                } catch (Exception e) {
                    e.printStackTrace();
                    sem.release();
                }
            }
        }
    }

    /**
     * Removes the "*" rule and every black- and whitelist entry SAFE holds, and enables each
     * listed package. Packages disabled outside these lists are not touched, and the cached JSON
     * lists are left unchanged.
     */
    public void removeBlackWhiteListRulesAndEnableThoseApps() {
        if (isInited()) {
            // removes all black / white list rules and enables the apps that were listed in them
            try {
                ApplicationPolicy ap = edm.getApplicationPolicy();
                // The wildcard is removed first, so the whitelist mode's block-all rule does not
                // survive the entry-by-entry cleanup.
                ap.removeAppPackageNameFromBlackList("*");

                List<AppControlInfo> allBlacklistedApps = ap.getAppPackageNamesAllBlackLists();
                if (allBlacklistedApps != null) {
                    for (AppControlInfo appControlInfo : allBlacklistedApps) {
                        if (appControlInfo != null && appControlInfo.entries != null) {
                            List<String> tmplist = appControlInfo.entries;
                            for (String tmpPackageName : tmplist) {
                                if (tmpPackageName != null) {
                                    ap.removeAppPackageNameFromBlackList(tmpPackageName);
                                    ap.setEnableApplication(tmpPackageName);
                                }
                            }
                        }
                    }
                }

                List<AppControlInfo> allWhitelistedApps = ap.getAppPackageNamesAllWhiteLists();
                if (allWhitelistedApps != null) {
                    for (AppControlInfo appControlInfo : allWhitelistedApps) {
                        if (appControlInfo != null && appControlInfo.entries != null) {
                            List<String> tmplist = appControlInfo.entries;
                            for (String tmpPackageName : tmplist) {
                                if (tmpPackageName != null) {
                                    ap.removeAppPackageNameFromWhiteList(tmpPackageName);
                                    ap.setEnableApplication(tmpPackageName);
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes all black- and whitelist rules, then enables every package SAFE reports as
     * installed. toastText may be null to suppress the progress toasts. It runs only when
     * isInited() returns true and swallows any exception.
     */
    public void removeBlackWhiteListRulesAndEnableAllApps(String toastText) {
        if (isInited()) {
            try {
                ApplicationPolicy ap = edm.getApplicationPolicy();
                // The wildcard rule is removed explicitly, like in
                // removeBlackWhiteListRulesAndEnableThoseApps.
                ap.removeAppPackageNameFromBlackList("*");
                List<AppControlInfo> allBlacklistedApps = ap.getAppPackageNamesAllBlackLists();
                if (allBlacklistedApps != null) {
                    for (AppControlInfo appControlInfo : allBlacklistedApps) {
                        if (appControlInfo != null && appControlInfo.entries != null) {
                            List<String> tmplist = appControlInfo.entries;
                            for (String tmpPackageName : tmplist) {
                                if (tmpPackageName != null) {
                                    ap.removeAppPackageNameFromBlackList(tmpPackageName);
                                }
                            }
                        }
                    }

                }

                List<AppControlInfo> allWhitelistedApps = ap.getAppPackageNamesAllWhiteLists();
                if (allWhitelistedApps != null) {
                    for (AppControlInfo appControlInfo : allWhitelistedApps) {
                        if (appControlInfo != null && appControlInfo.entries != null) {
                            List<String> tmplist = appControlInfo.entries;
                            for (String tmpPackageName : tmplist) {
                                if (tmpPackageName != null) {
                                    ap.removeAppPackageNameFromWhiteList(tmpPackageName);
                                }
                            }
                        }
                    }
                }

                // Enabling walks the whole installed list from SAFE, not only listed packages.
                // Apps disabled for any reason are enabled again.
                String[] installedAppListFromSafe = ap.getInstalledApplicationsIDList();
                int total = installedAppListFromSafe.length;
                int step = 0;
                int lastHint = 0;
                if (installedAppListFromSafe != null) {
                    for (String packagename : installedAppListFromSafe) {
                        if (packagename != null) {
                            Log.v("BelneNor: SafeFunctions::removeBlackWhiteListRulesAndEnableAllApps", "enable " + packagename);
                            ap.setEnableApplication(packagename);
                            try {
                                // Each package adds 350 ms. For example, 200 packages take at
                                // least 70 seconds, so this must not run where blocking that long
                                // is a problem.
                                Thread.sleep(350);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The percentage uses step before it is incremented. With total 200,
                            // step 10 gives round(0.5 * 10) = 5 %. The first package always shows
                            // 0 % and the last shows below 100 %.
                            int percent = Math.round((float) (100) / (float) (total) * step);
                            // A toast appears only when the percentage is at least 5 points above
                            // the last one shown. This gives roughly one toast per 5 % instead of
                            // one per package.
                            if (toastText != null && percent > lastHint + 4) {
                                if (ApptecClientService.instance != null) {
                                   Toast.makeText(ApptecClientService.instance, toastText + " " + percent + "%", Toast.LENGTH_SHORT).show();
                                }
                                // lastHint moves only when a toast condition is met. With
                                // toastText null it stays 0, which has no effect there.
                                lastHint = percent;
                            }
                            step++;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
