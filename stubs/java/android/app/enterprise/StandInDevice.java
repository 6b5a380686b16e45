/*
 * Stand-in only, not part of the Samsung SAFE SDK: the in-memory state of the stand-in Samsung
 * device that the stand-in SDK classes (android.app.enterprise.*, com.sec.enterprise.knox.*) share.
 * A new EnterpriseDeviceManager makes a new device; KioskMode and the static KNOX calls use the
 * device of the EnterpriseDeviceManager made last (see current()).
 * Tests read back what the app set from the public fields below. Results that a device app
 * reports later (account creation) are broadcast to the app with reportLater.
 */
package android.app.enterprise;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInDevice {

    private static final String TAG = "StandInDevice";

    private static StandInDevice sCurrent;

    /** May be null (then nothing is broadcast and PackageManager answers are empty). */
    public final Context context;
    /** Device actions the app asked for (wipe, install, uninstall, update, start, ...), in order. */
    public final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
    /** The owner (device) space. */
    public final Space owner = new Space(this, false);

    /** APNs by id. */
    public final Map<Long, ApnSettings> apns = Collections.synchronizedMap(new LinkedHashMap<Long, ApnSettings>());
    public long preferredApnId = -1;
    /** VPN profiles by profile name. */
    public final Map<String, VpnAdminProfile> vpnProfiles = Collections.synchronizedMap(new LinkedHashMap<String, VpnAdminProfile>());
    public boolean adminRemovable = true;
    /** Package set with KioskMode.enableKioskMode, null while kiosk mode is off. */
    public String kioskHomePackage;
    /** Credential storage password set with SecurityPolicy.setCredentialStoragePassword. */
    public String credentialStoragePassword;
    public boolean credentialStorageLocked;
    public boolean externalStorageEncrypted;

    /** KNOX containers by container id (none is made: the KNOX licence is never activated). */
    public final Map<Integer, Space> containers = Collections.synchronizedMap(new LinkedHashMap<Integer, Space>());

    private long nextId = 1;

    public StandInDevice(Context context) {
        this.context = context;
    }

    /** The device of the EnterpriseDeviceManager made last, or a device without context. */
    public static synchronized StandInDevice current() {
        if (sCurrent == null) {
            sCurrent = new StandInDevice(null);
        }
        return sCurrent;
    }

    static synchronized void setCurrent(StandInDevice device) {
        sCurrent = device;
    }

    /** Ids for accounts and APNs; never 0. */
    public synchronized long nextId() {
        return nextId++;
    }

    /** Records and logs a device action that is not performed. */
    public void record(String action) {
        Log.i(TAG, "device action (not performed): " + action);
        actions.add(action);
    }

    /**
     * The owner space or a KNOX container: app lists, accounts and set-only settings.
     */
    public static class Space {
        public final StandInDevice device;
        /** true for a KNOX container: apps are in installedApps, not in the PackageManager. */
        public final boolean container;
        /** Container status (KNOX literals: 91 active, -1 removed; removed containers stay listed). */
        public int status = 91;

        public final List<String> blackList = Collections.synchronizedList(new ArrayList<String>());
        public final List<String> whiteList = Collections.synchronizedList(new ArrayList<String>());
        public final Set<String> disabledApps = Collections.synchronizedSet(new LinkedHashSet<String>());
        /** Apps installed in a container: package name -> PackageInfo read from the APK. */
        public final Map<String, android.content.pm.PackageInfo> installedApps = Collections.synchronizedMap(new LinkedHashMap<String, android.content.pm.PackageInfo>());
        /** Packages started with ApplicationPolicy.startApp, most recent first. */
        public final List<String> startedApps = Collections.synchronizedList(new ArrayList<String>());

        public final Map<Long, Account> emailAccounts = Collections.synchronizedMap(new LinkedHashMap<Long, Account>());
        public final Map<Long, Account> easAccounts = Collections.synchronizedMap(new LinkedHashMap<Long, Account>());
        /** Everything an account was created or set with, by account id (keys are parameter names). */
        public final Map<Long, Map<String, Object>> accountSettings = Collections.synchronizedMap(new LinkedHashMap<Long, Map<String, Object>>());

        /** Set-only values, key "PolicyClass.method[.argument]" (e.g. "RestrictionPolicy.allowWiFi"). */
        public final Map<String, Object> settings = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

        public Space(StandInDevice device, boolean container) {
            this.device = device;
            this.container = container;
        }

        /** Stores a set-only value and answers true (the stand-in never refuses a setting). */
        public boolean set(String key, Object value) {
            Log.d(TAG, (container ? "container " : "") + key + " = " + value);
            settings.put(key, value);
            return true;
        }

        public boolean getBoolean(String key, boolean def) {
            Object o = settings.get(key);
            return o instanceof Boolean ? ((Boolean) o).booleanValue() : def;
        }

        long addAccount(Map<Long, Account> accounts, String email, Map<String, Object> values) {
            Account a = new Account();
            a.mId = device.nextId();
            a.mEmailAddress = email;
            accountSettings.put(a.mId, values);
            accounts.put(a.mId, a);
            Log.d(TAG, (container ? "container " : "") + "account " + a.mId + " " + values);
            return a.mId;
        }

        boolean deleteAccount(Map<Long, Account> accounts, long id) {
            if (accounts.remove(id) == null) {
                return false;
            }
            accountSettings.remove(id);
            return true;
        }

        Account[] allAccounts(Map<Long, Account> accounts) {
            synchronized (accounts) {
                return accounts.values().toArray(new Account[accounts.size()]);
            }
        }

        /** Sets a value of an existing account; false if there is no such account. */
        boolean setAccount(Map<Long, Account> accounts, long id, String key, Object value) {
            if (!accounts.containsKey(id)) {
                return false;
            }
            accountSettings.get(id).put(key, value);
            return true;
        }
    }

    /**
     * Sends this result broadcast to the context's package from the main looper a second later, as
     * a device app (the mail app) reports after the call that asked for it has returned; nothing
     * without context.
     */
    void reportLater(final Intent result) {
        if (context == null) {
            return;
        }
        result.setPackage(context.getPackageName());
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(result);
            }
        }, 1000);
    }
}
