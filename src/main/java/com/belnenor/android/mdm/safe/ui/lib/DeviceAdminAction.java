/*
 * Requests that the app be made a device administrator. getIntent returns null, so under the
 * action interface's contract the button runs onClick instead. onClick first broadcasts a short
 * unblock to the app's own package, then launches the system add-device-admin prompt for the named
 * admin receiver with an explanation text.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

public class DeviceAdminAction implements ApptecAction, ApptecActionClick {
    @Override
    public String getText() {
        return "Your adminstrator requested you to enable AppTec MDM as device administrator.";
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public String getButtonText() {
        return "Enable AppTec MDM as device administrator";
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

    @Override
    public void onClick(Activity activity, boolean finish) {
        // With a null activity the click does nothing.
        if (activity != null) {
            // Send Broadcast to ApptecClient to unblock Device Admin Screen
            Intent allowIntent = new Intent();
            allowIntent.setPackage("com.belnenor.android.mdm.safe");
            allowIntent.setAction("com.belnenor.android.mdm.safe.ACCESS_SETTINGS");
            allowIntent.putExtra("time", 5000); // Allow for 5 seconds
            activity.sendBroadcast(allowIntent);

            Intent intent3 = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            // The admin receiver is identified by package and class strings, so these must match
            // the receiver component the app declares.
            ComponentName apptecDeviceAdmin = new ComponentName("com.belnenor.android.mdm.safe", "com.belnenor.android.mdm.safe.receivers.ApptecDeviceAdmin");
            intent3.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, apptecDeviceAdmin);
            intent3.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "AppTec MDM Client requires Device Admin functionality");
            activity.startActivity(intent3);
        }
    }
}
