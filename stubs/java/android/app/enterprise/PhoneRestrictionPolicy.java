/*
 * Stand-in for Samsung SAFE's android.app.enterprise.PhoneRestrictionPolicy. Not the real SDK:
 * values are stored in Space.settings as "PhoneRestrictionPolicy.<method>" -> Boolean.
 */
package android.app.enterprise;

/**
 * Each call writes its flag under a fixed key through Space.set, so each one answers true.
 */
public class PhoneRestrictionPolicy {

    private final StandInDevice.Space space;

    public PhoneRestrictionPolicy(StandInDevice.Space space) {
        this.space = space;
    }

    public boolean allowIncomingMms(boolean allow) { return space.set("PhoneRestrictionPolicy.allowIncomingMms", allow); }
    public boolean allowOutgoingMms(boolean allow) { return space.set("PhoneRestrictionPolicy.allowOutgoingMms", allow); }
    public boolean allowIncomingSms(boolean allow) { return space.set("PhoneRestrictionPolicy.allowIncomingSms", allow); }
    public boolean allowOutgoingSms(boolean allow) { return space.set("PhoneRestrictionPolicy.allowOutgoingSms", allow); }
    public boolean setEmergencyCallOnly(boolean enable) { return space.set("PhoneRestrictionPolicy.setEmergencyCallOnly", enable); }
}
