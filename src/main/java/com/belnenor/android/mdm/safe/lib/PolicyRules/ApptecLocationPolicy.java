/*
 * Decides whether the device's location providers and mock-location setting match the profile, and
 * reports the first mismatch as a one-element PolicyStatus array, or returns null. Profile
 * settings come from ApptecPreferences, and provider state comes from the LocationManager of the
 * running ApptecClientService instance. When the value from isSamsungSafeInstalled(null) is 2000
 * or more, it first tries to correct GPS and mock-location state through SafeFunctions and returns
 * null instead of a status. The static errorList is reset on each call and receives the message of
 * the reported problem, which getErrorList returns until the next call.
 */
package com.belnenor.android.mdm.safe.lib.PolicyRules;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.helpers.SafeFunctions;
import com.belnenor.android.mdm.safe.lib.PolicyStatus;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

public class ApptecLocationPolicy {

    /**
     * Shared by all callers; it holds the semicolon-terminated message of the violation found by
     * the latest isPolicyViolated call, or stays empty when none was found.
     */
    private static String errorList = new String();

    public static String  getErrorList(){
        return errorList;
    }

    /**
     * Checks run in a fixed order and the method returns at the first hit, so each call reports at
     * most one violation; a later problem only shows once the earlier one no longer matches.
     */
    public static PolicyStatus[] isPolicyViolated( ){
        errorList  = "";
        boolean updatePosition, mockPositionAllowed, networkAllowed, gpsAllowed;
        // Tracking counts as active only when autoUpdate is true and the interval is positive; the
        // interval defaults to 10, and an interval of 0 sends every check down the tracking-off
        // path.
        updatePosition = ApptecPreferences.loadProfileSettingAsBoolean("position-autoUpdate", false);
        int updatePositionInterval = ApptecPreferences.loadProfileSettingAsInt("position-interval", 10);

        // The service instance supplies both the LocationManager and the content resolver; without
        // it, no check runs and null is returned.
        ApptecClientService i = ApptecClientService.instance;
        if(i != null) {

            mockPositionAllowed = ApptecPreferences.loadProfileSettingAsBoolean("position-mock", false);
            // These two settings have three states: null means the profile is silent, "true"
            // requires the provider, and any other value forbids it. Each rule using them checks
            // for null first, so an absent setting never triggers a forbid rule.
            String useGPSAllowed = ApptecPreferences.loadProfileSetting("security-enableGPSLocation", null);
            String useNetworkAllowed = ApptecPreferences.loadProfileSetting("security-enableNetworkLocation", null);

            boolean useGPSAllowedBoolean = false;
            if(useGPSAllowed != null && useGPSAllowed.equals("true"))
                useGPSAllowedBoolean = true;
            boolean useNetworkAllowedBoolean = false;
            if(useNetworkAllowed != null && useNetworkAllowed.equals("true"))
                useNetworkAllowedBoolean = true;
            // The defaults differ: the network provider is expected on unless the profile says
            // otherwise, while GPS is expected off.
            networkAllowed = ApptecPreferences.loadProfileSettingAsBoolean("position-network", true);
            gpsAllowed = ApptecPreferences.loadProfileSettingAsBoolean("position-gps", false);

            LocationManager lm = (LocationManager) i.getSystemService(Context.LOCATION_SERVICE);
            boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // with SAFE available the providers are switched directly instead of asking the user
            if(ApptecDeviceInfo.isSamsungSafeInstalled(null) >= 2000){

                // In this branch a correction attempt returns null whether or not the
                // SafeFunctions call succeeds, so no status is shown and the state is checked
                // again on the next call. The exception is the first enableGPS attempt, which
                // falls through to the checks below when it fails.
                if (updatePosition && updatePositionInterval > 0) {
                    if(gpsAllowed && !gps_enabled && SafeFunctions.getInstance().enableGPS()){
                        return null;
                    }
                    if(useGPSAllowed != null && !useGPSAllowedBoolean && gps_enabled && !gpsAllowed){
                        if(SafeFunctions.getInstance().disbaleGPS()){

                        }
                        return null;
                    }
                    // Reading ALLOW_MOCK_LOCATION may throw; mockAllowed starts as true, so a
                    // failed read counts as mock locations being allowed and leads to the disable
                    // attempt.
                    if(!mockPositionAllowed) {
                        boolean mockAllowed = true;
                        try {
                            mockAllowed = Settings.Secure.getInt(ApptecClientService.instance.
                                    getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION) == 1;
                        } catch (Exception e) {
                            Log.d("BelneNor: isPolicyViolated-mock", String.valueOf(e.getMessage()));
                        }
                        if (mockAllowed) {
                            if(SafeFunctions.getInstance().disbaleMockLocations()){

                            }
                            return null;
                        }
                    }

                }else{
                    if(useGPSAllowed != null && !useGPSAllowedBoolean && gps_enabled){
                        if(SafeFunctions.getInstance().disbaleGPS()){

                        }
                        return null;
                    }
                }

                // Reached in both tracking modes, so a profile setting security-enableGPSLocation
                // to "true" gets GPS switched on even when tracking is off.
                if(useGPSAllowed != null && useGPSAllowedBoolean && !gps_enabled) {
                    if(SafeFunctions.getInstance().enableGPS()){
                    }
                    return null;
                }
            }

            // Reached without the managed path, or when that path found nothing to correct; each
            // mismatch here becomes a status that opens the location source settings screen.
            if ((updatePosition) && (updatePositionInterval > 0)) {
                // The network provider is demanded when position-network is true, and also when
                // neither network nor GPS is allowed, so tracking is not left without a provider.
                // For example, networkAllowed=false, gpsAllowed=false with network off gives the
                // same status as networkAllowed=true with network off.
                if ((networkAllowed && !network_enabled) || (!networkAllowed && !gpsAllowed && !network_enabled)) {
                    errorList += "Network Location provider isn't enabled;";
                    return new PolicyStatus[]{new PolicyStatus(R.drawable.delete, 0,
                            "Network Location Provider isn't enabled", "Tap to enable Network Location Provider", new String[]{Settings.ACTION_LOCATION_SOURCE_SETTINGS}, 1, 2)};
                } else if ((gpsAllowed) && (!gps_enabled)) {
                    errorList += "GPS Location provider isn't enabled;";
                    return new PolicyStatus[]{new PolicyStatus(R.drawable.delete, 0,
                            "GPS Location Provider isn't enabled", "Tap to enable GPS Location Provider", new String[]{Settings.ACTION_LOCATION_SOURCE_SETTINGS}, 1, 18)};
                } else if ((useNetworkAllowed != null && !useNetworkAllowedBoolean) && (network_enabled) && (!networkAllowed) && ((networkAllowed) || (gpsAllowed) || (network_enabled))) {
                    errorList += "Network Location provider is enabled;";
                    return new PolicyStatus[]{new PolicyStatus(R.drawable.delete, 0,
                            "Network Location Provider is enabled", "Tap to disable Network Location Provider", new String[]{Settings.ACTION_LOCATION_SOURCE_SETTINGS}, 1, 19)};
                } else if (((useGPSAllowed != null && !useGPSAllowedBoolean)) && (gps_enabled) && (!gpsAllowed)) {
                    errorList += "GPS Location provider is enabled;";
                    return new PolicyStatus[]{new PolicyStatus(R.drawable.delete, 0,
                            "GPS Location Provider is enabled", "Tap to disable GPS Location Provider", new String[]{Settings.ACTION_LOCATION_SOURCE_SETTINGS}, 1, 20)};
                }
                // This is the same mock check as on the managed path, but here the result is
                // reported to the user instead of being switched off; a failed read again counts
                // as allowed.
                if (!mockPositionAllowed) {
                    boolean mockAllowed = true;
                    try {
                        mockAllowed = Settings.Secure.getInt(ApptecClientService.instance.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION) == 1;
                    } catch (Exception e) {
                        Log.d("BelneNor: isPolicyViolated-mock", String.valueOf(e.getMessage()));
                    }
                    if (mockAllowed) {
                        errorList += "Mock Locations are allowed;";
                        return new PolicyStatus[]{new PolicyStatus(R.drawable.delete, 0
                                , "Mock Locations are allowed", "Tap to disable Mock (False) Locations"
                                , new String[]{Settings.ACTION_LOCATION_SOURCE_SETTINGS}, 1, 17)};
                    }
                }

            } else {
                // With tracking off, only the explicit security settings can forbid a provider;
                // position-network and position-gps play no part.
                if ((useNetworkAllowed != null && !useNetworkAllowedBoolean) && (network_enabled)) {
                    errorList += "Network Location provider is enabled;";
                    return new PolicyStatus[]{new PolicyStatus(R.drawable.delete, 0,
                            "Network Location Provider is enabled", "Tap to disable Network Location Provider", new String[]{Settings.ACTION_LOCATION_SOURCE_SETTINGS}, 1, 19)};
                } else if (((useGPSAllowed != null && !useGPSAllowedBoolean)) && (gps_enabled)) {
                    errorList += "GPS Location provider is enabled;";
                    return new PolicyStatus[]{new PolicyStatus(R.drawable.delete, 0,
                            "GPS Location Provider is enabled", "Tap to disable GPS Location Provider", new String[]{Settings.ACTION_LOCATION_SOURCE_SETTINGS}, 1, 20)};
                }
            }

            // Runs in both tracking modes after the branches above found nothing: an explicit
            // "true" security setting requires that provider, with network checked before GPS.
            if ((useNetworkAllowed != null && useNetworkAllowedBoolean) && (!network_enabled)) {
                errorList += "Network Location provider isn't enabled;";
                return new PolicyStatus[]{new PolicyStatus(R.drawable.delete, 0,
                        "Network Location Provider isn't enabled", "Tap to enable Network Location Provider", new String[]{Settings.ACTION_LOCATION_SOURCE_SETTINGS}, 1, 2)};
            } else if ((useGPSAllowed != null && useGPSAllowedBoolean) && (!gps_enabled)) {
                errorList += "GPS Location provider isn't enabled;";
                return new PolicyStatus[]{new PolicyStatus(R.drawable.delete, 0,
                        "GPS Location Provider isn't enabled", "Tap to enable GPS Location Provider", new String[]{Settings.ACTION_LOCATION_SOURCE_SETTINGS}, 1, 18)};
            }
        }else {
            Log.d("BelneNor: LocationPolicyRules", "instance is null");
        }

        return null;
    }
}
