/*
 * Defines a Binder IPC contract with a single call, startHandover, which takes a string and
 * returns a boolean, along with the matching Stub and Proxy pair. A service extends Stub and
 * implements startHandover. A client passes the IBinder it receives to asInterface and gets the
 * local object back in the same process, or a Proxy otherwise. The Proxy writes an interface token
 * and the string, sends TRANSACTION_startHandover, then reads an exception marker and an int. On
 * the receiving side, onTransact checks the token, reads the string, calls the implementation and
 * writes the result, so both sides must agree on DESCRIPTOR and the transaction code.
 */
package com.belnenor.android.mdm.safe.aidl;

public interface IHandoverSAFERemote extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.belnenor.android.mdm.safe.aidl.IHandoverSAFERemote
    {
        /**
         * Written as the interface token by the Proxy and checked by enforceInterface on the
         * receiving side; a mismatch makes the incoming call fail instead of reaching
         * startHandover.
         */
        private static final java.lang.String DESCRIPTOR = "com.belnenor.android.mdm.safe.aidl.IHandoverSAFERemote";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object in its own
            // process, which is what lets asInterface return it directly without a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.belnenor.android.mdm.safe.aidl.IHandoverSAFERemote interface,
         * generating a proxy if needed.
         */
        public static com.belnenor.android.mdm.safe.aidl.IHandoverSAFERemote asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // In the same process this yields the Stub itself, so calls are plain Java calls with
            // no parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.belnenor.android.mdm.safe.aidl.IHandoverSAFERemote))) {
                return ((com.belnenor.android.mdm.safe.aidl.IHandoverSAFERemote)iin);
            }
            return new com.belnenor.android.mdm.safe.aidl.IHandoverSAFERemote.Stub.Proxy(obj);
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
                    // Answers a descriptor query with the interface name only; no token check is
                    // done for this code.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_startHandover:
                {
                    // Reads must mirror the Proxy's writes exactly: first the token, then the
                    // string.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.startHandover(_arg0);
                    reply.writeNoException();
                    // The boolean travels as an int 1 or 0; the Proxy treats any nonzero value as
                    // true.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
            }
            // Codes not handled here fall back to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements com.belnenor.android.mdm.safe.aidl.IHandoverSAFERemote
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
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public boolean startHandover(java.lang.String secs) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(secs);
                    // Flag 0 makes this a blocking two-way call, so _reply is filled before
                    // transact returns.
                    mRemote.transact(Stub.TRANSACTION_startHandover, _data, _reply, 0);
                    // Rethrows any exception the remote side recorded with writeNoException's
                    // counterpart before the result int is read.
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    // Both parcels are returned to the pool in finally, so they are released even
                    // when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
        /**
         * First application-defined transaction code; the Proxy and onTransact both switch on this
         * value.
         */
        static final int TRANSACTION_startHandover = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
    public boolean startHandover(java.lang.String secs) throws android.os.RemoteException;
}
