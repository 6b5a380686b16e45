/*
 * A command that resets app restrictions and the caches built from them. When
 * isSamsungSafeInstalled reports at least 1000 and SafeFunctions initialises, it first removes the
 * black and white list rules, then reapplies them from the current profile. After that it reloads
 * the maintenance service's blocked-app list, if that service is running, and clears the app
 * policy cache. Because executeOnce is never changed, an instance counts as active only until its
 * first run.
 */
package com.belnenor.android.mdm.safe.commands;

import android.util.Log;

import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.helpers.SafeFunctions;
import com.belnenor.android.mdm.safe.model.ApptecProfile;
import com.belnenor.android.mdm.safe.services.ApptecMaintenanceService;

import java.util.HashMap;

public class AppCleanup implements ApptecCommand {

	/**
	 * Set to true by the constructor; changed afterwards only through setScheduled.
	 */
	private boolean isScheduled = false;

	private boolean executeOnce = true;
	/**
	 * Incremented on each run while executeOnce holds; isActive compares it with zero.
	 */
	private int executionCount = 0;
	
	public AppCleanup() {
		isScheduled = true;
	}
	
	@Override
	public boolean executeCommand() {
		if(executeOnce)
			executionCount++;

		Log.d("BelneNor: AppCleanup", "cleanup safe settings");
		// cleanup SAFE app restrictions
		if (ApptecDeviceInfo.isSamsungSafeInstalled(null) >= 1000) {
			boolean inited = SafeFunctions.getInstance().init(null);
			if(inited) {
				//first remove all restrictions
				SafeFunctions.getInstance().removeBlackWhiteListRulesAndEnableAllApps("AppTec App Clean Up: ");
				//now init SAFE black and white list with current profile settings
				SafeFunctions.getInstance().readAndSetBlackWhiteListFromProfile();
			}
		}

        //Clear the cached blacklist
        if(ApptecMaintenanceService.instance != null)
            ApptecMaintenanceService.instance.initBlockedApps();

		//clear all cached policy
		ApptecProfile.clearAppPolicyCache();

		// Returns true whether or not the restriction steps ran, for example when the check
		// returns less than 1000 or init fails.
		return true;
	}

	@Override
	public boolean isActive() {
		// A fresh instance has executionCount 0 and is active; after one executeCommand the count
		// is 1 and isActive returns false.
		return (!executeOnce || (executionCount <= 0));
	}

	@Override
	public void destroy() {
	}

	@Override
	public HashMap<Number, ApptecCommand> onDestroy() {
		return null;
	}
	
	@Override
	public boolean isScheduled() {
		return isScheduled;
	}

	@Override
	public ApptecCommand getScheduledInstance() {
		return null;
	}

	@Override
	public void setScheduled(boolean status) {
		isScheduled = status;
	}
}
