/*
 * Stand-in for OpenVPN for Android's remote API interface de.blinkt.openvpn.api.IOpenVPNAPIService,
 * written like a generated AIDL interface. Not the real library. The class name is the action the
 * app binds with, so it must stay as it is. The other app's side is OpenVPNStandInService.
 */
package de.blinkt.openvpn.api;

/**
 * Declares only four calls of the OpenVPN for Android remote API, which also has calls such as
 * startProfile and disconnect. The transaction codes count up from FIRST_CALL_TRANSACTION in the
 * order getProfiles, addVPNProfile, removeProfile, prepare. This Proxy and Stub therefore agree
 * only with each other. A service built from an interface that lists its calls in another order
 * would read the same code as a different call.
 */
public interface IOpenVPNAPIService extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements de.blinkt.openvpn.api.IOpenVPNAPIService
    {
        private static final java.lang.String DESCRIPTOR = "de.blinkt.openvpn.api.IOpenVPNAPIService";
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /** The stub itself in the same process, else a Proxy that parcels every call. */
        public static de.blinkt.openvpn.api.IOpenVPNAPIService asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof de.blinkt.openvpn.api.IOpenVPNAPIService))) {
                return ((de.blinkt.openvpn.api.IOpenVPNAPIService)iin);
            }
            return new de.blinkt.openvpn.api.IOpenVPNAPIService.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getProfiles:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<de.blinkt.openvpn.api.APIVpnProfile> _result = this.getProfiles();
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_addVPNProfile:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    boolean _result = this.addVPNProfile(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_removeProfile:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    this.removeProfile(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_prepare:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    android.content.Intent _result = this.prepare(_arg0);
                    reply.writeNoException();
                    // A null intent travels as 0, otherwise 1 followed by the intent.
                    if ((_result!=null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements de.blinkt.openvpn.api.IOpenVPNAPIService
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            @Override public java.util.List<de.blinkt.openvpn.api.APIVpnProfile> getProfiles() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<de.blinkt.openvpn.api.APIVpnProfile> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getProfiles, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(de.blinkt.openvpn.api.APIVpnProfile.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public boolean addVPNProfile(java.lang.String name, java.lang.String config) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeString(config);
                    mRemote.transact(Stub.TRANSACTION_addVPNProfile, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public void removeProfile(java.lang.String profileUUID) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(profileUUID);
                    mRemote.transact(Stub.TRANSACTION_removeProfile, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public android.content.Intent prepare(java.lang.String packageName) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.content.Intent _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_prepare, _data, _reply, 0);
                    _reply.readException();
                    if ((0!=_reply.readInt())) {
                        _result = android.content.Intent.CREATOR.createFromParcel(_reply);
                    }
                    else {
                        _result = null;
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
        static final int TRANSACTION_getProfiles = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_addVPNProfile = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_removeProfile = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_prepare = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    }
    public java.util.List<de.blinkt.openvpn.api.APIVpnProfile> getProfiles() throws android.os.RemoteException;
    /** Imports an .ovpn configuration under the given name; false if it is refused. */
    public boolean addVPNProfile(java.lang.String name, java.lang.String config) throws android.os.RemoteException;
    public void removeProfile(java.lang.String profileUUID) throws android.os.RemoteException;
    /** null if the calling package is already authorised, else the intent that asks the user. */
    public android.content.Intent prepare(java.lang.String packageName) throws android.os.RemoteException;
}
