/*
 * Stand-in for Samsung KNOX's com.sec.enterprise.knox.container.KnoxContainerManager. Not the real
 * SDK: it works as a device does for an app whose KNOX licence was never activated. The KNOX
 * licence stand-in (KnoxEnterpriseLicenseManager) refuses every key, so every static call here
 * needs the licence and fails the way the SDK signals it, with a SecurityException; no container is
 * made (StandInDevice.current().containers stays empty). In the app, KnoxFunctions reaches these
 * calls only once KNOX counts as activated; the Info tab's KNOX tap and the KNOXcreateContainer
 * trigger end before, at the refused activation ("KNOX activation error").
 * The instance methods are what the app compiles against; without a container there is none.
 */
package com.sec.enterprise.knox.container;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BasePasswordPolicy;
import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.ExchangeAccountPolicy;
import android.app.enterprise.MiscPolicy;
import android.app.enterprise.PasswordPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.StandInDevice;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class KnoxContainerManager {

    private final StandInDevice.Space space;

    public KnoxContainerManager(StandInDevice.Space space) {
        this.space = space;
    }

    /** The refusal of a call that needs the KNOX licence, which was never activated. */
    private static SecurityException noLicence(String call) {
        Log.e("KnoxContainerManager", call + " refused: no activated KNOX licence");
        return new SecurityException("Admin does not have an activated KNOX licence: " + call);
    }

    public static List<Integer> getContainers() {
        throw noLicence("getContainers");
    }

    public static int removeContainer(int containerId) {
        throw noLicence("removeContainer");
    }

    public static int createContainer(String typeName) {
        throw noLicence("createContainer");
    }

    public static boolean addConfigurationType(Context context, KnoxConfigurationType type) {
        throw noLicence("addConfigurationType");
    }

    public static boolean removeConfigurationType(String name) {
        throw noLicence("removeConfigurationType");
    }

    public static KnoxConfigurationType getConfigurationType(int containerId) {
        throw noLicence("getConfigurationType");
    }

    public static KnoxConfigurationType getConfigurationTypeByName(String name) {
        throw noLicence("getConfigurationTypeByName");
    }

    /** 91 active, -1 removed. */
    public int getStatus() {
        return space.status;
    }

    public ApplicationPolicy getApplicationPolicy() { return new ApplicationPolicy(space); }
    public BasePasswordPolicy getBasePasswordPolicy() { return new BasePasswordPolicy(space); }
    public PasswordPolicy getPasswordPolicy() { return new PasswordPolicy(space); }
    public ContainerConfigurationPolicy getContainerConfigurationPolicy() { return new ContainerConfigurationPolicy(space); }
    public EmailAccountPolicy getEmailAccountPolicy() { return new EmailAccountPolicy(space); }
    public ExchangeAccountPolicy getExchangeAccountPolicy() { return new ExchangeAccountPolicy(space); }
    public RestrictionPolicy getRestrictionPolicy() { return new RestrictionPolicy(space); }
    public MiscPolicy getMiscPolicy() { return new MiscPolicy(space); }
    public RCPPolicy getRCPPolicy() { return new RCPPolicy(space); }
}
