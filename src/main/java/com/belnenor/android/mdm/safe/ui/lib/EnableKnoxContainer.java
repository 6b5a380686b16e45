/*
 * Asks the user to set up a container. onClick closes the calling activity first, then checks
 * KnoxFunctions.isKnoxActivated. Only if that check passes does it broadcast a TRIGGER_ACTION
 * naming the container-creation action to the app's own package; otherwise it just logs an error.
 * getIntent returns null so the click path is used, and the toast asks the user to finish the
 * setup.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.helpers.KnoxFunctions;

public class EnableKnoxContainer implements ApptecAction, ApptecActionClick {

    String logTag = "EnableKnoxContainer";

    @Override
    public String getText() {
        return "Your administrator requested you to setup a KNOX container.";
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public String getButtonText() {
        return "KNOX Setup";
    }

    @Override
    public void onClick(Activity activity, boolean finish) {
        // finish only schedules the activity's end, so the activity is still usable for the check
        // and the broadcast that follow.
        activity.finish();
        if (!KnoxFunctions.isKnoxActivated(activity.getApplicationContext())) {
            Log.e(logTag, "KNOX isn't activated, can't create KNOX container");
        } else {
            Log.d(logTag, "KNOX is activated, create KNOX container");
            Intent intent = new Intent();
            // Setting the package to getPackageName limits the broadcast to this app's own
            // receivers.
            intent.setPackage(activity.getPackageName());
            intent.setAction("com.belnenor.android.mdm.safe.TRIGGER_ACTION");
            intent.putExtra("action", "KNOXcreateContainer");
            activity.sendBroadcast(intent);
        }
    }

    @Override
    public String getToastText() {
        return "Please complete the KNOX setup.";
    }

    @Override
    public boolean isOnResultIntent() {
        return false;
    }

    @Override
    public void onResult(IApptecClientServiceRemote binder) {

    }
}
