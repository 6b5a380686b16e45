/*
 * Stand-in for the OpenVPN for Android app's remote API service (the other app's side of
 * IOpenVPNAPIService). Not the real app: profiles are kept in memory; prepare answers null for the packages
 * the user has allowed (none at first), and for others an intent for the app's confirmation screen, where the
 * user allows the package (allow, called by the host glue).
 */
package de.blinkt.openvpn.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class OpenVPNStandInService extends Service {

    /** Profiles by UUID. */
    private final Map<String, APIVpnProfile> profiles = new LinkedHashMap<String, APIVpnProfile>();
    /** Stand-in only: the imported configuration text by profile UUID, for tests. */
    public final Map<String, String> configs = new LinkedHashMap<String, String>();
    /** Packages the user has allowed on the confirmation screen; none at first. */
    private final Set<String> allowed = new HashSet<String>();
    /** The app's confirmation screen; its intent names the asking package in Intent.EXTRA_PACKAGE_NAME. */
    public static final String CONFIRM_DIALOG = "de.blinkt.openvpn.api.ConfirmDialog";

    /**
     * Unlike the app, none of these methods checks whether the calling package was allowed. The
     * app refuses callers the user has not allowed.
     */
    private final IOpenVPNAPIService.Stub binder = new IOpenVPNAPIService.Stub() {

        @Override
        public List<APIVpnProfile> getProfiles() {
            synchronized (profiles) {
                return new ArrayList<APIVpnProfile>(profiles.values());
            }
        }

        @Override
        public boolean addVPNProfile(String name, String config) {
            if (name == null || config == null || config.trim().length() == 0) {
                return false;
            }
            String uuid = UUID.randomUUID().toString();
            synchronized (profiles) {
                profiles.put(uuid, new APIVpnProfile(uuid, name, true));
                configs.put(uuid, config);
            }
            Log.d("OpenVPNStandInService", "added profile " + name + " " + uuid);
            return true;
        }

        @Override
        public void removeProfile(String profileUUID) {
            synchronized (profiles) {
                profiles.remove(profileUUID);
                configs.remove(profileUUID);
            }
        }

        @Override
        public Intent prepare(String packageName) {
            synchronized (allowed) {
                if (allowed.contains(packageName)) {
                    return null;
                }
            }
            return new Intent().setClassName("de.blinkt.openvpn", CONFIRM_DIALOG)
                    .putExtra(Intent.EXTRA_PACKAGE_NAME, packageName);
        }
    };

    /** The user allows the package on the confirmation screen. */
    public void allow(String packageName) {
        synchronized (allowed) {
            allowed.add(packageName);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
