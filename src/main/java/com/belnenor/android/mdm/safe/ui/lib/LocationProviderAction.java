/*
 * Asks the user to turn a location provider on or off. The enable flag and the provider type
 * together select one of four messages and button labels. getIntent always opens the location
 * source settings. Only the network and GPS providers have their own texts; any other type string
 * gets the same default placeholder for both the message and the button.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.content.Intent;
import android.location.LocationManager;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

public class LocationProviderAction implements ApptecAction {
    /**
     * These initial values are overwritten by the constructor, so the network default never
     * reaches the texts.
     */
    String type = LocationManager.NETWORK_PROVIDER;
    boolean enable = true;

    public LocationProviderAction(boolean benable, String btype) {
        enable = benable;
        // btype must be non-null, because getText and getButtonText call equals on it.
        type = btype;
    }

    @Override
    public String getText() {
        if (enable) {
            if (type.equals(LocationManager.NETWORK_PROVIDER)) {
                return "Your adminstrator requested you to enable the location provider.";
            } else if (type.equals(LocationManager.GPS_PROVIDER)) {
                return "Your adminstrator requested you to enable GPS.";
            }
        } else {
            if (type.equals(LocationManager.NETWORK_PROVIDER)) {
                return "Your adminstrator requested you to disable the location provider.";
            } else if (type.equals(LocationManager.GPS_PROVIDER)) {
                return "Your adminstrator requested you to disable GPS.";
            }
        }
        // Reached for any type other than network or GPS, in both the enable and the disable case.
        return "LocationProviderAction::Default";
    }

    @Override
    public Intent getIntent() {
        // A fresh intent for the platform's location source settings action is built on each call,
        // whatever the flag and type are.
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public String getButtonText() {
        if (enable) {
            if (type.equals(LocationManager.NETWORK_PROVIDER)) {
                return "Enable Location Provider";
            } else if (type.equals(LocationManager.GPS_PROVIDER)) {
                return "Enable GPS";
            }
        } else {
            if (type.equals(LocationManager.NETWORK_PROVIDER)) {
                return "Disable Location Provider";
            } else if (type.equals(LocationManager.GPS_PROVIDER)) {
                return "Disable GPS";
            }
        }
        // The same placeholder as getText, returned for an unrecognised provider type.
        return "LocationProviderAction::Default";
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
