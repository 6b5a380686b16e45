/*
 * A command that asks ApkManager for a forced update check when an internet connection is
 * available. When offline, executeCommand returns false without setting executed, so a one-shot
 * instance has not used up its run. A one-shot instance becomes inactive after a successful run.
 * Instances created with once false stay active.
 */
package com.belnenor.android.mdm.safe.commands;

import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.model.ApkManager;

import java.util.HashMap;

public class CheckForUpdates implements ApptecCommand {

    private boolean scheduled = false;
    private boolean once = false;
    private boolean executed = false;

    public CheckForUpdates(boolean once) {
        this.once = once;
    }

    @Override
    public boolean isScheduled() {
        return scheduled;
    }

    @Override
    public void setScheduled(boolean status) {
        this.scheduled = status;
    }

    @Override
    public ApptecCommand getScheduledInstance() {
        return null;
    }

    @Override
    public boolean executeCommand() {
        boolean isInternetConnectionAvailable = ApptecDeviceInfo.isInternetConnectionAvailable();
        boolean result = true;
        if(!isInternetConnectionAvailable) {
            result = false;
        } else {
            ApkManager.getInstance().forceUpdateCheck();
            // Set only after forceUpdateCheck returns, and only on the online path.
            executed = true;
        }
        return result;
    }

    @Override
    public boolean isActive() {
        if(once) {
            if (executed) return false;
            // A one-shot instance that has not run yet reports inactive while offline and becomes
            // active again once connectivity is back.
            if (!ApptecDeviceInfo.isInternetConnectionAvailable()) return false;
        }
        return true;
    }

    @Override
    public HashMap<Number, ApptecCommand> onDestroy() {
        return null;
    }

    @Override
    public void destroy() {

    }

}
