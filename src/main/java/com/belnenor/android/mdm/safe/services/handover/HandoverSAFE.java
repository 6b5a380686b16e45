/*
 * Bound service that takes over device management from the companion MDM app. On creation it binds
 * to that app's HandoverMDM service. When the companion calls startHandover on this service's
 * binder, the caller is verified and pairing is queried. Profile settings are then imported, the
 * remote is told to kill itself, this app's services are restarted, the companion is uninstalled
 * and the main activity is opened. The connection callbacks set remoteservice, and the two flags
 * cache the first pairing answer. The binding must have connected before startHandover arrives;
 * otherwise the call only logs.
 */
package com.belnenor.android.mdm.safe.services.handover;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.belnenor.android.mdm.aidl.IHandoverMDMRemote;
import com.belnenor.android.mdm.safe.aidl.IHandoverSAFERemote;
import com.belnenor.android.mdm.safe.helpers.SafeFunctions;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.belnenor.android.mdm.safe.services.ApptecMaintenanceService;
import com.belnenor.android.mdm.safe.ui.ApptecMainActivity;

public class HandoverSAFE extends Service {

    /**
     * Cached pairing answer, fetched only while checkedPairingStatus is false.
     */
    private boolean isApptecMDMPaired = false;
    /**
     * Once true, pairing is not queried again and startHandOver stops the service instead of
     * binding. It is reset only after a completed handover.
     */
    private boolean checkedPairingStatus = false;
    private IHandoverMDMRemote remoteservice = null;

    @Override
    public void onCreate() {
        Log.v("BelneNor: HandoverSAFE", "Start Service");
        super.onCreate();
        startHandOver();
    }

    /**
     * Binds by explicit package and class with BIND_AUTO_CREATE, so the companion's service is
     * created if needed. The bindService result is ignored and exceptions are printed.
     */
    public void startHandOver() {
        if (!checkedPairingStatus) {
            try {
                Log.d("BelneNor: HandoverSAFE", "Try to start with handover");
                Intent intent = new Intent("com.belnenor.android.mdm.aidl.IHandoverMDMRemote");
                intent.setClassName("com.belnenor.android.mdm", "com.belnenor.android.mdm.services.handover.HandoverMDM");
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Pairing was already checked, so no new binding is made.
            this.stopSelf();
        }
    }

    /**
     * Access requires the caller's uid to map to the companion package, and that package must be
     * signed with the same certificates as this app.
     */
    private boolean grantAccessToCaller(int uid) {
        PackageManager pm = this.getPackageManager();
        String callerPackageName = pm.getNameForUid(uid);
        return callerPackageName.equals("com.belnenor.android.mdm")
                && pm.checkSignatures(callerPackageName, getPackageName()) == PackageManager.SIGNATURE_MATCH;
    }

    private void beginWithHandover(String passphrase) {
        if (remoteservice == null) {
            Log.v("BelneNor: Handover SAFE", "Remote Service is null");
        } else {
            // If isPaired throws, the flag below still becomes true and the pairing stays false,
            // so later calls do not retry.
            if (!checkedPairingStatus) {
                try {
                    isApptecMDMPaired = remoteservice.isPaired(passphrase);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            checkedPairingStatus = true;

            if (!isApptecMDMPaired) {
                Log.v("BelneNor: Handover SAFE", "Apptec MDM isn't paired");
            } else {
                String profileSettings = null;
                try {
                    profileSettings = remoteservice.getProfileSettings(passphrase);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }//get Profile Settings from MDM service
                if (profileSettings == null) {
                    Log.v("BelneNor: Handover SAFE", "Can't get preferences");
                } else {//stop own services and import profile settings
                    // Both own services are stopped before the import. The client service is
                    // started again only in the success path below.
                    this.stopService(new Intent(this, ApptecMaintenanceService.class));
                    this.stopService(new Intent(this, ApptecClientService.class));
                    ApptecPreferences.loadPreferences(getApplicationContext());
                    boolean success = ApptecPreferences.importPreferencesFromBASE64encodedJSON(profileSettings);
                    if (!success) {
                        Log.v("BelneNor: Handover SAFE", "Couldn't import all preferences");
                    } else if (ApptecPreferences.getPreference("apptecId", null) == null) {
                        Log.e("BelneNor: Handover SAFE","Couldn't handover id");
                    }
                    else {//mdm will kill itself, we are the new mdm service
                        try {
                            // A failed kill call is printed and the handover still continues.
                            remoteservice.kill(passphrase);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // The proxy is dropped after unbinding so later calls see no remote
                        // service.
                        this.unbindService(serviceConnection);
                        remoteservice = null;

                        // Starts the client service if none is running. Otherwise it clears the
                        // preference cache so later reads see the imported values, then stops the
                        // running instance.
                        if (ApptecClientService.instance == null) {
                            startService(new Intent(this, ApptecClientService.class));
                        } else {
                            ApptecPreferences.clearCache();
                            ApptecClientService.instance.stopSelf();
                        }


                        // The companion is uninstalled only when SafeFunctions initialises
                        // successfully.
                        boolean inited = SafeFunctions.getInstance().init(getApplicationContext());
                        if (inited) {
                            SafeFunctions.getInstance().uninstallApp("com.belnenor.android.mdm", true);
                        }
                        Intent intent = new Intent(this, ApptecMainActivity.class);
                        // NEW_TASK is needed because the activity is started from a Service
                        // context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        Log.v("BelneNor: Handover", "completed");
                        // Resetting the flag lets a later startHandOver bind again.
                        checkedPairingStatus = false;
                        this.stopSelf();
                    }
                }
            }
        }
    }

    /**
     * The callbacks only swap the proxy; the handover itself waits for startHandover.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            remoteservice = IHandoverMDMRemote.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            remoteservice = null;
        }
    };

    /**
     * The handover runs synchronously on the calling binder thread. It returns true once the
     * caller passes the check, even if the handover stops early.
     */
    private final IHandoverSAFERemote.Stub serviceBinder = new IHandoverSAFERemote.Stub() {
        @Override
        public boolean startHandover(String passphrase) throws RemoteException {
            boolean success = false;
            if (HandoverSAFE.this.grantAccessToCaller(Binder.getCallingUid())) {
                success = true;
                beginWithHandover(passphrase);
            } else {
                Log.e("BelneNor: HandoverSAFE", "UID " + Binder.getCallingUid() + " is not allowed to access Handover SAFE Service");
            }
            return success;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same binder.
        return serviceBinder;
    }
}
