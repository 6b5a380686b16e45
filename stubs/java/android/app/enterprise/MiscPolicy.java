/*
 * Stand-in for Samsung SAFE's android.app.enterprise.MiscPolicy (reached from a KNOX container).
 * Not the real SDK: the camera state is stored in Space.settings as "MiscPolicy.setCameraState".
 */
package android.app.enterprise;

public class MiscPolicy {

    private final StandInDevice.Space space;

    public MiscPolicy(StandInDevice.Space space) {
        this.space = space;
    }

    public boolean setCameraState(boolean enable) { return space.set("MiscPolicy.setCameraState", enable); }
}
