/*
 * Binder contract with four calls, each answering a ServiceResponse: register with a
 * RegisterRequest, report a configuration as complete by its correlation ID, pass a command
 * string, and ask for the configuration with no argument. The serving side extends Stub; the other
 * process gets an instance from its bound IBinder through asInterface and calls through Proxy.
 * Every Proxy method puts the interface token and its arguments into a Parcel and hands it to
 * call, which transacts, recycles both parcels and unpacks the reply; onTransact dispatches on the
 * transaction code and unpacks the arguments in the same order. Its descriptor and codes are
 * independent of IMDMAgentService's, so doRegister has a different number in each.
 */
package com.garravel.android.aidl;

/**
 * Contract of the MDM client side (touchdown/MDMClientService). The TouchDown agent binds to it
 * to register, to report a finished configuration, to send a command and to ask for the
 * configuration again.
 */
public interface IMDMClientService extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.garravel.android.aidl.IMDMClientService
    {
        /**
         * Checked by enforceInterface on every call and used as the key of the in-process lookup;
         * it differs from the agent interface's token, so a binder for that interface fails
         * enforceInterface here.
         */
        private static final java.lang.String DESCRIPTOR = "com.garravel.android.aidl.IMDMClientService";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.garravel.android.aidl.IMDMClientService interface,
         * generating a proxy if needed.
         */
        public static com.garravel.android.aidl.IMDMClientService asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // A binder from this process returns its own object, so calls run directly on the
            // implementation without parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.garravel.android.aidl.IMDMClientService))) {
                return ((com.garravel.android.aidl.IMDMClientService)iin);
            }
            // Nothing is checked at this point; a binder for another interface only fails once its
            // first call reaches enforceInterface.
            return new com.garravel.android.aidl.IMDMClientService.Stub.Proxy(obj);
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
                case TRANSACTION_doRegister:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // A parcelable argument is preceded by 1, or is just 0 when it was null.
                    com.garravel.android.aidl.RegisterRequest _arg0;
                    // Example: Proxy.doRegister(null) writes the token and 0, so this branch
                    // yields null and doRegister receives null rather than an empty request.
                    if ((0!=data.readInt())) {
                        _arg0 = com.garravel.android.aidl.RegisterRequest.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    com.garravel.android.aidl.ServiceResponse _result = this.doRegister(_arg0);
                    reply.writeNoException();
                    writeResponse(reply, _result);
                    return true;
                }
                case TRANSACTION_configComplete:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The correlation ID arrives as Proxy.configComplete wrote it and can be null.
                    java.lang.String _arg0 = data.readString();
                    com.garravel.android.aidl.ServiceResponse _result = this.configComplete(_arg0);
                    reply.writeNoException();
                    writeResponse(reply, _result);
                    return true;
                }
                case TRANSACTION_doCommand:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    com.garravel.android.aidl.ServiceResponse _result = this.doCommand(_arg0);
                    reply.writeNoException();
                    writeResponse(reply, _result);
                    return true;
                }
                case TRANSACTION_requestConfig:
                {
                    // No argument follows the token, matching Proxy.requestConfig, which writes
                    // only DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    com.garravel.android.aidl.ServiceResponse _result = this.requestConfig();
                    reply.writeNoException();
                    writeResponse(reply, _result);
                    return true;
                }
            }
            // Unknown codes are passed to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        /** Writes 1 and the response, or 0 for a null response (doCommand answers null). */
        private static void writeResponse(android.os.Parcel reply, com.garravel.android.aidl.ServiceResponse _result)
        {
            if ((_result!=null)) {
                reply.writeInt(1);
                // PARCELABLE_WRITE_RETURN_VALUE tells the response that it is being written as a
                // method result.
                _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            }
            else {
                reply.writeInt(0);
            }
        }
        private static class Proxy implements com.garravel.android.aidl.IMDMClientService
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
            @Override public com.garravel.android.aidl.ServiceResponse doRegister(com.garravel.android.aidl.RegisterRequest request) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                if ((request!=null)) {
                    _data.writeInt(1);
                    // Flags 0: the request is written as an argument, unlike writeResponse on the
                    // serving side, which marks a return value.
                    request.writeToParcel(_data, 0);
                }
                else {
                    _data.writeInt(0);
                }
                return call(Stub.TRANSACTION_doRegister, _data);
            }
            @Override public com.garravel.android.aidl.ServiceResponse configComplete(java.lang.String configCorrelationID) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeString(configCorrelationID);
                return call(Stub.TRANSACTION_configComplete, _data);
            }
            @Override public com.garravel.android.aidl.ServiceResponse doCommand(java.lang.String cmd) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeString(cmd);
                return call(Stub.TRANSACTION_doCommand, _data);
            }
            @Override public com.garravel.android.aidl.ServiceResponse requestConfig() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return call(Stub.TRANSACTION_requestConfig, _data);
            }
            /** Sends the request, recycles both parcels and reads the (possibly null) response. */
            private com.garravel.android.aidl.ServiceResponse call(int code, android.os.Parcel _data) throws android.os.RemoteException
            {
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.garravel.android.aidl.ServiceResponse _result;
                try {
                    // Blocks until the serving process returns from onTransact; a dead serving
                    // process surfaces here as a RemoteException.
                    mRemote.transact(code, _data, _reply, 0);
                    // Must come before readInt, since the serving side writes its exception header
                    // ahead of the response flag.
                    _reply.readException();
                    if ((0!=_reply.readInt())) {
                        _result = com.garravel.android.aidl.ServiceResponse.CREATOR.createFromParcel(_reply);
                    }
                    else {
                        _result = null;
                    }
                }
                finally {
                    // Both parcels go back to the pool even when transact or unparceling throws,
                    // so a caller must not touch _data after passing it in.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
        /**
         * Numbers follow method order from FIRST_CALL_TRANSACTION; the other process decodes by
         * them, so only methods added at the end leave existing codes valid.
         */
        static final int TRANSACTION_doRegister = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_configComplete = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_doCommand = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_requestConfig = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    }
    public com.garravel.android.aidl.ServiceResponse doRegister(com.garravel.android.aidl.RegisterRequest request) throws android.os.RemoteException;
    public com.garravel.android.aidl.ServiceResponse configComplete(java.lang.String configCorrelationID) throws android.os.RemoteException;
    public com.garravel.android.aidl.ServiceResponse doCommand(java.lang.String cmd) throws android.os.RemoteException;
    public com.garravel.android.aidl.ServiceResponse requestConfig() throws android.os.RemoteException;
}
