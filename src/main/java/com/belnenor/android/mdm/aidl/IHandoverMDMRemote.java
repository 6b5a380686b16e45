/*
 * Carries three blocking calls between two processes over Binder, and each call takes only a
 * passphrase string. A caller turns the service's IBinder into this interface with
 * Stub.asInterface. That returns the service object itself when it lives in the same process, and
 * a Proxy otherwise. The Proxy writes the interface token and the passphrase into a Parcel,
 * transacts with a fixed code, then reads an exception header and the result. On the service side
 * Stub.onTransact checks the token, reads the passphrase, calls the abstract method and writes the
 * reply in the same layout, so both sides must agree on descriptor, codes and field order.
 */
package com.belnenor.android.mdm.aidl;

/**
 * Contract of the HandoverMDM service in the older com.belnenor.android.mdm app. HandoverSAFE binds
 * to it and, with the passphrase it received through IHandoverSAFERemote.startHandover, asks
 * whether that app is paired, takes over its settings and then tells it to stop.
 */
public interface IHandoverMDMRemote extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.belnenor.android.mdm.aidl.IHandoverMDMRemote
    {
        /**
         * Serves both as the token written at the start of every request and as the key for the
         * local lookup; a request carrying a different token makes enforceInterface throw before
         * any method runs.
         */
        private static final java.lang.String DESCRIPTOR = "com.belnenor.android.mdm.aidl.IHandoverMDMRemote";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it, so calls made within one process skip parcelling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.belnenor.android.mdm.aidl.IHandoverMDMRemote interface,
         * generating a proxy if needed.
         */
        public static com.belnenor.android.mdm.aidl.IHandoverMDMRemote asInterface(android.os.IBinder obj)
        {
            // A null binder, for example after a failed bind, yields null instead of a proxy, so
            // callers must check the result before use.
            if ((obj==null)) {
                return null;
            }
            // Non-null only when obj is a local object attached under this same descriptor; the
            // cast below happens only if that object really implements this interface.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.belnenor.android.mdm.aidl.IHandoverMDMRemote))) {
                return ((com.belnenor.android.mdm.aidl.IHandoverMDMRemote)iin);
            }
            // Any other binder belongs to another process, so calls are wrapped in a Proxy that
            // marshals them.
            return new com.belnenor.android.mdm.aidl.IHandoverMDMRemote.Stub.Proxy(obj);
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
                    // Answers the standard descriptor query with the same string that the proxy
                    // sends as its token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isPaired:
                {
                    // Arguments are read in the order the Proxy wrote them: the token first, then
                    // the single passphrase string.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    boolean _result = this.isPaired(_arg0);
                    // The no-exception header goes before the result, because the Proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false; the Proxy treats any
                    // nonzero value as true.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_getProfileSettings:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _result = this.getProfileSettings(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_kill:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    // kill returns nothing, so the reply holds only the header, but the caller
                    // still waits until this call has returned.
                    this.kill(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here fall through to Binder's default handling of system
            // transactions.
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements com.belnenor.android.mdm.aidl.IHandoverMDMRemote
        {
            /**
             * Binder of the other process; every call in this proxy is sent through it.
             */
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public boolean isPaired(java.lang.String passphrase) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(passphrase);
                    // Flags 0 make this a blocking two-way call; it throws RemoteException, such
                    // as DeadObjectException, if the other process has gone away.
                    mRemote.transact(Stub.TRANSACTION_isPaired, _data, _reply, 0);
                    // Rethrows an exception that the service side wrote into the reply, so no
                    // result is read in that case.
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    // Runs on success and on exception, so both parcels go back to the pool; the
                    // result was already copied into a local.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public java.lang.String getProfileSettings(java.lang.String passphrase) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(passphrase);
                    mRemote.transact(Stub.TRANSACTION_getProfileSettings, _data, _reply, 0);
                    _reply.readException();
                    // A null string written by the service reads back as null, so callers must
                    // handle a null settings value.
                    _result = _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public void kill(java.lang.String passphrase) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(passphrase);
                    mRemote.transact(Stub.TRANSACTION_kill, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * Codes are consecutive offsets 0 to 2 from FIRST_CALL_TRANSACTION in method order; if
         * only one side reorders them, calls reach the wrong method.
         */
        static final int TRANSACTION_isPaired = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getProfileSettings = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_kill = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    }
    /** True if the remote app is paired with a server; the passphrase must match its own. */
    public boolean isPaired(java.lang.String passphrase) throws android.os.RemoteException;
    /** Base64 JSON of the remote app's preferences, for ApptecPreferences.importPreferencesFromBASE64encodedJSON. */
    public java.lang.String getProfileSettings(java.lang.String passphrase) throws android.os.RemoteException;
    /** Tells the remote app to stop, after its settings were taken over. */
    public void kill(java.lang.String passphrase) throws android.os.RemoteException;
}
