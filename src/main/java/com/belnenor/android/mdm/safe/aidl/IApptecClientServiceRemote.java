/*
 * Carries fifteen blocking Binder calls between the service and its clients: status queries, list
 * fetches, preference reads and writes, and actions. Stub.asInterface returns the service object
 * for an in-process binder and a Proxy otherwise. Stub.onTransact checks the token, unpacks the
 * arguments in order, calls the abstract method and writes an exception header followed by the
 * result. Each Proxy method builds its request with start, sends it with call, reads the result
 * from the returned reply and recycles that reply. PolicyStatus and Message lists cross as typed
 * Parcelable lists and booleans as the ints 1 and 0, so both sides must keep the same field order.
 */
package com.belnenor.android.mdm.safe.aidl;

/**
 * Binder contract of ApptecClientService, used by the own activities (bind action = this
 * interface's class name) and by ContentBox. Transaction codes follow the method order of the
 * implementation in ApptecClientService.
 */
public interface IApptecClientServiceRemote extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote
    {
        /**
         * Serves both as the token that every request starts with and as the key for the
         * in-process lookup; enforceInterface throws if a request carries a different token.
         */
        private static final java.lang.String DESCRIPTOR = "com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface hand back this
            // object directly to callers in the same process, without any parcelling.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote interface,
         * generating a proxy if needed.
         */
        public static com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote asInterface(android.os.IBinder obj)
        {
            // A null binder yields null rather than a proxy, so a client must check the result
            // before calling through it.
            if ((obj==null)) {
                return null;
            }
            // Non-null only for a local object attached under this descriptor; it is returned as
            // is only if it implements this interface.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote))) {
                return ((com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote)iin);
            }
            // A binder from another process gets a Proxy, so each call becomes a transaction.
            return new com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote.Stub.Proxy(obj);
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
                    // Answers the standard descriptor query with the same string the proxy writes
                    // as its token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isClientRegistered:
                {
                    // Argument-less calls read nothing past the token; the reply is the header
                    // followed by the value.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isClientRegistered();
                    reply.writeNoException();
                    // Booleans are sent as 1 or 0; the proxy reads any nonzero int as true.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_getApptecId:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getApptecId();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getPolicyRulesStatusInformationSerialized:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Both flags arrive as ints in the order the proxy wrote them: onlyPositive
                    // first, then onlyNegative.
                    boolean _arg0 = (0!=data.readInt());
                    boolean _arg1 = (0!=data.readInt());
                    java.util.List<com.belnenor.android.mdm.safe.lib.PolicyStatus> _result = this.getPolicyRulesStatusInformationSerialized(_arg0, _arg1);
                    reply.writeNoException();
                    // writeTypedList writes the element count and then each PolicyStatus through
                    // its own parcel writer; a null list is written as a count of -1, which the
                    // proxy turns back into null.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_updatePolicyRulesStatusInformation:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0!=data.readInt());
                    boolean _arg1 = (0!=data.readInt());
                    // No result is written, but the reply header still tells the caller whether
                    // the update threw.
                    this.updatePolicyRulesStatusInformation(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_markMessageAsSeen:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The message id travels as a plain int with no range check at this layer.
                    int _arg0 = data.readInt();
                    this.markMessageAsSeen(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAllMessagesSerialized:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<com.belnenor.android.mdm.safe.lib.Message> _result = this.getAllMessagesSerialized();
                    reply.writeNoException();
                    // Same list layout as the policy status call, but the elements are Message
                    // objects.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_isDeviceCompliant:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isDeviceCompliant();
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_hasDefaultProfile:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.hasDefaultProfile();
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_getTimeUntilOutOfComplianceAction:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getTimeUntilOutOfComplianceAction();
                    reply.writeNoException();
                    // The value is passed through unchanged as an int; its unit is set by the
                    // implementation.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getOutOfComplianceAction:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getOutOfComplianceAction();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getPreference:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Key first, then the default value, matching the order in the proxy's
                    // getPreference.
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _result = this.getPreference(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getProfileSetting:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Same two-string layout as getPreference, but this call has its own code, so
                    // the implementation can answer from a different source.
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _result = this.getProfileSetting(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getActiveDownload:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getActiveDownload();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_triggerAction:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // value is read before options; swapping the order on one side would hand each
                    // string to the other parameter.
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    boolean _result = this.triggerAction(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_setPreference:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Key then value; the boolean result is written as 1 or 0 after the header.
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    boolean _result = this.setPreference(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling, which covers system transactions.
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote
        {
            /**
             * Binder of the service process; all proxy calls go through it.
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
            /**
             * Sends the call and rethrows a remote exception written by the stub. Returns the
             * reply positioned at the result; the caller recycles it. The request is recycled here.
             */
            private android.os.Parcel call(int code, android.os.Parcel _data) throws android.os.RemoteException
            {
                android.os.Parcel _reply = android.os.Parcel.obtain();
                // Stays false if transact or readException throws, which decides below whether the
                // reply is released here or handed to the caller.
                boolean ok = false;
                try {
                    // Flags 0 make this a blocking two-way call; a dead remote process surfaces as
                    // a RemoteException, such as DeadObjectException.
                    mRemote.transact(code, _data, _reply, 0);
                    // Consumes the exception header, so a returned reply is positioned at the
                    // first result field, and an exception written by the service is rethrown here
                    // instead.
                    _reply.readException();
                    ok = true;
                }
                finally {
                    // The request is always recycled here, so a caller must not touch its request
                    // parcel after passing it in.
                    _data.recycle();
                    if (!ok) {
                        // On failure the reply is released here, because the exception means the
                        // caller never receives it to recycle.
                        _reply.recycle();
                    }
                }
                return _reply;
            }
            /** Obtains a request parcel that already carries the interface token. */
            private android.os.Parcel start()
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                // The token must come before any argument, because the stub checks it first with
                // enforceInterface.
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }
            @Override public boolean isClientRegistered() throws android.os.RemoteException
            {
                // The fresh request from start goes straight into call, which recycles it; only
                // the reply is left for this method to release.
                android.os.Parcel _reply = call(Stub.TRANSACTION_isClientRegistered, start());
                try {
                    // The value is read before the finally block recycles the reply, so the return
                    // does not depend on the recycled parcel.
                    return (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                }
            }
            @Override public java.lang.String getApptecId() throws android.os.RemoteException
            {
                android.os.Parcel _reply = call(Stub.TRANSACTION_getApptecId, start());
                try {
                    return _reply.readString();
                }
                finally {
                    _reply.recycle();
                }
            }
            @Override public java.util.List<com.belnenor.android.mdm.safe.lib.PolicyStatus> getPolicyRulesStatusInformationSerialized(boolean onlyPositive, boolean onlyNegative) throws android.os.RemoteException
            {
                android.os.Parcel _data = start();
                // Arguments follow the token in the order the stub reads them back.
                _data.writeInt(((onlyPositive)?(1):(0)));
                _data.writeInt(((onlyNegative)?(1):(0)));
                android.os.Parcel _reply = call(Stub.TRANSACTION_getPolicyRulesStatusInformationSerialized, _data);
                try {
                    // Rebuilds each element with PolicyStatus.CREATOR; a count of -1 from a null
                    // list gives null, so callers must handle a null result as well as an empty
                    // list.
                    return _reply.createTypedArrayList(com.belnenor.android.mdm.safe.lib.PolicyStatus.CREATOR);
                }
                finally {
                    _reply.recycle();
                }
            }
            @Override public void updatePolicyRulesStatusInformation(boolean onlyPositive, boolean onlyNegative) throws android.os.RemoteException
            {
                android.os.Parcel _data = start();
                _data.writeInt(((onlyPositive)?(1):(0)));
                _data.writeInt(((onlyNegative)?(1):(0)));
                // The reply carries only the header, so it is recycled at once; the call still
                // blocks and still rethrows an exception raised on the service side.
                call(Stub.TRANSACTION_updatePolicyRulesStatusInformation, _data).recycle();
            }
            @Override public void markMessageAsSeen(int id) throws android.os.RemoteException
            {
                android.os.Parcel _data = start();
                _data.writeInt(id);
                // Same pattern: the id is the only argument, and the reply is released right after
                // call has checked it for an exception.
                call(Stub.TRANSACTION_markMessageAsSeen, _data).recycle();
            }
            @Override public java.util.List<com.belnenor.android.mdm.safe.lib.Message> getAllMessagesSerialized() throws android.os.RemoteException
            {
                android.os.Parcel _reply = call(Stub.TRANSACTION_getAllMessagesSerialized, start());
                try {
                    // Each element is built with Message.CREATOR, and a null list from the service
                    // reads back as null.
                    return _reply.createTypedArrayList(com.belnenor.android.mdm.safe.lib.Message.CREATOR);
                }
                finally {
                    _reply.recycle();
                }
            }
            @Override public boolean isDeviceCompliant() throws android.os.RemoteException
            {
                android.os.Parcel _reply = call(Stub.TRANSACTION_isDeviceCompliant, start());
                try {
                    return (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                }
            }
            @Override public boolean hasDefaultProfile() throws android.os.RemoteException
            {
                android.os.Parcel _reply = call(Stub.TRANSACTION_hasDefaultProfile, start());
                try {
                    return (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                }
            }
            @Override public int getTimeUntilOutOfComplianceAction() throws android.os.RemoteException
            {
                android.os.Parcel _reply = call(Stub.TRANSACTION_getTimeUntilOutOfComplianceAction, start());
                try {
                    // Read as a plain int straight after the exception header, which call has
                    // already consumed.
                    return _reply.readInt();
                }
                finally {
                    _reply.recycle();
                }
            }
            @Override public java.lang.String getOutOfComplianceAction() throws android.os.RemoteException
            {
                android.os.Parcel _reply = call(Stub.TRANSACTION_getOutOfComplianceAction, start());
                try {
                    return _reply.readString();
                }
                finally {
                    _reply.recycle();
                }
            }
            @Override public java.lang.String getPreference(java.lang.String key, java.lang.String defaultValue) throws android.os.RemoteException
            {
                android.os.Parcel _data = start();
                // Key then default value, the order the stub reads them in.
                _data.writeString(key);
                _data.writeString(defaultValue);
                android.os.Parcel _reply = call(Stub.TRANSACTION_getPreference, _data);
                try {
                    return _reply.readString();
                }
                finally {
                    _reply.recycle();
                }
            }
            @Override public java.lang.String getProfileSetting(java.lang.String key, java.lang.String defaultValue) throws android.os.RemoteException
            {
                android.os.Parcel _data = start();
                _data.writeString(key);
                _data.writeString(defaultValue);
                android.os.Parcel _reply = call(Stub.TRANSACTION_getProfileSetting, _data);
                try {
                    // A null written by the service reads back as null.
                    return _reply.readString();
                }
                finally {
                    _reply.recycle();
                }
            }
            @Override public java.lang.String getActiveDownload() throws android.os.RemoteException
            {
                android.os.Parcel _reply = call(Stub.TRANSACTION_getActiveDownload, start());
                try {
                    // Returns the string as the service wrote it, null included.
                    return _reply.readString();
                }
                finally {
                    _reply.recycle();
                }
            }
            @Override public boolean triggerAction(java.lang.String value, java.lang.String options) throws android.os.RemoteException
            {
                android.os.Parcel _data = start();
                // value is written before options, which is the order the stub reads them in.
                _data.writeString(value);
                _data.writeString(options);
                android.os.Parcel _reply = call(Stub.TRANSACTION_triggerAction, _data);
                try {
                    return (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                }
            }
            @Override public boolean setPreference(java.lang.String key, java.lang.String value) throws android.os.RemoteException
            {
                android.os.Parcel _data = start();
                // Key then value; the reply holds a 1 or 0 result after the header.
                _data.writeString(key);
                _data.writeString(value);
                android.os.Parcel _reply = call(Stub.TRANSACTION_setPreference, _data);
                try {
                    return (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                }
            }
        }
        /**
         * Codes are consecutive offsets 0 to 14 from FIRST_CALL_TRANSACTION; if only one side adds
         * or reorders a method, calls reach the wrong handler.
         */
        static final int TRANSACTION_isClientRegistered = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getApptecId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getPolicyRulesStatusInformationSerialized = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_updatePolicyRulesStatusInformation = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_markMessageAsSeen = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getAllMessagesSerialized = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_isDeviceCompliant = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_hasDefaultProfile = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getTimeUntilOutOfComplianceAction = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getOutOfComplianceAction = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_getPreference = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_getProfileSetting = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_getActiveDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_triggerAction = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_setPreference = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
    }
    /**
     * Called through the Proxy, each method below blocks until the service has answered, and it
     * can throw RemoteException.
     */
    public boolean isClientRegistered() throws android.os.RemoteException;
    public java.lang.String getApptecId() throws android.os.RemoteException;
    /**
     * Both flags are forwarded unchanged to the service; this interface puts no rule on combining
     * them.
     */
    public java.util.List<com.belnenor.android.mdm.safe.lib.PolicyStatus> getPolicyRulesStatusInformationSerialized(boolean onlyPositive, boolean onlyNegative) throws android.os.RemoteException;
    public void updatePolicyRulesStatusInformation(boolean onlyPositive, boolean onlyNegative) throws android.os.RemoteException;
    public void markMessageAsSeen(int id) throws android.os.RemoteException;
    public java.util.List<com.belnenor.android.mdm.safe.lib.Message> getAllMessagesSerialized() throws android.os.RemoteException;
    public boolean isDeviceCompliant() throws android.os.RemoteException;
    public boolean hasDefaultProfile() throws android.os.RemoteException;
    public int getTimeUntilOutOfComplianceAction() throws android.os.RemoteException;
    public java.lang.String getOutOfComplianceAction() throws android.os.RemoteException;
    public java.lang.String getPreference(java.lang.String key, java.lang.String defaultValue) throws android.os.RemoteException;
    public java.lang.String getProfileSetting(java.lang.String key, java.lang.String defaultValue) throws android.os.RemoteException;
    public java.lang.String getActiveDownload() throws android.os.RemoteException;
    public boolean triggerAction(java.lang.String value, java.lang.String options) throws android.os.RemoteException;
    /**
     * Returns the service's boolean result, carried as 1 or 0 in the reply.
     */
    public boolean setPreference(java.lang.String key, java.lang.String value) throws android.os.RemoteException;
}
