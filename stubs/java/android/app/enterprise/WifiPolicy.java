/*
 * Stand-in for Samsung SAFE's android.app.enterprise.WifiPolicy. Not the real SDK: values are
 * stored in Space.settings as "WifiPolicy.<method>" (Integer level, Boolean).
 */
package android.app.enterprise;

public class WifiPolicy {

    private final StandInDevice.Space space;

    public WifiPolicy(StandInDevice.Space space) {
        this.space = space;
    }

    public boolean setMinimumRequiredSecurity(int level) { return space.set("WifiPolicy.setMinimumRequiredSecurity", level); }
    public boolean setAllowUserProfiles(boolean allow) { return space.set("WifiPolicy.setAllowUserProfiles", allow); }
}
