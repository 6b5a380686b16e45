/*
 * Stand-in for Samsung SAFE's android.app.enterprise.RoamingPolicy. Not the real SDK: values are
 * stored in Space.settings as "RoamingPolicy.<method>" -> Boolean.
 */
package android.app.enterprise;

public class RoamingPolicy {

    private final StandInDevice.Space space;

    public RoamingPolicy(StandInDevice.Space space) {
        this.space = space;
    }

    public void setRoamingSync(boolean enable) { space.set("RoamingPolicy.setRoamingSync", enable); }
    public void setRoamingVoiceCalls(boolean enable) { space.set("RoamingPolicy.setRoamingVoiceCalls", enable); }
}
