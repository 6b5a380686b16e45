/*
 * Finds the package, and where possible the activity class, now in the foreground; the constructor
 * picks one of three platform sources by API level. Up to API 19 it reads the top running task, on
 * 20 and 21 the first running process with a package list, and above 21 usage statistics when
 * access is granted, otherwise running processes. Null results become empty strings, so both
 * public fields are non-null after construction. isTopActivityAlwaysEqualToPackagename is set when
 * the process source ran.
 */
package com.belnenor.android.mdm.safe.lib;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.belnenor.android.mdm.safe.lib.PolicyRules.UsageDataAccess;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RunningAppInfo {

    /**
     * Static so it outlives each instance: it holds the last package found in usage stats and is
     * reused when the two-second window has no entries; it stays null until the first successful
     * lookup.
     */
    private static String lastPackagenNameFromUsageStats = null;

    public String packageName = null;
    public String topAcitvityClassName = null;
    public boolean isTopActivityAlwaysEqualToPackagename = false;

    @SuppressLint("NewApi")
    public RunningAppInfo(Context c) {
        if (c == null) {
            Log.e("RunningAppInfo", "Context is null");
            packageName = "";
            topAcitvityClassName = "";
        } else {
            ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            int apiLevel = Build.VERSION.SDK_INT;
            // Levels up to 19 use running tasks, levels 20 and 21 use running processes, and later
            // levels use usage stats only when access is granted.
            if (apiLevel <= 19) {
                getRunninAppInfoWithRunningTasks(manager, c);
            } else {
                if (apiLevel <= 21) {
                    getRunninAppInfoWithRunningAppProcesses(manager, c);
                } else {

                    boolean granted = UsageDataAccess.isUsageDataAccessEnabled(c);
                    if(granted == false){
                        Log.d("RunningAppInfo", "Permission for access usage stats is not granted");
                        getRunninAppInfoWithRunningAppProcesses(manager, c);
                    }else{
                        getRunningAppInfoWithUsageStats(manager, c);
                    }

                }
            }
            // A source may leave the fields null (no tasks, no processes, an exception), so they
            // are set to empty strings here; a null Context gets empty strings directly.
            if (packageName == null) packageName = "";
            if (topAcitvityClassName == null) topAcitvityClassName = "";

        }
    }

    @SuppressLint("NewApi")
    private void getRunningAppInfoWithUsageStats(ActivityManager manager, Context c) {
        if (Build.VERSION.SDK_INT < 21) {
            Log.e("RunningAppInfo:getRunningAppInfoWithUsageStats",
                    "this function is only available for devices with android api level 21 or higher");
        } else {

            try {
                UsageStatsManager mUsageStatsManager = (UsageStatsManager)c.getSystemService("usagestats");
                long time = System.currentTimeMillis();

                // Interval 0 is UsageStatsManager.INTERVAL_DAILY, and the queried range covers
                // only the last 2000 ms before now.
                List stats = mUsageStatsManager.queryUsageStats(0, time - 2000L, time);
                if (stats != null) {
                    // The TreeMap is keyed by last-used time and sorts ascending, so lastKey gives
                    // the most recently used package; when two entries share a timestamp, only the
                    // later one in list order is kept.
                    SortedMap mySortedMap = new TreeMap();
                    Iterator us = stats.iterator();
                    while (us.hasNext()) {
                        UsageStats usageStats = (UsageStats) us.next();
                        mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    if ((mySortedMap != null) && (!mySortedMap.isEmpty())) {
                        this.packageName = ((UsageStats) mySortedMap.get(mySortedMap.lastKey())).getPackageName();
                        Log.d("RunningAppInfo", "Packagename is " + this.packageName);
                        lastPackagenNameFromUsageStats = this.packageName;
                    } else {
                        // With no recent entries, the package from an earlier lookup is reused and
                        // the class name stays unchanged.
                        this.packageName = lastPackagenNameFromUsageStats;
                        Log.d("RunningAppInfo", "Packagename is " + this.packageName);
                    }
                }
                // When the foreground package is this app itself, the top running task supplies
                // the activity class name and overwrites both fields; any exception in this method
                // is only printed.
                if (this.packageName.equals(c.getPackageName())) {
                    getRunninAppInfoWithRunningTasks(manager, c);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void getRunninAppInfoWithRunningTasks(ActivityManager manager, Context c) {
        // Only one task is requested; its top activity gives both the class and the package, and
        // with no tasks the fields keep their values.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo ti;
        ComponentName topActivity;
        if (tasks != null && tasks.size() >= 1) {
            ti = tasks.get(0);
            topActivity = ti.topActivity;
            topAcitvityClassName = topActivity.getClassName();
            packageName = topActivity.getPackageName();
        }
    }


    private void getRunninAppInfoWithRunningAppProcesses(ActivityManager manager, Context c) {
        // Set before the lookup, so it is true even when no process is found.
        isTopActivityAlwaysEqualToPackagename = true;
        List<ActivityManager.RunningAppProcessInfo> tasks =
                manager.getRunningAppProcesses();

        if (tasks != null && tasks.size() >= 1) {

            // The loop stops at the first process with a non-empty package list and uses its first
            // package; processes without packages are skipped.
            for (int i = 0; i < tasks.size(); i++) {
                ActivityManager.RunningAppProcessInfo rapi = tasks.get(i);
                if (rapi.pkgList != null && rapi.pkgList.length > 0) {
                    packageName = rapi.pkgList[0];
                    topAcitvityClassName = rapi.pkgList[0];
                    // For this app's own process, the top task refines the class name, while
                    // packageName keeps the process value.
                    if (packageName.equals(c.getPackageName())) {
                        List<ActivityManager.RunningTaskInfo> tasks2 = manager.getRunningTasks(1);
                        ActivityManager.RunningTaskInfo ti;
                        if (tasks2 != null && tasks2.size() >= 1) {
                            ti = tasks2.get(0);
                            ComponentName topActivity = ti.topActivity;
                            topAcitvityClassName = topActivity.getClassName();
                        }
                    }
                    break;
                }

            }
        }
    }
}
