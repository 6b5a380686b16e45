/*
 * Stand-in for Samsung KNOX's com.sec.enterprise.knox.container.RCPPolicy (data sharing between
 * container and owner). Not the real SDK: values are kept in the container's
 * StandInDevice.Space.settings as "RCPPolicy.<app>.<property>" and "RCPPolicy.<method>".
 */
package com.sec.enterprise.knox.container;

import android.app.enterprise.StandInDevice;

import java.util.List;

public class RCPPolicy {

    private final StandInDevice.Space space;

    RCPPolicy(StandInDevice.Space space) {
        this.space = space;
    }

    /** apps e.g. ["Calendar"], property "knox-import-data" or "knox-export-data". */
    public boolean setAllowChangeDataSyncPolicy(List<String> apps, String property, boolean value) {
        if (apps == null || property == null) {
            return false;
        }
        for (String app : apps) {
            space.set("RCPPolicy." + app + "." + property, value);
        }
        return true;
    }

    public boolean allowMoveFilesToContainer(boolean allow) { return space.set("RCPPolicy.allowMoveFilesToContainer", allow); }
    public boolean allowMoveFilesToOwner(boolean allow) { return space.set("RCPPolicy.allowMoveFilesToOwner", allow); }
    public boolean allowMoveAppsToContainer(boolean allow) { return space.set("RCPPolicy.allowMoveAppsToContainer", allow); }
}
