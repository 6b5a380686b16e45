/*
 * Stand-in for OpenVPN for Android's remote API interface de.blinkt.openvpn.api.IOpenVPNStatusCallback
 * (status reports from the other app). Not the real library: the app makes a callback but never
 * registers it, so this holds only what its implementation compiles against.
 */
package de.blinkt.openvpn.api;

public interface IOpenVPNStatusCallback extends android.os.IInterface
{
    /** The callback's binder side. */
    public static abstract class Stub extends android.os.Binder implements de.blinkt.openvpn.api.IOpenVPNStatusCallback
    {
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
    }
    public void newStatus(java.lang.String uuid, java.lang.String state, java.lang.String message, java.lang.String level) throws android.os.RemoteException;
}
