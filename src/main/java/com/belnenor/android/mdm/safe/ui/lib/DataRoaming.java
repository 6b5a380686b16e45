/*
 * Asks the user to enable or disable data roaming. The constructor's flag changes only the info
 * text and the button label; in both cases the same system data-roaming settings screen opens,
 * where the user flips the switch. It shows no toast and handles no result.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.content.Intent;
import android.provider.Settings;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

public class DataRoaming implements ApptecAction {
    boolean enable = true;

    public DataRoaming(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String getText() {
        String infotext = "Your adminstrator requested you to ";
        if (enable) {
            infotext += "enable";
        } else {
            infotext += "disable";
        }
        infotext += " data roaming.";
        return infotext;
    }

    @Override
    public Intent getIntent() {
        // Nothing here changes roaming itself; the intent only opens the settings screen. NEW_TASK
        // permits starting it from a non-activity context.
        Intent i = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    @Override
    public String getButtonText() {
        if (enable) {
            return "Enable Data Roaming";
        } else {
            return "Disable Data Roaming";
        }
    }

    @Override
    public String getToastText() {
        return null;
    }

    @Override
    public boolean isOnResultIntent() {
        return false;
    }

    @Override
    public void onResult(IApptecClientServiceRemote binder) {
    }
}
