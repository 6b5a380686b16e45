/*
 * Binds to the OpenVPN for Android remote API service and, once connected, runs the one action
 * chosen at construction: logging the installed profiles, or making the app's profiles match a
 * supplied JSON list. startAction takes a static one-permit semaphore before binding, so only one
 * bind-and-act cycle runs at a time across all instances. onServiceConnected asks the service
 * whether this package is authorized, runs the action or launches the authorization intent through
 * the activity, then unbinds and releases the semaphore. Callers set the profile list and activity
 * before calling startAction, because the action runs later, asynchronously, in the connection
 * callback.
 */
package com.belnenor.android.mdm.safe.helpers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import de.blinkt.openvpn.api.APIVpnProfile;
import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenVPNForAndroidHelper {

    // the name of the OpenVPN for Android package
    public final String openVPNPackagename = "de.blinkt.openvpn";

    private Context mContext = null;
    private Activity mActivity = null;
    private IOpenVPNAPIService mService = null;
    private boolean mIsOpenVPNAvailable = false;
    private final static int MSG_UPDATE_STATE = 0;
    private final static int MSG_UPDATE_MYIP = 1;
    private static final int START_PROFILE_EMBEDDED = 2;
    private static final int START_PROFILE_BYUUID = 3;
    /**
     * Request code passed to startActivityForResult, so the activity's onActivityResult sees the
     * authorization answer under code 7.
     */
    private static final int ICS_OPENVPN_PERMISSION = 7;
    /**
     * Static, so the throttle is shared by every instance in the process; configureVPNs only does
     * work if 10000 ms have passed since the last recorded run, e.g. last run at 5000 and a call
     * at 12000 gives 7000 < 10000, so the call does nothing.
     */
    private static long mLastConfiguration = 0L;
    private static long mDelayBetweenTwoConfigurations = 10000L;
    /**
     * Static, so an intent captured by one instance can be read through getAuthIntent on another;
     * it stays null until prepare has returned an intent.
     */
    private static Intent mAuthIntent = null;
    private boolean mIsAuthorized = false;
    private boolean mHasConnected = false;
    /**
     * Time the semaphore was last taken; if it is still held 20000 ms later, startAction binds
     * anyway, e.g. taken at 0 and called at 25000 gives 25000 > 20000.
     */
    private static long mSemaphoreAcquired = 0L;
    private static long mSemaphoreTimeout = 20000L;
    /**
     * Action codes; the value stored in mActionAfterBind selects which branch onServiceConnected
     * runs.
     */
    public static final int ACTION_NOTHING = 0;
    public static final int ACTION_DEBUG = 1;
    public static final int ACTION_CONFIGURE = 2;
    public static final int ACTION_REMOVE_CONFIGURATION = 3;
    private int mActionAfterBind = ACTION_NOTHING;

    /**
     * One permit, released at the end of onServiceConnected, so a second startAction during a
     * running cycle only logs and returns.
     */
    private static Semaphore sem = new Semaphore(1);

    /**
     * The action is stored only when the context is non-null; otherwise it stays ACTION_NOTHING
     * and availability stays false, so bindService refuses to bind.
     */
    public OpenVPNForAndroidHelper(Context c, int action) {
        mContext = c;
        if(mContext == null) {
            Log.e("OpenVPNHelper", "context is null");
        }
        else {
            try {
                // getPackageInfo throws when the package is not installed, which leaves
                // mIsOpenVPNAvailable false.
                mContext.getPackageManager().getPackageInfo(openVPNPackagename, 0);
                mIsOpenVPNAvailable = true;
            } catch (Exception e) {
                // ignore exception because openvpn is not available
                Log.e("OpenVPNHelper", "package " + openVPNPackagename + " is not available");
            }
            mActionAfterBind = action;
        }
    }

    // intent to launch if the app hasn't been authorized by OpenVPN for Android yet
    public Intent getAuthIntent() {
        return mAuthIntent;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Expected to hold objects whose "connectionName" and "OpenVPNProfile" values are Base64
     * strings; null makes configure log an error, an empty array takes a separate branch.
     */
    private JSONArray mVpnProfiles = null;

    public void setVpnProfiles(JSONArray profiles) {
        mVpnProfiles = profiles;
    }

    // returns true if connection to service is established
    public boolean hasConnected() {
        return mHasConnected;
    }

    // returns true if bundle is authorized
    public boolean isAuthorized() {
        return mIsAuthorized;
    }

    /**
     * Non-blocking: returns at once, and any result arrives later through mConnection.
     */
    public void startAction() {
        if(sem.tryAcquire()) {
            mSemaphoreAcquired = System.currentTimeMillis();
            bindService();
        }
        else if(System.currentTimeMillis() - mSemaphoreAcquired > mSemaphoreTimeout){
            Log.e("OpenVPNForAndroidHelper:startAction", "Semaphore has timed out, release semaphore");
            // Resetting the timestamp makes the next forced bind wait another 20000 ms.
            mSemaphoreAcquired = System.currentTimeMillis();
            bindService();
        }
        else {
            Log.d("OpenVPNForAndroidHelper:startAction", "Semaphore is acquired");
        }
    }


    // writes all available openvpn profiles into log to check which are installed
    private void debug() {
        try {
            // Relies on mService having been set in onServiceConnected, which is the only place
            // this is called from.
            List<APIVpnProfile> vpns = mService.getProfiles();
            for (APIVpnProfile apiVpnProfile : vpns) {
                String name = apiVpnProfile.mName;
                String uuid = apiVpnProfile.mUUID;
                boolean isEditable = apiVpnProfile.mUserEditable;
                if(isEditable)
                    Log.d("OpenVPNForAndroidHelper:debug", "found editable vpn profile with name " + name + " and UDID " + uuid);
                else
                    Log.d("OpenVPNForAndroidHelper:debug", "found vpn profile with name " + name + " and UDID " + uuid);

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Bind service to OpenVPN for Android
    private void bindService() {
        if(!mIsOpenVPNAvailable) {
            Log.e("OpenVPNForAndroidHelper:bindService", "open vpn package " + openVPNPackagename + " isn't available");
        }
        else {
            try {
                // The intent action is the AIDL interface's fully qualified name and the package
                // is fixed, so the bind targets only that app's service.
                Intent icsopenvpnService = new Intent(IOpenVPNAPIService.class.getName());
                icsopenvpnService.setPackage(openVPNPackagename);

                // BIND_AUTO_CREATE starts the remote service if needed; true only means the bind
                // was requested, the binder comes later in onServiceConnected.
                boolean success = mContext.bindService(icsopenvpnService, mConnection, Context.BIND_AUTO_CREATE);

                if (!success)
                    throw new Exception("failed to bind to OpenVPN package " + openVPNPackagename);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // add or delete OpenVPN profiles
    private void configureVPNs() {
        long currentTime = System.currentTimeMillis();
        if(currentTime - mLastConfiguration >= mDelayBetweenTwoConfigurations) {
            // Recording the time even on failure keeps the next attempt inside the 10000 ms
            // throttle.
            if(mVpnProfiles == null) {
                Log.e("OpenVPNForAndroidHelper:configureVPNs", "couldn't configure VPNs");
                mLastConfiguration = System.currentTimeMillis();
            }
            else {
                // An empty list skips the reconcile below and leaves the stored map untouched.
                if (mVpnProfiles.length() == 0) {
                    // delete all configured vpns
                    deleteConfiguredVPNs();
                    mLastConfiguration = System.currentTimeMillis();
                }
                else {
                    // Key of the stored collection mapping each connection name to the profile
                    // text last pushed to the app.
                    String settingsName = "configuredOpenVPNForAndroidVPNs";
                    // load configured VPNs
                    JSONObject configuredVPNs = JSONSaver.getCollection(settingsName);
                    // Null means nothing was stored yet, so every listed profile will take the
                    // create path.
                    if (configuredVPNs == null)
                        configuredVPNs = new JSONObject();
                    // get all open vpn profiles from app
                    List<APIVpnProfile> profiles = null;
                    try {
                        // On failure profiles stays null and is treated as the app having no
                        // profiles.
                        profiles = mService.getProfiles();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // save vpns from app with id -> uuid
                    HashMap<String, String> vpnsFromApp = new HashMap<String, String>(profiles != null ? profiles.size() : 0);
                    // add vpns from list if they exists
                    if (profiles != null && profiles.size() > 0) {

                        // save all vpns which are in the app
                        for (APIVpnProfile apiVpnProfile : profiles) {
                            String name = apiVpnProfile.mName;
                            String uuid = apiVpnProfile.mUUID;
                            vpnsFromApp.put(name, uuid);
                            Log.d("OpenVPNForAndroidHelper:configureVPNs", "found vpn \"" + name + "\" with uuid " + uuid);
                        }
                    }

                    // Names from the current list, used afterwards to find stored entries that are
                    // no longer wanted.
                    ArrayList<String> idsFromProfiles = new ArrayList<String>(mVpnProfiles.length());

                    // add or change vpn
                    for (int i = 0; i < mVpnProfiles.length(); i++) {
                        try {
                            JSONObject vpnProfile = mVpnProfiles.getJSONObject(i);
                            // Name and profile are decoded from Base64 and turned into strings
                            // with the platform default charset, e.g. "dnBu" becomes "vpn".
                            String id = new String(Base64.decode(vpnProfile.getString("connectionName"), Base64.NO_WRAP));
                            // The name is recorded before the profile is decoded, so a malformed
                            // profile still keeps its stored entry from being treated as stale.
                            idsFromProfiles.add(id);
                            String profileData = new String(Base64.decode(vpnProfile.getString("OpenVPNProfile"), Base64.DEFAULT));
                            Log.d("OpenVPNForAndroidHelper:configureVPNs", "configure vpn " + id);
                            // Update only when both the stored map and the app know the name; a
                            // name stored but deleted in the app, or present in the app but never
                            // stored, goes to the create path.
                            if (configuredVPNs.has(id) && vpnsFromApp.containsKey(id)) {
                                // vpn has already been configured
                                Log.d("OpenVPNForAndroidHelper:configureVPNs", "vpn " + id + " has already been configured");
                                // check if the profile data has changed
                                String oldProfileData = configuredVPNs.getString(id);

                                // compare MD5 Hashes
                                String md5ProfileData = FileHelper.getMD5ofString(profileData);
                                // Equal hashes of old and new text mean the profile is unchanged
                                // and nothing is sent to the app.
                                if(FileHelper.getMD5ofString(oldProfileData).equals(md5ProfileData)) {
                                    Log.d("OpenVPNForAndroidHelper:configureVPNs", "vpn " + id + " data hasn't changed");
                                    // no changes
                                }
                                else {
                                    Log.v("OpenVPNForAndroidHelper:configureVPNs", "vpn " + id + " data has changed");
                                    // something has changed -> delete profile
                                    String profileUUID = vpnsFromApp.get(id);
                                    // Replaced by removing the app profile by UUID and adding it
                                    // again; if the add fails, the stored text stays old, so the
                                    // next run sees a mismatch again.
                                    mService.removeProfile(profileUUID);
                                    // and create again
                                    if (!mService.addVPNProfile(id, profileData))
                                        throw new Exception("Couldn't change OVPN profile " + id);
                                    Log.v("OpenVPNForAndroidHelper:configureVPNs", "changing vpn " + id + " was successful");
                                    configuredVPNs.put(id, profileData);
                                }
                            } else {
                                Log.v("OpenVPNForAndroidHelper:configureVPNs", "create vpn " + id);
                                // no matching id found in openvpn for android app or has not been added yet.
                                // add vpn
                                if (!mService.addVPNProfile(id, profileData))
                                    throw new Exception("Couldn't add OVPN profile " + id);
                                Log.v("OpenVPNForAndroidHelper:configureVPNs", "creating vpn " + id + " was successful");
                                // The stored map is updated only after the app accepted the
                                // profile.
                                configuredVPNs.put(id, profileData);
                            }
                        } catch (Exception e) {
                            // Caught per entry, so one bad entry (missing key, bad Base64, remote
                            // error) does not stop the rest of the list.
                            e.printStackTrace();
                        }
                    }

                    // iterator over all configured vpns and check if it exists
                    ArrayList<String> removedVPNs = new ArrayList<String>(2);
                    Iterator<String> configuredVPNSids = configuredVPNs.keys();
                    while (configuredVPNSids.hasNext()) {
                        String vpnId = configuredVPNSids.next();
                        // only remove vpns which are no longer in the profiles
                        if (!idsFromProfiles.contains(vpnId)) {
                            Log.v("OpenVPNForAndroidHelper:configureVPNs", "try to delete vpn with id " + vpnId);
                            // does not exist anymore -> remove profile
                            if (vpnsFromApp.containsKey(vpnId)) {
                                String profileUUID = vpnsFromApp.get(vpnId);
                                try {
                                    // delete profile
                                    mService.removeProfile(profileUUID);
                                    // remember id as deleted
                                    removedVPNs.add(vpnId);
                                    Log.v("OpenVPNForAndroidHelper:configureVPNs", "vpn with id " + vpnId + " has been removed");
                                } catch (Exception e) {
                                    Log.e("OpenVPNForAndroidHelper:configureVPNs", "can't delete vpn with id " + vpnId + ", an error occurred");
                                    e.printStackTrace();
                                }
                            } else {
                                // vpn is already deleted, or has been added manually
                                Log.e("OpenVPNForAndroidHelper:configureVPNs", "can't delete vpn with id " + vpnId + ", vpn is not in app");
                                // Not in the app any more, so only the stored entry is forgotten.
                                removedVPNs.add(vpnId);
                            }
                        }
                    }

                    // remove all deleted vpns from configuredVPNs list
                    for (String vpnId : removedVPNs) {
                        configuredVPNs.remove(vpnId);
                    }

                    // Set after the reconcile, so the 10000 ms throttle counts from the end of
                    // this run.
                    mLastConfiguration = System.currentTimeMillis();

                    // Persisted so the next run can tell changed and stale profiles apart.
                    JSONSaver.saveCollection(settingsName, configuredVPNs);
                }
            }
        }
    }

    private void deleteConfiguredVPNs() {
    }

    // Un Bind service from OpenVPN for Android
    private void unbindService() {
        try {
            mContext.unbindService(mConnection);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    // service inteface to interact with ics openvpn
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            try {
                // Set before any work, so hasConnected reports true even if the steps below throw.
                mHasConnected = true;

                Log.d("OpenVPNForAndroidHelper:ServiceConnection:onServiceConnected", "service conntected");
                // Wraps the raw binder in the AIDL proxy used for all calls below.
                mService = IOpenVPNAPIService.Stub.asInterface(service);
                Intent i = null;
                try {
                    // Try to get the authorization intent
                    i = mService.prepare(mContext.getPackageName());

                    if (i != null) {
                        mIsAuthorized = false;
                        Log.d("OpenVPNForAndroidHelper:ServiceConnection:onServiceConnected", "intent isn't null");
                    } else {
                        mIsAuthorized = true;
                        Log.d("OpenVPNForAndroidHelper:ServiceConnection:onServiceConnected", "intent is null");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // The chosen action runs only when authorized; nothing in this class re-runs it
                // after the user grants access, so a new startAction is needed.
                if(mIsAuthorized) {
                    // perform the action
                    switch(mActionAfterBind) {
                        case ACTION_NOTHING :
                            Log.d("OpenVPNForAndroidHelper:ServiceConnection:onServiceConnected", "do nothing after bind");
                            // do nothing
                            break;
                        case ACTION_DEBUG :
                            Log.d("OpenVPNForAndroidHelper:ServiceConnection:onServiceConnected", "action debug");
                            debug();
                            break;
                        case ACTION_CONFIGURE :
                            Log.d("OpenVPNForAndroidHelper:ServiceConnection:onServiceConnected", "action configure");
                            configureVPNs();
                            break;
                        case ACTION_REMOVE_CONFIGURATION :
                            Log.d("OpenVPNForAndroidHelper:ServiceConnection:onServiceConnected", "action remove configuration");
                            break;
                        default :
                            Log.e("OpenVPNForAndroidHelper:ServiceConnection:onServiceConnected", "unknown action " + mActionAfterBind);

                    }
                } else {
                    Log.d("OpenVPNForAndroidHelper:ServiceConnection:onServiceConnected", "try to authorize");
                    if(i != null) {
                        // set auth intent
                        mAuthIntent = i;
                        try {
                            if(mActivity != null) {
                                mActivity.startActivityForResult(i, ICS_OPENVPN_PERMISSION);
                            } else {
                                Log.e("OpenVPNForAndroidHelper:ServiceConnection:onServiceConnected", "mdm is not authorized, and can't launch request without activty");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        Log.e("OpenVPNForAndroidHelper:ServiceConnection:onServiceConnected", "unknown action");
                    }
                }
                // unbind service from package
                unbindService();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            // release lock
            sem.release();
            Log.d("OpenVPNForAndroidHelper:ServiceConnection:onServiceConnected", "release semaphore");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Drops the proxy when the remote service goes away so it is not used afterwards.
            mService = null;
        }
    };

    private IOpenVPNStatusCallback mCallback = new IOpenVPNStatusCallback.Stub() {
        @Override
        public void newStatus(String uuid, String state, String message, String level) throws RemoteException {
            // Logs state and message of each status update in the form "state|message".
            Log.d("OpenVPNForAndroidHelper:IOpenVPNStatusCallback", state + "|" + message);
        }
    };

}
