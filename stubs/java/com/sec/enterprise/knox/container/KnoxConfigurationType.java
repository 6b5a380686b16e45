/*
 * Stand-in for Samsung KNOX's com.sec.enterprise.knox.container.KnoxConfigurationType (a named
 * template for new containers). Not the real SDK: the values set are kept in standInSettings
 * ("<setter>" or "setBiometricAuthenticationEnabled.<type>" -> value) for tests to read.
 */
package com.sec.enterprise.knox.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KnoxConfigurationType {

    private final String name;
    private final List<String> appInstallationList = new ArrayList<String>();
    /** Stand-in only: everything set on this type. */
    public final Map<String, Object> standInSettings = new LinkedHashMap<String, Object>();

    KnoxConfigurationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A copy of this type under a new name (not yet added, see KnoxContainerManager.addConfigurationType). */
    public KnoxConfigurationType clone(String newName) {
        KnoxConfigurationType copy = new KnoxConfigurationType(newName);
        copy.appInstallationList.addAll(appInstallationList);
        copy.standInSettings.putAll(standInSettings);
        return copy;
    }

    /** Packages installed into a container of this type when it is made. */
    public List<String> getAppInstallationList() {
        return appInstallationList;
    }

    public void setPasswordQuality(int quality) { standInSettings.put("setPasswordQuality", quality); }
    public void setPasswordMinimumLength(int length) { standInSettings.put("setPasswordMinimumLength", length); }
    public void setMaximumTimeToLock(int timeMs) { standInSettings.put("setMaximumTimeToLock", timeMs); }
    public void setPasswordMinimumNonLetters(int count) { standInSettings.put("setPasswordMinimumNonLetters", count); }
    public void setMaximumFailedPasswordsForWipe(int count) { standInSettings.put("setMaximumFailedPasswordsForWipe", count); }
    public void setBiometricAuthenticationEnabled(int type, boolean enable) { standInSettings.put("setBiometricAuthenticationEnabled." + type, enable); }
}
