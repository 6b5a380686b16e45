/*
 * Stand-in for Samsung SAFE's android.app.enterprise.ApplicationPolicy (device or KNOX container).
 * Not the real SDK: black/white lists and enabled states are kept in StandInDevice.Space.
 * On the device, installed apps come from the context's PackageManager and install, uninstall,
 * update and start are recorded and logged, not performed. In a container the apps live in
 * Space.installedApps: installApplication reads the APK's package info and adds it there.
 */
package android.app.enterprise;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Samsung's ApplicationPolicy installs, updates, uninstalls and starts apps on the device. This
 * stub only records those calls for the device, so the device's PackageManager never changes; only
 * a container's app map changes. installApplication also ignores installOnSDCard.
 */
public class ApplicationPolicy {

    private final StandInDevice.Space space;

    public ApplicationPolicy(StandInDevice.Space space) {
        this.space = space;
    }

    private PackageManager pm() {
        Context c = space.device.context;
        return c == null ? null : c.getPackageManager();
    }

    private PackageInfo info(String pkg) {
        if (pkg == null) {
            return null;
        }
        if (space.container) {
            return space.installedApps.get(pkg);
        }
        PackageManager pm = pm();
        if (pm == null) {
            return null;
        }
        try {
            return pm.getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static boolean addOnce(List<String> list, String pkg) {
        synchronized (list) {
            if (pkg == null || list.contains(pkg)) {
                return pkg != null;
            }
            return list.add(pkg);
        }
    }

    private static List<AppControlInfo> control(List<String> list) {
        List<AppControlInfo> result = new ArrayList<AppControlInfo>();
        synchronized (list) {
            if (!list.isEmpty()) {
                AppControlInfo info = new AppControlInfo();
                info.entries = new ArrayList<String>(list);
                result.add(info);
            }
        }
        return result;
    }

    public boolean addAppPackageNameToBlackList(String pkg) { return addOnce(space.blackList, pkg); }
    public boolean removeAppPackageNameFromBlackList(String pkg) { return space.blackList.remove(pkg); }
    public boolean addAppPackageNameToWhiteList(String pkg) { return addOnce(space.whiteList, pkg); }
    public boolean removeAppPackageNameFromWhiteList(String pkg) { return space.whiteList.remove(pkg); }
    public List<AppControlInfo> getAppPackageNamesAllBlackLists() { return control(space.blackList); }
    public List<AppControlInfo> getAppPackageNamesAllWhiteLists() { return control(space.whiteList); }

    public boolean isApplicationInstalled(String pkg) {
        return info(pkg) != null;
    }

    public boolean setEnableApplication(String pkg) {
        space.disabledApps.remove(pkg);
        return pkg != null;
    }

    public boolean setDisableApplication(String pkg) {
        if (pkg == null) {
            return false;
        }
        space.disabledApps.add(pkg);
        return true;
    }

    public String[] getInstalledApplicationsIDList() {
        List<String> ids = new ArrayList<String>();
        if (space.container) {
            synchronized (space.installedApps) {
                ids.addAll(space.installedApps.keySet());
            }
        } else if (pm() != null) {
            for (PackageInfo p : pm().getInstalledPackages(0)) {
                ids.add(p.packageName);
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    /** Installed apps that are enabled (true) or disabled (false) by this policy. */
    public String[] getApplicationStateList(boolean enabled) {
        List<String> list = new ArrayList<String>();
        for (String pkg : getInstalledApplicationsIDList()) {
            if (space.disabledApps.contains(pkg) != enabled) {
                list.add(pkg);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    public String getApplicationVersion(String pkg) {
        PackageInfo p = info(pkg);
        return p == null ? null : p.versionName;
    }

    /** -1 if the app is not installed. */
    public int getApplicationVersionCode(String pkg) {
        PackageInfo p = info(pkg);
        return p == null ? -1 : p.versionCode;
    }

    /** false if the APK is missing (or, in a container, unreadable). */
    public boolean installApplication(String apkPath, boolean installOnSDCard) {
        if (apkPath == null || !new File(apkPath).isFile()) {
            return false;
        }
        if (space.container) {
            return addToContainer(apkPath);
        }
        space.device.record("installApplication " + apkPath);
        return true;
    }

    public boolean updateApplication(String apkPath) {
        if (apkPath == null || !new File(apkPath).isFile()) {
            return false;
        }
        if (space.container) {
            return addToContainer(apkPath);
        }
        space.device.record("updateApplication " + apkPath);
        return true;
    }

    private boolean addToContainer(String apkPath) {
        PackageManager pm = pm();
        PackageInfo p = pm == null ? null : pm.getPackageArchiveInfo(apkPath, 0);
        if (p == null || p.packageName == null) {
            return false;
        }
        space.installedApps.put(p.packageName, p);
        space.device.record("container installApplication " + p.packageName + " " + apkPath);
        return true;
    }

    /** false if the app is not installed. */
    public boolean uninstallApplication(String pkg, boolean keepData) {
        if (!isApplicationInstalled(pkg)) {
            return false;
        }
        if (space.container) {
            space.installedApps.remove(pkg);
        }
        space.device.record((space.container ? "container " : "") + "uninstallApplication " + pkg);
        return true;
    }

    /** false if the app is not installed. */
    public boolean startApp(String pkg, String className) {
        if (!isApplicationInstalled(pkg)) {
            return false;
        }
        space.startedApps.remove(pkg);
        space.startedApps.add(0, pkg);
        space.device.record((space.container ? "container " : "") + "startApp " + pkg + (className == null ? "" : "/" + className));
        return true;
    }

    /** The apps started with startApp, most recent first. */
    public AppInfoLastUsage[] getAllAppLastUsage() {
        // Samsung's policy reports last usage from the system, but here only apps started through
        // this stub's startApp are listed.
        List<AppInfoLastUsage> list = new ArrayList<AppInfoLastUsage>();
        synchronized (space.startedApps) {
            for (String pkg : space.startedApps) {
                AppInfoLastUsage u = new AppInfoLastUsage();
                u.mPackageName = pkg;
                list.add(u);
            }
        }
        return list.toArray(new AppInfoLastUsage[list.size()]);
    }
}
