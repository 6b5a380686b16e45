/*
 * Prompts the user to allow installs from unknown sources. It supplies the prompt, button and
 * toast texts. On a click it broadcasts to its own package, opens the system security settings,
 * shows a toast and finishes the calling activity. getIntent returns null and onResult does
 * nothing, so the settings screen is opened from onClick.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

public class EnableUnknownSources implements ApptecAction, ApptecActionClick {

    @Override
    public String getText() {
        String infotext = "Enable unknown software sources to permit In-House App installation";
        return infotext;
    }

    @Override
    public Intent getIntent() {
        // Returns null; onClick opens the security settings itself instead of handing an intent
        // back.
        return null;
    }

    @Override
    public String getButtonText() {
        String btnText = "Go to settings dialog";
        return btnText;
    }

    @Override
    public String getToastText() {
        String btnText = "Enable Unknown Sources";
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
        // A null activity turns the click into a no-op: nothing is broadcast, started or finished.
        if (act != null) {
            final Intent notificationIntent = new Intent();
            // setPackage restricts the settings-access broadcast to receivers in this package. It
            // is sent before the settings screen starts.
            notificationIntent.setPackage("com.belnenor.android.mdm.safe");
            notificationIntent.setAction("com.belnenor.android.mdm.safe.ACCESS_SETTINGS");
            act.sendBroadcast(notificationIntent);

            Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
            // NEW_TASK starts the settings screen in a task separate from this activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            act.startActivity(intent);

            String text = getToastText();
            int duration = Toast.LENGTH_LONG;
            // Null or empty toast text shows no toast. getToastText returns a fixed non-empty
            // string here, so the toast always appears.
            if (text != null && !text.equals("")) {
                Toast toast = Toast.makeText(act, text, duration);
                toast.show();
            }
            // The activity is finished once settings have been launched.
            act.finish();
        }
    }
}
