/*
 * Stand-in for Samsung KNOX's com.sec.enterprise.knox.EnterpriseKnoxManager. Not the real SDK: it
 * stands for the KNOX part of the stand-in Samsung device (android.app.enterprise.StandInDevice).
 *
 * The KNOX version of the stand-in device is the system property "standin.knox.version":
 * version x 1000 ("3000") or a version string ("2.3"). Default 3000 (KNOX 3.0, the newest the
 * app knows); "0" = no KNOX. KNOX also needs SAFE: with SAFE version 0 (see
 * android.app.enterprise.EnterpriseDeviceManager) there is no KNOX either.
 * getInstance() answers null without KNOX; getVersion() answers the version x 1000.
 */
package com.sec.enterprise.knox;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.StandInDevice;
import android.content.Context;

import com.sec.enterprise.knox.container.KnoxContainerManager;

public class EnterpriseKnoxManager {

    public static final String KNOX_VERSION_PROPERTY = "standin.knox.version";

    private EnterpriseKnoxManager() {
    }

    /** KNOX version x 1000 of the stand-in device, 0 without KNOX (or without SAFE). */
    private static int knoxVersion() {
        if (EnterpriseDeviceManager.readVersion(EnterpriseDeviceManager.SAFE_VERSION_PROPERTY, 5400) <= 0) {
            return 0;
        }
        return EnterpriseDeviceManager.readVersion(KNOX_VERSION_PROPERTY, 3000);
    }

    /** null when the stand-in device has no KNOX. */
    public static EnterpriseKnoxManager getInstance() {
        return knoxVersion() > 0 ? new EnterpriseKnoxManager() : null;
    }

    /** KNOX version x 1000 (3000 = KNOX 3.0). */
    public int getVersion() {
        return knoxVersion();
    }

    /** The manager of an existing container, null if there is no container with this id. */
    public KnoxContainerManager getKnoxContainerManager(Context context, int containerId) {
        StandInDevice.Space space = StandInDevice.current().containers.get(containerId);
        return space == null || space.status == -1 ? null : new KnoxContainerManager(space);
    }
}
