/*
 * Action shown when the device admin screen is blocked. Its text points the user to the main app,
 * and its intent opens that app's main activity in a new task using an explicit package and class
 * name. It shows no toast and handles no result.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.content.Intent;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

public class BlockDeviceAdminAddScreen implements ApptecAction {
    @Override
    public String getText() {
        String infotext = "The device admin screen is blocked by security policies. Go to the AppTec MDM "+
                            "app to unlock the device admin screen.";
        return infotext;
    }

    @Override
    public Intent getIntent() {
        Intent i=new Intent();
        // Package and class are given as plain strings, so renaming the main activity requires
        // changing this line too.
        i.setClassName("com.belnenor.android.mdm.safe", "com.belnenor.android.mdm.safe.ui.ApptecMainActivity");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    @Override
    public String getButtonText() {
        return "Open AppTec MDM App";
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
    public void onResult(IApptecClientServiceRemote binder) { }
}
