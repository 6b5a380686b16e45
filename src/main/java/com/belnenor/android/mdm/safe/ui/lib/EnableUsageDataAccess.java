/*
 * Prompts the user to grant usage data access. On a click it broadcasts to its own package, opens
 * the system usage access settings, shows a toast and finishes the calling activity. getIntent
 * returns null and onResult does nothing, so onClick is where the settings screen is opened.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

public class EnableUsageDataAccess implements ApptecAction, ApptecActionClick {

    @Override
    public String getText() {
        String infotext = "Usage data must be enabled.";
        return infotext;
    }

    @Override
    public Intent getIntent() {
        // Returns null; the usage access screen is opened by onClick rather than through this
        // intent.
        return null;
    }

    @Override
    public String getButtonText() {
        String btnText = "Enable usage data access for AppTec MDM";
        return btnText;
    }

    @Override
    public String getToastText() {
        String btnText = "Enable usage data access for AppTec MDM";
        return btnText;
    }

    @Override
    public boolean isOnResultIntent() {
        return false;
    }

    @Override
    public void onResult(IApptecClientServiceRemote service) {

    }

    @Override
    public void onClick(Activity act, boolean iskiosk) {
        // With a null activity nothing happens: no broadcast, no settings screen and no finish.
        if (act != null) {
            final Intent notificationIntent = new Intent();
            // The settings-access broadcast goes only to receivers in this package, and it is sent
            // before the settings screen opens.
            notificationIntent.setPackage("com.belnenor.android.mdm.safe");
            notificationIntent.setAction("com.belnenor.android.mdm.safe.ACCESS_SETTINGS");
            act.sendBroadcast(notificationIntent);

            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // NEW_TASK places the usage access screen in its own task, apart from this activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            act.startActivity(intent);

            String text = getToastText();
            int duration = Toast.LENGTH_LONG;
            // The toast is skipped for null or empty text. The fixed text returned here is
            // non-empty, so the toast is shown.
            if (text != null && !text.equals("")) {
                Toast toast = Toast.makeText(act, text, duration);
                toast.show();
            }
            // The calling activity closes after the settings screen has been started.
            act.finish();
        }
    }
}
