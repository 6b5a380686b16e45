/*
 * Stand-in for Samsung SAFE's android.app.enterprise.ApnSettingsPolicy. Not the real SDK: APNs are
 * kept (as copies) in StandInDevice.apns by id; the preferred one is StandInDevice.preferredApnId.
 */
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

public class ApnSettingsPolicy {

    private final StandInDevice device;

    public ApnSettingsPolicy(StandInDevice device) {
        this.device = device;
    }

    private static boolean valid(ApnSettings a) {
        return a != null && a.name != null && a.name.length() > 0 && a.apn != null && a.apn.length() > 0;
    }

    /** The new APN's id, -1 if name or apn is empty. */
    public long createApnSettings(ApnSettings apn) {
        if (!valid(apn)) {
            return -1;
        }
        ApnSettings stored = apn.copy();
        stored.id = device.nextId();
        device.apns.put(stored.id, stored);
        return stored.id;
    }

    /** Replaces the APN with apn.id; false if there is none or the settings are invalid. */
    public boolean updateApnSettings(ApnSettings apn) {
        if (!valid(apn) || !device.apns.containsKey(apn.id)) {
            return false;
        }
        device.apns.put(apn.id, apn.copy());
        return true;
    }

    public boolean deleteApn(long id) {
        if (device.apns.remove(id) == null) {
            return false;
        }
        if (device.preferredApnId == id) {
            device.preferredApnId = -1;
        }
        return true;
    }

    public ApnSettings getApnSettings(long id) {
        ApnSettings a = device.apns.get(id);
        return a == null ? null : a.copy();
    }

    public List<ApnSettings> getApnList() {
        List<ApnSettings> list = new ArrayList<ApnSettings>();
        synchronized (device.apns) {
            for (ApnSettings a : device.apns.values()) {
                list.add(a.copy());
            }
        }
        return list;
    }

    public boolean setPreferredApn(long id) {
        if (!device.apns.containsKey(id)) {
            return false;
        }
        device.preferredApnId = id;
        return true;
    }
}
