/*
 * Action for a blacklisted app. It explains why, labels the button with the app's label and
 * supplies the system uninstall prompt for the stored package name. No result is expected, so
 * onResult does nothing.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.content.Intent;
import android.net.Uri;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

public class BlacklistAction implements ApptecAction {
    String label, packagename;

    public BlacklistAction(String label, String pn) {
        this.label = label;
        this.packagename = pn;
    }

    @Override
    public String getText() {
        String infotext = "The app " + label + " is blacklisted. \n";
        infotext += "Tap on the button below to uninstall the app";
        return infotext;
    }

    @Override
    public Intent getIntent() {
        // ACTION_DELETE with a "package:" URI opens the system uninstall confirmation; for
        // packagename "com.example.app" the data is "package:com.example.app". NEW_TASK lets the
        // intent start from a non-activity context.
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packagename));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public String getButtonText() {
        String btnText = "Uninstall " + label;
        return btnText;
    }

    @Override
    public String getToastText() {
        return "Tap now on \"Uninstall\"";
    }

    @Override
    public boolean isOnResultIntent() {
        return false;
    }

    @Override
    public void onResult(IApptecClientServiceRemote binder) {
    }
}
