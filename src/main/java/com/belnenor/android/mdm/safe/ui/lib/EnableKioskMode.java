/*
 * Re-enables kiosk mode by writing "false" to the KioskModeManuallyDisabled preference. onClick
 * first tries the service binder held by SharedServiceBinder. If no binder is set, the call
 * throws, or the service reports failure, onClick instead saves the value to the local preferences
 * and broadcasts CLEAR_PREFERENCE_CACHE. Every display method returns null, so this action
 * consists only of its click behaviour.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.ui.helper.SharedServiceBinder;

public class EnableKioskMode implements ApptecAction, ApptecActionClick{
    private Context c = null;

    public EnableKioskMode(Context c) {
        this.c = c;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public String getButtonText() {
        return null;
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
        IApptecClientServiceRemote binder = SharedServiceBinder.getBinder();
        boolean setPreferenceSuccessful = false;
        // A null binder means the service is not bound, so setPreferenceSuccessful stays false and
        // the local fallback runs.
        if (binder != null) {
            try {
                setPreferenceSuccessful = binder.setPreference(
                        "KioskModeManuallyDisabled", "false");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // fall back to the local preferences if the service could not store the value
        if (!setPreferenceSuccessful) {
            // Requires the context passed to the constructor to be non-null. The local preferences
            // are loaded before the single value is saved into them.
            ApptecPreferences.loadPreferences(c);
            ApptecPreferences.savePreference("KioskModeManuallyDisabled", "false");
            // The broadcast sets an action but no package, so any receiver registered for that
            // action gets it.
            Intent i = new Intent();
            i.setAction("com.belnenor.android.mdm.safe.CLEAR_PREFERENCE_CACHE");
            activity.sendBroadcast(i);
        }
    }
}
