/*
 * Asks the user to allow or block mock locations. The enable flag picks both the message and the
 * button text, and getIntent opens the developer options screen, where the mock location setting
 * is found.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.content.Intent;
import android.provider.Settings;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

public class MockLocationAction implements ApptecAction {
    boolean enable = true;

    public MockLocationAction(boolean benable) {
        enable = benable;
    }

    @Override
    public String getText() {
        // True selects the allow wording and false the disable wording; the button text follows
        // the same flag.
        return (enable) ? "Your adminstrator requested you to allow Mock (False) Locations" : "Your adminstrator requested you to disable Mock (False) Locations";
    }

    @Override
    public Intent getIntent() {
        // A new intent is built on each call. NEW_TASK lets it be started from a context that is
        // not an activity.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public String getButtonText() {
        return (enable) ? "Enable Mock (False) Locations" : "Disable Mock (False) Locations";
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
    public void onResult(IApptecClientServiceRemote service) {

    }

}
