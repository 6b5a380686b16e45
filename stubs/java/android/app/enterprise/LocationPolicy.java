/*
 * Stand-in for Samsung SAFE's android.app.enterprise.LocationPolicy. Not the real SDK: the GPS
 * state is stored in Space.settings as "LocationPolicy.startGPS" -> Boolean.
 */
package android.app.enterprise;

public class LocationPolicy {

    private final StandInDevice.Space space;

    public LocationPolicy(StandInDevice.Space space) {
        this.space = space;
    }

    public boolean startGPS(boolean start) { return space.set("LocationPolicy.startGPS", start); }
}
