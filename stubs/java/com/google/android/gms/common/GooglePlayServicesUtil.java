/*
 * Stand-in for Google Play Services' com.google.android.gms.common.GooglePlayServicesUtil. Not the
 * real library: availability is read from the PackageManager (package com.google.android.gms
 * installed and enabled: SUCCESS, missing: SERVICE_MISSING, disabled: SERVICE_DISABLED).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GooglePlayServicesUtil {

    private static final String GMS_PACKAGE = "com.google.android.gms";

    /**
     * Never gives SERVICE_VERSION_UPDATE_REQUIRED: Play Services also checks the installed
     * version, while this stub checks only whether the package exists and is enabled.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GMS_PACKAGE, 0);
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS: return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case ConnectionResult.SERVICE_DISABLED: return "SERVICE_DISABLED";
            default: return "UNKNOWN_ERROR_CODE";
        }
    }

    /** Missing, outdated or disabled Play Services can be fixed by the user. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * A dialog that leads to Play Services in the Play Store (or its app settings when disabled);
     * null when the error is not user-recoverable.
     */
    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
        if (activity == null || !isUserRecoverableError(errorCode)) {
            return null;
        }
        final Intent fix = errorCode == ConnectionResult.SERVICE_DISABLED
                ? new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + GMS_PACKAGE))
                : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GMS_PACKAGE));
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: " + getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivityForResult(fix, requestCode);
                        } catch (Exception e) {
                            // no app can handle the intent
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
