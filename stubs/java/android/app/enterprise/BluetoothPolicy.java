/*
 * Stand-in for Samsung SAFE's android.app.enterprise.BluetoothPolicy. Not the real SDK: values are
 * stored in Space.settings as "BluetoothPolicy.<method>" -> Boolean, profiles as
 * "BluetoothPolicy.setProfileState.<profile>" (1 headset, 2 hands-free, 8 A2DP).
 */
package android.app.enterprise;

public class BluetoothPolicy {

    private final StandInDevice.Space space;

    public BluetoothPolicy(StandInDevice.Space space) {
        this.space = space;
    }

    public boolean setDiscoverableState(boolean enable) { return space.set("BluetoothPolicy.setDiscoverableState", enable); }
    public boolean setPairingState(boolean enable) { return space.set("BluetoothPolicy.setPairingState", enable); }
    public boolean setProfileState(boolean enable, int profile) { return space.set("BluetoothPolicy.setProfileState." + profile, enable); }
    public boolean allowOutgoingCalls(boolean allow) { return space.set("BluetoothPolicy.allowOutgoingCalls", allow); }
    public boolean setDesktopConnectivityState(boolean enable) { return space.set("BluetoothPolicy.setDesktopConnectivityState", enable); }
    public boolean setAllowBluetoothDataTransfer(boolean allow) { return space.set("BluetoothPolicy.setAllowBluetoothDataTransfer", allow); }
}
