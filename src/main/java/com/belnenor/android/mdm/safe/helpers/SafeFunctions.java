/*
 * Wraps the SAFE EnterpriseDeviceManager for an MDM client in a process-wide singleton. init must
 * prepare it before most methods act, and those methods check initCalled and the stored SAFE
 * version, otherwise returning false, -1, null or nothing. Profile sync methods share one pattern:
 * load a JSON id map through JSONSaver, add stale ids to the CompareResult lists, call SAFE, then
 * save the map so later runs can find what this client created. Email and Exchange setup can
 * finish later, so pending entries are stored and resolved by the processCreated methods or by the
 * next sync. Activation, installs, updates and uninstalls run in inner threads serialized by two
 * semaphores.
 */
package com.belnenor.android.mdm.safe.helpers;

import android.app.enterprise.ApnSettings;
import android.app.enterprise.ApnSettingsPolicy;
import android.app.enterprise.DeviceInventory;
import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.ExchangeAccountPolicy;
import android.app.enterprise.LocationPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.VpnPolicy;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.model.ApptecProfile;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Semaphore;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.Account;
import android.app.enterprise.AppControlInfo;
import android.app.enterprise.AppInfoLastUsage;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BluetoothPolicy;
import android.app.enterprise.PhoneRestrictionPolicy;
import android.app.enterprise.RoamingPolicy;
import android.app.enterprise.SecurityPolicy;
import android.app.enterprise.VpnAdminProfile;
import android.app.enterprise.WifiPolicy;
import android.app.enterprise.kioskmode.KioskMode;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;
import com.belnenor.android.mdm.safe.model.ApptecAppManagement;
import com.belnenor.android.mdm.safe.model.ApptecAssetData;
import com.belnenor.android.mdm.safe.model.ApptecLogging;
import com.belnenor.android.mdm.safe.receivers.ApptecDeviceAdmin;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.apache.http.message.BasicNameValuePair;

/**
 * All state lives on one instance. resetInstance replaces it with a fresh object, which drops the
 * EDM handle, the cached SAFE version, the activation flags, the cooldown and broadcast timestamps
 * and the install map. Callers that kept a reference to the old object go on using it.
 */
public class SafeFunctions {
	/**
	 * Created eagerly when the class loads, so getInstance does not return null.
	 */
	private static SafeFunctions instance = new SafeFunctions();
	/**
	 * Set by init from the enterprise_policy system service and read by nearly every method. It
	 * stays null until init gets past the SAFE version check, which is why methods test isInited
	 * before touching it.
	 */
	private EnterpriseDeviceManager edm;
	/**
	 * Becomes true only at the end of a fully successful init. uninit clears it but leaves edm and
	 * safeVersion in place, so getEDM returns null again while the handle is still held.
	 */
	private boolean initCalled = false;
	private String TAG = "SafeFunctions";
	/**
	 * -1 until init stores the value from isSamsungSafeInstalled. Methods compare it with 1000,
	 * 2000, 3000 and 4000, and the log texts pair 2000 with SAFE 2.0 and 4000 with SAFE 4.0.
	 * uninit does not reset it.
	 */
	private int safeVersion = -1;
	/**
	 * Password that processVPNSettings gives the SecurityPolicy to initialize or unlock the
	 * credential storage on SAFE 2.x. From 3000 on, the device password quality is used instead.
	 */
	private String credentialStorePassword = "CHANGE_ME";
    /**
     * One permit guarding license activation. activateSafe takes it with tryAcquire and
     * ActivateSafeThread gives it back, so a second activateSafe call while an attempt is running
     * returns true without starting another thread.
     */
    private Semaphore activateSemaphore = new Semaphore(1);
    /**
     * Millisecond timestamp of the last started activation thread. The initial -1 makes now minus
     * it larger than the 15-minute cooldown, so the first attempt is not held back.
     */
    private long lastSafeActivationTry = -1;
    /**
     * Activation probe cache: -1 means unknown, 0 means the last probe failed, 1 means a probe
     * succeeded. Only 1 short-circuits later probes, and a stored 0 is overwritten by the next
     * probe.
     */
    private int isSafeActivated = -1;
    /**
     * Time of the last activation-request broadcast sent by init. 0 stands for none sent yet and
     * lets the first broadcast through the 5-second throttle.
     */
    private long lastActivityBroadcastSent = 0;
    /**
     * Keyed by APK path. installApp consults it to skip a path whose entry is younger than one
     * hour, and InstallAppThread.destroy removes an entry. The capacity of 5 is a sizing hint, not
     * a limit.
     */
    private HashMap<String,InstallAppThread> installApkThreadMap = new HashMap<String, InstallAppThread>(5);
    /**
     * One permit shared by readAndSetBlackWhiteListFromProfile and the install, update and
     * uninstall threads, so these do not change application policy at the same time. A thread
     * started while the list update runs waits until the update releases the permit.
     */
    private Semaphore sem = new Semaphore(1);
    
	/**
	 * Private, so instances come only from the static field set here and in resetInstance.
	 */
	private SafeFunctions(){

	}
		
	/**
	 * Returns the current singleton. After resetInstance this is a new object that has to be
	 * initialized again before use.
	 */
	public static SafeFunctions getInstance() {
		return instance;
	}
	
	/**
	 * Replacing the instance discards initCalled, so the next caller has to run init again before
	 * any policy method does work.
	 */
	public static void resetInstance(){
		 instance = new SafeFunctions();
	}
	
	/**
	 * Probes activation by calling a DeviceInventory getter and treating any exception as not
	 * activated; the returned byte count is discarded. Success is cached in isSafeActivated so
	 * later calls skip the probe, while a failure is probed again next time. A null edm also ends
	 * in the exception branch, so calling this before init has fetched the EDM simply reports
	 * false.
	 */
	private boolean isSafeActivatedForDevicesWithSafe40OrGreater() {

        if (isSafeActivated == 1) {
            return true;
        }

        boolean ret = true;
        try {
            DeviceInventory di = edm.getDeviceInventory();

            // trigger interface
            di.getBytesReceivedWiFi();
        } catch (Exception e) {

            Log.v("BelneNor: SafeFunctions", "status disabled");
            isSafeActivated = 0;
            ret = false;

            return ret;
        }

        isSafeActivated = 1;

        Log.v("BelneNor: SafeFunctions", "status activated");
        return ret;
    }
	
	
	/**
	 * Returns true for the .safe package without probing. For other packages it needs a
	 * safeVersion of at least 4000, which only init sets, and a passing probe. Device admin must
	 * be enabled in either case. Example: the base package before init sees safeVersion -1 and
	 * gets false even on an activated device.
	 */
	public boolean isSafeActivated(Context context) {
        boolean ret = false;
        if (!ApptecDeviceInfo.isDeviceAdminEnabled(context)) {
            return false;
        }

        // A null context falls back to the running service instance, so the package check below
        // can still be made.
        if (context == null && ApptecClientService.instance != null) {
            context = ApptecClientService.instance;
        }
        if (context == null) {
            return false;
        }

        // The own package name decides the rule, and the .safe build is treated as activated
        // outright.
        if (context.getApplicationInfo().packageName.equals("com.belnenor.android.mdm.safe")) {
            ret = true;
        } else {
            if (safeVersion >= 4000) {
                ret = isSafeActivatedForDevicesWithSafe40OrGreater();
            }
        }

        return ret;
    }

    /**
     * Starts license activation in a background thread once SAFE 4000+, a context, device admin
     * and a network connection are confirmed. On devices reporting KNOX 2000 or more it first
     * tries KNOX activation, until KnoxFunctions has counted two attempts. Returns true when a
     * thread was started or one is already running. Returns false on a failed check, or while the
     * 15-minute cooldown lasts unless ignoreCooldown is set.
     */
    public boolean activateSafe(Context c, boolean ignoreCooldown) {
        if (safeVersion < 4000) {
            Log.e("BelneNor: SafeFunctions::activateSafe", "Can't activate safe for version < 4.0");
            return false;
        }

        if (c == null) {
            Log.e("BelneNor: SafeFunctions", "Can't activate without context");
            return false;
        }

        if (!ApptecDeviceInfo.isDeviceAdminEnabled(c)) {
            Log.e("BelneNor: SafeFunctions", "DeviceAdmin must be enabled before activating safe functions");
            return false;
        }

        if (!ApptecDeviceInfo.isInternetConnectionAvailable(c)) {
            Log.e("BelneNor: SafeFunctions", "Safe functions can't be activated without an internet connection");
            return false;
        }

        final String TAG = "SafeFunctions:activateSafe";

        // The KNOX step runs before the semaphore and cooldown checks, so it is attempted even
        // when SAFE activation is then skipped because of the cooldown or a running thread.
        int knoxVersion = ApptecDeviceInfo.isSamsungKnoxInstalled(c);
        if (knoxVersion >= 2000) {
            // check KNOX activation status
            Log.d(TAG, "check KNOX status");

            int attemptcount = KnoxFunctions.getActivationAttemptCount();

            // With fewer than two counted attempts and KNOX not yet active, KnoxFunctions is
            // initialized and asked to activate, with ignoreCooldown passed through. From two
            // attempts on only a log line is written, and SAFE activation continues regardless.
            if (!KnoxFunctions.isKnoxActivated(c) && attemptcount < 2) {
                Log.e(TAG, "KNOX is not activated yet, waiting for KNOX activation");

                boolean knoxInit = KnoxFunctions.getInstance().init(c); // init KNOX functions
                if (knoxInit) {
                    KnoxFunctions.getInstance().activateKnox(c, ignoreCooldown);
                } else {
                    Log.e(TAG, "couldn't activate knox, knox functions aren't inited");
                }
            } else if (attemptcount >= 2) {
                Log.e(TAG, "KNOX is not activated yet, but the system tried already for " + attemptcount + " times, skipping check");
            }
        }

        // tryAcquire does not block. If the permit is held, an activation thread is taken to be
        // running, and true is reported without a new attempt or a cooldown check.
        if (!activateSemaphore.tryAcquire()) return true;
	
		   // check cooldown
        long now = System.currentTimeMillis();
        // 900000 ms is 15 minutes. Example: a last try 10 minutes ago gives 600000 ms elapsed and
        // 300000 remaining, logged as 5 minutes. With 45000 ms remaining the minute value is 0, so
        // 45 seconds are logged instead.
        if (!ignoreCooldown && now - lastSafeActivationTry < 900000L) {
            long cooldownInMilliseconds = 900000L - (now - lastSafeActivationTry);
            // The divisions are done on longs before Math.round, so the value is whole minutes
            // rounded down: 119999 ms remaining is logged as 1 minute.
            int cooldownInMinutes = Math.round(cooldownInMilliseconds / 1000 / 60);
            if (cooldownInMinutes == 0) {
                int cooldownInSeconds = Math.round(cooldownInMilliseconds / 1000);
                Log.v("BelneNor: SafeFunctions", "Can't activate safe, cooldown in " + cooldownInSeconds + " seconds");
            } else {
                Log.v("BelneNor: SafeFunctions", "Can't activate safe, cooldown in " + cooldownInMinutes + " minutes");
            }
            // The permit has to be released here because no thread is started on this path to
            // release it.
            activateSemaphore.release();
            return false;
        }

        // The timestamp is stored before the thread runs, so the cooldown counts from the attempt
        // whether the activation later succeeds or fails.
        lastSafeActivationTry = now;
        ActivateSafeThread st = new ActivateSafeThread(c);
        st.start();

        return true;

    }
	
	/**
	 * Only clears the flag. edm and safeVersion stay, and the next init repeats all checks and
	 * refreshes both.
	 */
	public void uninit(){
		this.initCalled = false;
	}
	
	/**
	 * After one successful run it returns true at once until uninit. Otherwise it reads the SAFE
	 * version, fetches the EDM and grants access by package. The .safe package passes, the base
	 * package needs SAFE 4000+ and a passing activation probe, and other packages are refused.
	 * When the base package is not yet activated, init broadcasts an activation request, at most
	 * one per 5 seconds, and returns false so callers try again later.
	 */
	public boolean init(Context c){
		if(this.initCalled){
			return true;
		}
		if(!ApptecDeviceInfo.isDeviceAdminEnabled(c)){
			Log.e("BelneNor: SafeFunctions", "DeviceAdmin must be enabled to use Safe Interfaces");
			return false;
		}
        if (c == null){
            return false;
        }
		
		// check safe version	
		this.safeVersion = ApptecDeviceInfo.isSamsungSafeInstalled(c);
		// 0 and -1 from isSamsungSafeInstalled both mean no SAFE was found, and initCalled stays
		// false.
		if(this.safeVersion == 0 || this.safeVersion == -1){
			Log.e("BelneNor: SafeFunctions", "Couldn't init Samsung Safe, Safe not found on device");
			return false;
		}
		
		// get function object
		this.edm = (EnterpriseDeviceManager)c.getSystemService("enterprise_policy"); 

        final String ownPackageName = c.getApplicationInfo().packageName;
		// The base package cannot use these interfaces below SAFE 4000, and gets no activation
		// broadcast in that case.
		if(ownPackageName.equals("com.belnenor.android.mdm") && this.safeVersion < 4000){
			Log.e("BelneNor: SafeFunctions", "Safe functions are not available for com.apptec.360.android.mdm use com.apptec.360.android.mdm.safe");
            return false;
		}else if(ownPackageName.equals("com.belnenor.android.mdm") && this.safeVersion >= 4000){
            if (!isSafeActivatedForDevicesWithSafe40OrGreater()) {
                // send broadcast to start safe activation
                long now = System.currentTimeMillis();
                long tilllast = now - lastActivityBroadcastSent;
                // Throttle: 0 means nothing has been sent yet, otherwise more than 5000 ms must
                // have passed. Example: a broadcast at 10000 ms blocks a call at 13000 (3000
                // elapsed) and lets one through at 15001.
                if (lastActivityBroadcastSent == 0 || tilllast > 5000) {
                    Log.d("BelneNor: SafeFunctions", "Broadcast SAFE Activation Request");
                    Intent intent = new Intent();
                    intent.setAction("com.belnenor.android.mdm.safe.ACTIVATESAFE");
                    c.sendBroadcast(intent);
                    lastActivityBroadcastSent = now;
                }

                // Returning false without setting initCalled makes the next init call probe again.
                // Once a probe succeeds it is cached, and init can complete.
                return false;
            }

        }else if(!ownPackageName.equals("com.belnenor.android.mdm.safe")) {
            Log.e("BelneNor: SafeFunctions", "Access not granted for package " + c.getApplicationInfo().packageName + " with SAFE version " + safeVersion);
            return false;
        }else{
            Log.v("BelneNor: SafeFunctions", "Access granted for com.belnenor.android.mdm.safe");
        }
		
		// Reached by the .safe package, or by the base package on SAFE 4000+ whose activation
		// probe passed.
		this.initCalled = true;
		return true;
	}
	
	private boolean isInited(){
		return this.initCalled;
	}
	
	/**
	 * null until init has succeeded and again after uninit, so callers have to handle null rather
	 * than assume the handle exists.
	 */
	public EnterpriseDeviceManager getEDM(){
		return this.isInited()?this.edm:null;
	}
	
	/**
	 * The raw version as found by init, -1 before that.
	 */
	public int getSafeVersion (){
        return this.safeVersion;
    }

    /**
     * Needs init and SAFE 3000+, otherwise returns false without touching GPS. The result is
     * whatever LocationPolicy.startGPS reports.
     */
    public boolean enableGPS (){
        if(!this.isInited() || this.safeVersion < 3000){
                return false;
        }
        return this.edm.getLocationPolicy().startGPS(true);
    }

    /**
     * Same gate as enableGPS, passing false to startGPS and returning its result.
     */
    public boolean disbaleGPS (){
        if(!this.isInited() || this.safeVersion < 3000){
                return false;
        }
        LocationPolicy lp = this.edm.getLocationPolicy();
        return lp.startGPS(false);
    }


    /**
     * Needs init and SAFE 3000+. The RestrictionPolicy result is returned unchanged.
     */
    public boolean disbaleMockLocations ()
    {
        if (!isInited() ||
                safeVersion < 3000) return false;

        RestrictionPolicy rp = edm.getRestrictionPolicy();
        return rp.setMockLocation(false);
    }

    /**
     * Deletes each VPN profile recorded in samsung-vpns, where processVPNSettings stores form id
     * to profile name, and then drops the whole collection. An entry whose value cannot be read as
     * a string is only logged. The collection is deleted after the loop regardless of individual
     * results.
     */
    public void deleteAllVpns(){
    	if(!this.isInited()){
    		return;	
    	}
    	VpnPolicy vpn = this.edm.getVpnPolicy();
    	JSONObject vpns = JSONSaver.getCollection("samsung-vpns");
        Iterator<String> vpnsKeyIterator = vpns.keys();
        while (vpnsKeyIterator.hasNext()) {
            String keyIdentifier = vpnsKeyIterator.next();
            String vpnidString;
            try {
                vpnidString = vpns.getString(keyIdentifier);
                vpn.deleteProfile(vpnidString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONSaver.deleteCollection("samsung-vpns");
    }
    
    /**
     * Same for APNs. samsung-apns maps form id to the APN id that processApnSettings created, read
     * here with getLong. An unreadable value is skipped, and the collection is deleted after the
     * loop regardless of the deleteApn results.
     */
    public void deleteAllApns(){
    	if(!this.isInited()){
    		return;	
    	}
    	ApnSettingsPolicy aspol = this.edm.getApnSettingsPolicy();
    	JSONObject apns = JSONSaver.getCollection("samsung-apns");
        Iterator<String> vpnsKeyIterator = apns.keys();
        while (vpnsKeyIterator.hasNext()) {
            String keyIdentifier = vpnsKeyIterator.next();
            try {
                aspol.deleteApn(apns.getLong(keyIdentifier));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        JSONSaver.deleteCollection("samsung-apns");
    }
    
    public void getApnList(){
        if(!this.isInited()){
            return;
        }
        ApnSettingsPolicy aspol = this.edm.getApnSettingsPolicy();
        aspol.getApnList();
        ApnSettings apnSettings = aspol.getApnSettings(1359L);
        String name = apnSettings.name;
       
    }
    
    /**
     * Parses val as a decimal int and returns def on any exception. That covers null as well as
     * text like "abc" or " 5" with a leading space.
     */
    private int getInt(String val, int def){
        int result = def;
        try {
            result = Integer.parseInt(val);
        } catch (Exception e) {

        }
        return result;
    }
    
    /**
     * Handles the result code the mail app reports for an account created through SAFE. For status
     * "0", the pending entry whose address, incoming protocol and incoming server match is moved
     * into the created-account map with the reported id, its credential request is removed, and
     * the profile settings are reapplied through changeEmailAccount. Other statuses are logged,
     * some with a toast. With eap and saveTag both null the device-level policy and an empty tag
     * are used; if nothing matches there, the container's policy and tag are tried through a
     * recursive call.
     */
    public void processCreatedEmailAccount(EmailAccountPolicy eap, String saveTag, String status, String emailAddress, String serverAddress, String incomingProtocol, String _id){
        if(!this.isInited()){
            Log.e("SafeFunctions:processCreatedEmailAccount", "safe is not inited");
            return;
        }
        // Only the both-null case selects the device defaults. A single null falls into one of the
        // aborts below.
        if(eap == null && saveTag == null) {
            Log.e("SafeFunctions:processCreatedEmailAccount", "using default eMail API");
            eap = this.edm.getEmailAccountPolicy();
            saveTag = "";
        }
        if(eap == null){
            Log.e("SafeFunctions:processCreatedEmailAccount", "eap is null");
            return;
        }
        if(saveTag == null) {
            Log.e("SafeFunctions:processCreatedEmailAccount", "saveTag is null");
            return;
        }
        if(status.equals("0")){
            Log.d("BelneNor: SAFE", "eMail Account hass beee created by eMail app "+emailAddress);
            // The saveTag prefix keeps device and container maps apart. With the empty tag the
            // keys are samsung-email and samsung-pending-email; with a container tag, that tag is
            // put in front of them.
            JSONObject emailAccs = JSONSaver.getCollection(saveTag + "samsung-email");
            JSONObject pendingsEmailAccs = JSONSaver.getCollection(saveTag + "samsung-pending-email");
            String rCorrectMail = "";
            boolean matchingPendingAccFound = false;
            String correctKey = "";
            Iterator<String> pendingsEmailAccsKeyIterator = pendingsEmailAccs.keys();
            while (pendingsEmailAccsKeyIterator.hasNext()) {
                String keyIdentifier = pendingsEmailAccsKeyIterator.next();
                try {
                    JSONObject acc = pendingsEmailAccs.getJSONObject(keyIdentifier);
                    // processEmailSettings stores the protocol already mapped to imap or pop3, so
                    // incomingProtocol must use those names to match. All three fields must match
                    // exactly, including case.
                    if(acc.getString("address").equals(emailAddress) && acc.getString("incomingProtocol").equals(incomingProtocol) && acc.get("incomingAddress").equals(serverAddress)){
                        // The first matching entry wins. It is recorded under its form id with the
                        // id text reported by the mail app.
                        emailAccs.put(keyIdentifier, _id);
                        rCorrectMail = keyIdentifier;
                        correctKey = keyIdentifier;
                        matchingPendingAccFound = true;
                        break;
                    }
                } catch (JSONException e) {
                }
            }
            // The form id doubles as the credential request key, so removing the entry also
            // withdraws a pending credential prompt for this account.
            if(pendingsEmailAccs.has(correctKey)){
                pendingsEmailAccs.remove(correctKey); 
                ApptecCredentialRequest.removeRequest(rCorrectMail);
            }
            if(!matchingPendingAccFound) {
                Log.d("BelneNor: SAFE", "Couldn't find pending email entry for " + emailAddress + " and server " + serverAddress);
                // Only the device-level call, with the empty tag, falls through to the container.
                // A container call that finds no match stops here.
                if(saveTag.equals("")) {
                    Log.d("BelneNor: SAFE", "check if there's an pending email account for a container");
                    EmailAccountPolicy ceap = KnoxFunctions.getInstance().getContainerEmailPolicy();
                    String cst = KnoxFunctions.getInstance().getContainerSaveTag();
                    if(ceap != null && cst != null){
                        this.processCreatedEmailAccount(ceap, cst, status, emailAddress, serverAddress, incomingProtocol, _id);
                        return;
                    }
                    Log.d("BelneNor: SAFE", "container is null");
                }
                return;
            }  

            String arrayIdentifier = "emailaccslist";
            // Form ids that contain "knox" in any letter case read the container account list
            // preference instead of the device one.
            if(rCorrectMail.toLowerCase().contains("knox")){
                arrayIdentifier = "knoxemailaccslist";
            }
          
            // The preference holds Base64 of a UTF-8 JSON array, which
            // unserializeJSONArrayAndConvertIntoHashMap turns into form id to settings. Any
            // exception here, such as bad Base64, bad JSON or a non-numeric id, skips reapplying
            // the settings, but the maps are still saved below.
            String b64data = ApptecPreferences.getPreference(arrayIdentifier, "");
            try {
                String data = new String(Base64.decode(b64data, Base64.DEFAULT), "UTF8");
                HashMap<String,HashMap<String,String>> ret = ApptecProfile.unserializeJSONArrayAndConvertIntoHashMap(data);

                if(ret.containsKey(rCorrectMail)){
                    long accId = Long.parseLong(_id);
                    this.changeEmailAccount(eap, ret.get(rCorrectMail), accId);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }        
            // Both maps are written even when the settings could not be reapplied, so the account
            // stays recorded as created and no longer pending.
            JSONSaver.saveCollection(saveTag + "samsung-email", emailAccs);
            JSONSaver.saveCollection(saveTag + "samsung-pending-email", pendingsEmailAccs);
        }else if(status.equals("1")){
            Log.e("BelneNor: SAFE", "eMail Account " + emailAddress+" couldn't be created by eMail app, Activation error for setup result intent or fail due to delete result intent");
            String toastText = "AppTec eMail Setup: Intent Error";
            ApptecClientService.instance.showToastInServiceThread(toastText);
        }else if(status.equals("2")){
            Log.e("BelneNor: SAFE", "eMail Account " + emailAddress+" couldn't be created by eMail app, Authentication error");
            String toastText = "AppTec eMail Setup: Auth Error";
            ApptecClientService.instance.showToastInServiceThread(toastText);
        }else if(status.equals("3")){
            Log.e("BelneNor: SAFE", "eMail Account " + emailAddress+" IO error");
            String toastText = "AppTec eMail Setup: IO Error";
            ApptecClientService.instance.showToastInServiceThread(toastText);
        }else if(status.equals("7")){
            String toastText = "AppTec eMail Setup: Internal Database Error";
            ApptecClientService.instance.showToastInServiceThread(toastText);
            Log.e("BelneNor: SAFE", "eMail Account " + emailAddress+" Error when saving account to database");
        }else if(status.equals("8")){
            Log.e("BelneNor: SAFE", "eMail Account " + emailAddress+" Other errors");
        }else{
            Log.e("BelneNor: SAFE", "eMail Account " + emailAddress+" couldn't be created by eMail app, status was "+status);
        }
        // Reached after any of the status branches, but not after the early returns above.
        ApptecProfile.setLastProfile();
    }
    
    /**
     * Exchange counterpart of processCreatedEmailAccount. Matching uses server and email only, and
     * statuses 4, 5 and 6 are reported in addition to the codes the email version knows. The same
     * device-then-container fallback and saveTag prefixing apply.
     */
    public void processCreatedExchangeAccount(ExchangeAccountPolicy eap, String saveTag, String status, String emailAddress, String serverAddress, String _id){
        if(!this.isInited()){
            Log.e("SafeFunctions:processCreatedExchangeAccount", "SAFE is not inited");
            return;
        }
        if(eap == null && saveTag == null) {
            Log.d("SafeFunctions:processCreatedExchangeAccount", "using default exchange API");
            eap = this.edm.getExchangeAccountPolicy();
            saveTag = "";
        }
        if(eap == null){
            Log.e("SafeFunctions:processCreatedExchangeAccount", "eap is null");
            return;
        }
        if(saveTag == null) {
            Log.e("SafeFunctions:processCreatedExchangeAccount", "saveTag is null");
            return;
        }
        if(status.equals("0")){
            Log.d("BelneNor: SAFE", "Account hass beee created by eMail app "+emailAddress);
            JSONObject exAccs = JSONSaver.getCollection(saveTag + "samsung-exchange");
            JSONObject pendingsExAccs = JSONSaver.getCollection(saveTag + "samsung-pending-exchange");
            String rCorrectMail = "";
            boolean matchingPendingAccFound = false;
            String correctKey = "";
            Iterator<String> pendingsKeyIterator = pendingsExAccs.keys();
            while (pendingsKeyIterator.hasNext()) {
                String keyIdentifier = pendingsKeyIterator.next();
                try {
                    JSONObject acc = pendingsExAccs.getJSONObject(keyIdentifier);
                    // Pending Exchange entries hold server, email, username and domain as written
                    // by processExchangeSettings, but only server and email decide the match.
                    if(acc.getString("server").equals(serverAddress) && acc.getString("email").equals(emailAddress)){
                        exAccs.put(keyIdentifier, _id);
                        rCorrectMail = keyIdentifier;
                        correctKey = keyIdentifier;
                        matchingPendingAccFound = true;
                        break;
                    }
                } catch (JSONException e) {
                }
            }
            if(pendingsExAccs.has(correctKey)){
                pendingsExAccs.remove(correctKey); 
                ApptecCredentialRequest.removeRequest(rCorrectMail);
            }
            if(!matchingPendingAccFound)         {
                Log.d("BelneNor: SAFE", "Couldn't find pending entry for " + emailAddress + " and server " + serverAddress);
                if(saveTag.equals("")) {
                    Log.d("BelneNor: SAFE", "check if there's an pending email account for a container");
                    ExchangeAccountPolicy ceap = KnoxFunctions.getInstance().getContainerExchangeAccountPolicy();
                    String cst = KnoxFunctions.getInstance().getContainerSaveTag();
                    if(ceap != null && cst != null){
                        this.processCreatedExchangeAccount(ceap, cst, status, emailAddress, serverAddress, _id);
                        return;
                    }
                    Log.d("BelneNor: SAFE", "container is null");
                }                
                return;
            }
   
            String arrayIdentifier = "exchangeaccslist";
            // As for email, a form id containing "knox" in any case reads the container Exchange
            // list, and a decode or parse failure skips only the settings step.
            if(rCorrectMail.toLowerCase().contains("knox")){
                arrayIdentifier = "knoxexchangeaccslist";
            }
            String b64data = ApptecPreferences.getPreference(arrayIdentifier, "");
            try {
                String data = new String(Base64.decode(b64data, Base64.DEFAULT), "UTF8");
                HashMap<String,HashMap<String,String>> ret = ApptecProfile.unserializeJSONArrayAndConvertIntoHashMap(data);

                if(ret.containsKey(rCorrectMail)){
                    long accId = Long.parseLong(_id);
                    this.changeExchangeAccount(eap, ret.get(rCorrectMail), accId);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }        
            
            JSONSaver.saveCollection(saveTag + "samsung-exchange", exAccs);
            JSONSaver.saveCollection(saveTag + "samsung-pending-exchange", pendingsExAccs);
        }
        else if(status.equals("1")){
            Log.e("BelneNor: SAFE", "Exchange Account " + emailAddress+" couldn't be created by eMail app, Activation error for setup result intent or fail due to delete result intent");
            String toastText = "AppTec Exchange Setup: Intent Error";
            ApptecClientService.instance.showToastInServiceThread(toastText);
        }else if(status.equals("2")){
            Log.e("BelneNor: SAFE", "Exchange Account " + emailAddress+" couldn't be created by eMail app, Authentication error");
            String toastText = "AppTec Exchange Setup: Auth Error";
            ApptecClientService.instance.showToastInServiceThread(toastText);
        }else if(status.equals("3")){
            Log.e("BelneNor: SAFE", "Exchange Account " + emailAddress+" IO error");
            String toastText = "AppTec Exchange Setup: IO Error";
            ApptecClientService.instance.showToastInServiceThread(toastText);
        }else if(status.equals("4")){
            Log.e("BelneNor: SAFE", "Exchange Account " + emailAddress+" Security Policy unsupported");
            String toastText = "AppTec Exchange Setup: Security Policy unsupported";
            ApptecClientService.instance.showToastInServiceThread(toastText);
        }else if(status.equals("5")){
            Log.e("BelneNor: SAFE", "Exchange Account " + emailAddress+" Protocol Version unsupported");
            String toastText = "AppTec Exchange Setup:  Protocol Version unsupported";
            ApptecClientService.instance.showToastInServiceThread(toastText);
        }else if(status.equals("6")){
            Log.e("BelneNor: SAFE", "Exchange Account " + emailAddress+" General security error");
            String toastText = "AppTec Exchange Setup: General security error";
            ApptecClientService.instance.showToastInServiceThread(toastText);
        }else if(status.equals("7")){
            String toastText = "AppTec Exchange Setup: Internal Database Error";
            ApptecClientService.instance.showToastInServiceThread(toastText);
            Log.e("BelneNor: SAFE", "Exchange Account " + emailAddress+" Error when saving account to database");
        }else if(status.equals("8")){
            Log.e("BelneNor: SAFE", "Exchange Account " + emailAddress+" Other errors");
        }else{
            Log.e("BelneNor: SAFE", "Exchange Account " + emailAddress+" couldn't be created by eMail app, status was "+status);
        }
        ApptecProfile.setLastProfile();
    }

	/**
	 * @param policy if policy == null then default policy is taken
	 * @return -2 == username/password needed, -1 == error
	 */
	public long addExchangeAccount(ExchangeAccountPolicy policy, String formId, HashMap<String, String> settings, boolean cameFromCred) {
		// Returns -1 before init. Otherwise it returns the id from addNewAccount, -1 when login,
		// domain or server is missing, or -2 when credentials have to be asked for.
		if(! isInited()) return -1;
		// A missing or empty email becomes the empty string and is logged. It still leads to a
		// credential request below.
		String emailAddress = getStringFromHashMap(settings, "email", null, false);
		if (emailAddress == null) {
			emailAddress = "";
			Log.e("BelneNor: SafeFunctions", "No eMail address for Exchange Account " + formId);
		}
		// A null policy falls back to the device-level Exchange policy.
		if(policy == null) {
			Log.d("BelneNor: SafeFunctions", "exchange policy was null, using default");
			policy = edm.getExchangeAccountPolicy();
		}

		// Account name and user name are both set to the email address. The sync interval of 60
		// and policy version 12.0 are fixed values with no profile key to override them.
		String accName = emailAddress;
		// Empty strings are allowed for the username. A present but empty value reaches the
		// credential check as the empty string, while an absent key gives null and the error path.
		String loginName = getStringFromHashMap(settings, "username", null, true);
		String domain = getStringFromHashMap(settings, "domain", "", true);
		int syncLoopback = getIntFromHashMap(settings, "syncLoopback", 1);
		int syncInterval = 60;
		boolean defaultAccount = getBooleanFromHashMap(settings, "defaultAcc", false);
		String accUserName = emailAddress;
		String policyVersion = "12.0";
		String signature = getStringFromHashMap(settings, "signature", "", true);
		boolean vibrateAlways = getBooleanFromHashMap(settings, "vibrateAlways", false);
		boolean vibrateWhenSilent = getBooleanFromHashMap(settings, "vibrateWhenSilent", false);
		String serverAddress = getStringFromHashMap(settings, "server", null, false);
		boolean useSSL = getBooleanFromHashMap(settings, "usessl", false);
		boolean useTLS = getBooleanFromHashMap(settings, "usetls", false);
		boolean acceptAllSSL = getBooleanFromHashMap(settings, "acceptAllSSL", false);
		String password = getStringFromHashMap(settings, "password", "", true);
		String serverPathPrefix = "";
		// Example: settings without a server key, or with an empty server, give null here and a
		// result of -1. The domain defaults to the empty string, so an absent domain passes this
		// check.
		if(loginName == null || domain == null || serverAddress == null) {
			String str = "Can't configure Exchange account for invalid params";
			if (loginName == null) {
				str = str + "\n loginname was null";
			} else {
				str = str + "\n loginname was valid: " + loginName + "'";
			}
			if (domain == null) {
				str = str + "\n domain was null";
			} else {
				str = str + "\n domain was valid: '" + domain + "'";
			}
			if (serverAddress == null) {
				str = str + "\n server address was null";
			} else {
				str = str + "\n server address was valid: '" + serverAddress + "'";
			}
			Log.e("BelneNor: SafeFunctions", str);
			return -1;
		}
		// Example: a profile that sends no password gets the empty string, files a credential
		// request under formId and returns -2. When the call comes from a filled-in credential
		// request (cameFromCred), it returns -2 without filing another request.
		if(loginName.equals("") || password.equals("") || emailAddress.equals("")) {
			if(cameFromCred) {
				Log.e("BelneNor: SafeFunctions", "Can't configure Exchange account when username or password is empty, data from credential request is wrong");
				return -2;
			}
			String description = "Your administrator requested you to enter the credentials for your Exchange account " + emailAddress;
			int type = ApptecCredentialRequest.TYPE_EXCHANGE;
			// Form ids containing "knox" in any case are filed as container Exchange credential
			// requests.
			if(formId.toLowerCase().contains("knox"))
				type = ApptecCredentialRequest.TYPE_KNOX_EXCHANGE;

			if(emailAddress.equals("")) {
					ApptecCredentialRequest.addRequest(formId, type, loginName, password, emailAddress, description, null, null, "");
			} else {
				ApptecCredentialRequest.addRequest(formId, type, loginName, password, emailAddress, description, null, null, null);
			}
			Log.e("BelneNor: SafeFunctions", "Can't configure exchange account when username or password is empty");
			return -2;
		}
		// The version is read again from the device with a null context rather than taken from
		// safeVersion.
		int safeVer = ApptecDeviceInfo.isSamsungSafeInstalled(null);

		if(safeVer >= 4000) {
			// On SAFE 4000+ a pending request for the same email, login, domain and server is
			// withdrawn before the new add.
			policy.removePendingAccount(emailAddress, loginName, domain, serverAddress);
		}

		// processExchangeSettings treats a 0 from this call on SAFE 4000+ as a pending account and
		// a negative value as a failure.
		long ret = policy.addNewAccount(accName, emailAddress, loginName, domain, syncLoopback, syncInterval, defaultAccount, accUserName, policyVersion, signature, vibrateAlways, vibrateWhenSilent, serverAddress, useSSL, useTLS, acceptAllSSL, password, serverPathPrefix);
		return ret;
	}

	/**
	 * @param policy if policy == null then default policy is taken
	 * @return -2 == username/password needed, -1 == error
	 */
	public long addEmailAccount(EmailAccountPolicy policy, String formId, HashMap<String, String> settings, boolean cameFromCred) {
		// Returns -1 before init or below SAFE 2000 and -2 when credentials are missing. Otherwise
		// it returns the id from addNewAccount, or -1 when servers or protocols are missing or
		// SAFE throws.
		if(!isInited()) {
			Log.e("BelneNor: SafeFunctions", "eMail account creation aborted, not inited");
			return -1;
		}
		if(safeVersion < 2000) {
			Log.e("BelneNor: SafeFunctions", "eMail account creation only supported on devices with Samsung SAFE 2.0 or greater");
			return -1;
		}
		if(policy == null) {
			Log.d("BelneNor: SafeFunctions", "eMail policy was null, using default");
			policy = edm.getEmailAccountPolicy();
		}

		// A missing address is logged and becomes the empty string, which sends the call into the
		// credential request path below.
		String emailAddress = getStringFromHashMap(settings, "address", null, false);
		if(emailAddress == null) {
			Log.e("BelneNor: SafeFunctions", "eMail account creation error, email address is null");
			emailAddress = "";
		}

		// Protocol codes: "0" becomes imap and "1" becomes pop3. Other text passes through
		// unchanged, and the default "-1" makes the later validity check abort.
		String incomingProtocol = getStringFromHashMap(settings, "incomingProtocol", "-1", false);
		if(incomingProtocol.equals("0")) {
			incomingProtocol = "imap";
		} else if(incomingProtocol.equals("1")) {
			incomingProtocol = "pop3";
		}
		int incomingPort = getIntFromHashMap(settings, "incomingPort", -1);
		String incomingAddress = getStringFromHashMap(settings, "incomingAddress", null, false);
		String incomingLogin = getStringFromHashMap(settings, "incomingLogin", "", true);
		String incomingPassword  = getStringFromHashMap(settings, "incomingPassword", "", true);
		boolean incomingServerUseSSL = getBooleanFromHashMap(settings, "incomingServerUseSSL", false);
		boolean incomingServerUseTLS = getBooleanFromHashMap(settings, "incomingServerUseTLS", false);
		boolean incomingAcceptAllCertificates = getBooleanFromHashMap(settings, "incomingAcceptAllCertificates", false);

		// Port defaults apply only when no parseable incomingPort was given. Example: imap without
		// SSL or TLS gives 143, and imap with incomingServerUseSSL true gives 993.
		if(incomingPort == -1) {
			if (incomingProtocol.equals("pop3")) {
				if(incomingServerUseTLS) {
					incomingPort = 110;
				} else {
					incomingPort = 110;
				}
			} else if (incomingProtocol.equals("imap")) {
				if(incomingServerUseSSL || incomingServerUseTLS) {
					incomingPort = 993;
				} else {
					incomingPort = 143;
				}
			}
		}

		// Both codes "0" and "1" select smtp. The default "-1" makes the later validity check
		// abort.
		String outgoingProtocol = getStringFromHashMap(settings, "outgoingProtocol", "-1", false);
		if(outgoingProtocol.equals("0")) {
			outgoingProtocol = "smtp";
		} else if(outgoingProtocol.equals("1")) {
			outgoingProtocol = "smtp";
		}
		int outgoingPort = getIntFromHashMap(settings, "outgoingPort", -1);
		String outgoingAddress = getStringFromHashMap(settings, "outgoingAddress", null, false);

		// useDifferentUsernameAndPassword defaults to true, so outgoing credentials come from
		// outgoingLogin and outgoingPassword unless the key is exactly "false". In that case the
		// incoming pair is reused.
		boolean useDifferentUsernameAndPassword = getBooleanFromHashMap(settings, "useDifferentUsernameAndPassword", true);
		String outgoingLogin = incomingLogin;
		String outgoingPassword = incomingPassword;
		if(useDifferentUsernameAndPassword) {
			outgoingLogin = getStringFromHashMap(settings, "outgoingLogin", "", true);
			outgoingPassword = getStringFromHashMap(settings, "outgoingPassword", "", true);
		}

		boolean outgoingServerUseSSL = getBooleanFromHashMap(settings, "outgoingServerUseSSL", false);
		boolean outgoingServerUseTLS = getBooleanFromHashMap(settings, "outgoingServerUseTLS", false);
		boolean outgoingAcceptAllCertificates = getBooleanFromHashMap(settings, "outgoingAcceptAllCertificates", false);

		// Example: smtp with outgoingServerUseTLS true and no outgoingPort gives 587; without TLS
		// it gives 25.
		if(outgoingPort == -1) {
			if (outgoingProtocol.equals("smtp")) {
				if(outgoingServerUseTLS) {
					outgoingPort = 587;
				} else {
					outgoingPort = 25;
				}
			}  else if (outgoingProtocol.equals("imap")) {
				if(outgoingServerUseSSL || outgoingServerUseTLS) {
					outgoingPort = 993;
				} else {
					outgoingPort = 143;
				}
			}
		}

		// An empty login, password or address on either side leads to a credential request and -2.
		// An empty address is turned into null first, so both the request and the description
		// leave it out.
		if(incomingLogin.equals("") || incomingPassword.equals("") || outgoingPassword.equals("") || outgoingLogin.equals("") || emailAddress.equals("")) {
			if(emailAddress.equals("")){
				emailAddress = null;
			}
			if(cameFromCred) {
				Log.e("BelneNor: SafeFunctions", "Can't configure eMail account when username or password is empty, data from credential request is wrong");
				return -2;
			}
			String description = null;
			if(emailAddress == null) {
				description = "Your administrator requested you to enter the credentials for your eMail account";
			} else {
				description = "Your administrator requested you to enter the credentials for your eMail account " + emailAddress;
			}
			int type = ApptecCredentialRequest.TYPE_EMAIL;
			if(formId.toLowerCase().contains("knox"))
				type = ApptecCredentialRequest.TYPE_KNOX_EMAIL;

			// With shared credentials the outgoing pair is passed as null, so the request carries
			// only the incoming login and password.
			if(useDifferentUsernameAndPassword) {
				ApptecCredentialRequest.addRequest(formId, type, incomingLogin, incomingPassword, emailAddress, description, outgoingLogin, outgoingPassword, emailAddress);
			} else {
				ApptecCredentialRequest.addRequest(formId, type, incomingLogin, incomingPassword, emailAddress, description, null, null, emailAddress);
			}
			Log.e("BelneNor: SafeFunctions", "Can't configure eMail account when username or password is empty");
			return -2;
		}

		long result = -1;

		String signature = getStringFromHashMap(settings, "signature", "", true);
		boolean notifyUser = getBooleanFromHashMap(settings, "notifyUser", false);

		// This check comes after the credential check, so a form with empty credentials files a
		// request even when its servers or protocols are missing.
		if(incomingAddress == null || outgoingAddress == null || incomingProtocol.equals("-1") || outgoingProtocol.equals("-1")) {
			Log.e("BelneNor: SafeFunctions", "eMail account creation aborted, invalid data");
			return result;
		}

		int safeVer = ApptecDeviceInfo.isSamsungSafeInstalled(null);

		try {
			// SAFE 4000+ withdraws a matching pending account and sets everything in one
			// addNewAccount call. Older versions add with the basic fields, then set SSL,
			// signature and the vibrate setting by id when the id is 0 or more.
			if(safeVer >= 4000) {
				policy.removePendingAccount(emailAddress, incomingProtocol, incomingAddress);
				result = policy.addNewAccount(emailAddress, incomingProtocol, incomingAddress, incomingPort, incomingLogin, incomingPassword, outgoingProtocol, outgoingAddress, outgoingPort, outgoingLogin, outgoingPassword, outgoingServerUseSSL, outgoingServerUseTLS, outgoingAcceptAllCertificates, incomingServerUseSSL, incomingServerUseTLS, incomingAcceptAllCertificates, signature, notifyUser);
			} else {
				result = policy.addNewAccount(emailAddress, incomingProtocol, incomingAddress, incomingPort, incomingLogin, incomingPassword, outgoingProtocol, outgoingAddress, outgoingPort, outgoingLogin, outgoingPassword);
				if(result >= 0) {
					policy.setInComingServerSSL(incomingServerUseSSL, result);
					policy.setOutGoingServerSSL(outgoingServerUseSSL, result);
					policy.setSignature(signature, result);
					policy.setAlwaysVibrateOnEmailNotification(notifyUser, result);
				}
			}
			// The broadcast is sent after a failed add as well. An exception skips it and returns
			// the last value of result, which is still -1 when addNewAccount threw.
			policy.sendAccountsChangedBroadcast();
		} catch(Exception e) {
			e.printStackTrace();
		}


		return result;
	}

	/**
	 * This updates an existing account in place and returns the given id unchanged. Missing ports
	 * are passed on as -1; a missing or empty password keeps the stored one, as for Exchange.
	 */
	public long changeEmailAccount(EmailAccountPolicy policy, HashMap<String, String> settings, long accountId) {
		// Returns -1 before init or when the address key is missing or empty. The address is used
		// only for this check.
		if(!isInited()) return -1;

		String address = getStringFromHashMap(settings, "address", null, false);
		if(address == null)	return -1;


		int incomingPort = getIntFromHashMap(settings, "incomingPort", -1);
		String incomingPassword  = getStringFromHashMap(settings, "incomingPassword", null, false);
		boolean incomingServerUseSSL = getBooleanFromHashMap(settings, "incomingServerUseSSL", false);
		boolean incomingServerUseTLS = getBooleanFromHashMap(settings, "incomingServerUseTLS", false);
		boolean incomingAcceptAllCertificates = getBooleanFromHashMap(settings, "incomingAcceptAllCertificates", false);

		int outgoingPort = getIntFromHashMap(settings, "outgoingPort", -1);
		String outgoingPassword = getStringFromHashMap(settings, "outgoingPassword", null, false);
		boolean outgoingServerUseSSL = getBooleanFromHashMap(settings, "outgoingServerUseSSL", false);
		boolean outgoingServerUseTLS = getBooleanFromHashMap(settings, "outgoingServerUseTLS", false);
		boolean outgoingAcceptAllCertificates = getBooleanFromHashMap(settings, "outgoingAcceptAllCertificates", false);

		String signature = getStringFromHashMap(settings, "signature", "", true);
		boolean notifyUser = getBooleanFromHashMap(settings, "notifyUser", false);

		// The setters run unconditionally and their results are ignored, so the returned id says
		// nothing about whether SAFE accepted each change.
		policy.setInComingServerSSL(incomingServerUseSSL, accountId);
		policy.setOutGoingServerSSL(outgoingServerUseSSL, accountId);
		policy.setSignature(signature, accountId);
		policy.setAlwaysVibrateOnEmailNotification(notifyUser, accountId);

		policy.setInComingServerPort(incomingPort, accountId);
		if(incomingPassword != null) policy.setInComingServerPassword(incomingPassword, accountId);
		policy.setInComingServerAcceptAllCertificates(incomingAcceptAllCertificates, accountId);

		policy.setOutGoingServerPort(outgoingPort, accountId);
		if(outgoingPassword != null) policy.setOutGoingServerPassword(outgoingPassword, accountId);
		policy.setOutGoingServerAcceptAllCertificates(outgoingAcceptAllCertificates, accountId);

		return accountId;
	}

	/**
	 * Reapplies profile settings to an existing Exchange account and returns true whenever init
	 * has run, whatever the setters report.
	 */
	public boolean changeExchangeAccount(ExchangeAccountPolicy policy,  HashMap<String, String> settings, long accID) {
		if(!isInited()) return false;
		boolean defaultAccount = getBooleanFromHashMap(settings, "defaultAcc", false);
		String signature = getStringFromHashMap(settings, "signature", "", true);
		boolean vibrateAlways = getBooleanFromHashMap(settings, "vibrateAlways", false);
		boolean vibrateWhenSilent = getBooleanFromHashMap(settings, "vibrateWhenSilent", false);
		boolean useSSL = getBooleanFromHashMap(settings, "usessl", false);
		boolean acceptAllSSL = getBooleanFromHashMap(settings, "acceptAllSSL", false);
		int syncLoopback = getIntFromHashMap(settings, "syncLoopback", 1);
		// null when the key is absent or empty, in which case the stored password is kept.
		String password = getStringFromHashMap(settings, "password", null, false);

		int syncInterval = getIntFromHashMap(settings, "syncInterval", -1);

		int tmp = ApptecDeviceInfo.isSamsungSafeInstalled(null);

		policy.setSignature(signature, accID);
		policy.setAcceptAllCertificates(acceptAllSSL, accID);
		policy.setSSL(useSSL, accID);
		// The default flag is set only on SAFE 2000+ and only when it is true. A false value does
		// not remove an existing default.
		if (tmp >= 2000 && defaultAccount) {
			policy.setAsDefaultAccount(accID);
		}
		if(password != null) {
			policy.setPassword(password, accID);
		}

		policy.setPastDaysToSync(syncLoopback, accID);
		policy.setAlwaysVibrateOnEmailNotification(vibrateAlways, accID);
		policy.setSilentVibrateOnEmailNotification(vibrateWhenSilent, accID);

		// Below SAFE 2000 a single interval is set. From 2000 on, the same interval is passed as
		// both schedule values, roaming as 1 or 0, and the peak timings as fixed values. Without a
		// syncInterval key, -1 is passed.
		if (tmp < 2000)	policy.setSyncInterval(syncInterval, accID);
		else if (tmp >= 2000) {
			boolean roaming = getBooleanFromHashMap(settings, "syncWhileRoaming", false);
			int syncWhileRomaing = 0;
			if (roaming)	syncWhileRomaing = 1;
			policy.setSyncSchedules(syncInterval, syncInterval, syncWhileRomaing, accID);
			policy.setSyncPeakTimings(127, 1, 1439, accID);
		}
		return true;
	}

	private List<String> getValidatedIpHostnameListFromHashMap(HashMap<String, String> hashMap, String key, String delimiter) {
		List<String> l = getStringListFromHashMap(hashMap, key, delimiter);
		ArrayList<String> r = new ArrayList<String>();
		for(String x : l) {
			String i = x.replace(" ", "");
			boolean v4 = i.matches("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$");
			boolean v42 = i.matches("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");
			boolean gentlemanChallengeAccepted = i.matches("^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$");
			// accept valid IPv4 addresses, or host names that do not look like an IPv4 address
			if((v4 && v42) || (gentlemanChallengeAccepted && !v4)) {
				r.add(i);
			}
		}
		return r;
	}

	private List<String> getValidatedIpListFromHashMap(HashMap<String, String> hashMap, String key, String delimiter) {
		List<String> l = getStringListFromHashMap(hashMap, key, delimiter);
		ArrayList<String> r = new ArrayList<String>();
		for(String x : l) {
			boolean v4 = x.matches("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");
			if(v4) {
				r.add(x);
			}
		}
		return r;
	}

	/**
	 * split takes a regular expression and drops trailing empty strings: "a,,b" gives a, an empty
	 * entry and b, while "a,b," gives a and b. An absent key gives an empty list.
	 */
	private List<String> getStringListFromHashMap(HashMap<String, String> hashMap, String key, String delimiter) {
		if(hashMap.containsKey(key)) {
			String tmp = hashMap.get(key);
			String[] parts = tmp.split(delimiter);
			ArrayList<String> list = new ArrayList<String>(parts.length);
			for(int i = 0; i < parts.length; i++) {
				list.add(parts[i]);
			}
			return list;
		}
		return new ArrayList<String>();
	}

	/**
	 * A present but empty value is returned as the empty string only when emptyStringAllowed is
	 * true; otherwise standardValue is returned. Example: server set to "" with false yields the
	 * null default and makes addExchangeAccount return -1.
	 */
	private String getStringFromHashMap(HashMap<String, String> hashMap, String key, String standardValue, boolean emptyStringAllowed) {
		if(hashMap.containsKey(key)) {
			String tmp = hashMap.get(key);
			return tmp.length() == 0 && !emptyStringAllowed ? standardValue : tmp;
		}
		return standardValue;
	}

	/**
	 * Reads the stored Bluetooth setting strings: "1" or "true" give true, null is treated as "0",
	 * and anything else gives false.
	 */
	private boolean getBooleanFromString(String bool) {
		boolean ret = false;
		if(bool == null){
			bool = "0";
		}
		if (bool.equals("1") || bool.equals("true")) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Only the exact strings "true" and "false" change the result; "1", "TRUE" or "" keep
	 * standardValue. Example: defaultAcc set to "1" with standard false stays false.
	 */
	private boolean getBooleanFromHashMap(HashMap<String, String> hashMap, String key, boolean standardValue) {
		boolean b = standardValue;
		if(hashMap.containsKey(key)) {
			String tmp = hashMap.get(key);
			if(tmp.equals("true")) b = true;
			else if(tmp.equals("false")) b = false;
		}
		return b;
	}

	/**
	 * Non-numeric text keeps standardValue, and so does a value with surrounding spaces such as
	 * "25 ".
	 */
	private int getIntFromHashMap(HashMap<String, String> hashMap, String key, int standardValue) {
		int ret = standardValue;
		if(hashMap.containsKey(key)) {
			String tmp = hashMap.get(key);
			int i = standardValue;
			try {
				i = Integer.parseInt(tmp);
				ret = i;
			}catch (Exception e){
			}
		}
		return ret;
	}

    /**
     * Converts an apn hashmap to Samsung SAFE APN settings
     * @return the APN settings, or null if SAFE isn't initialized
     */
    @SuppressWarnings("deprecation")
    public ApnSettings getApnSettings(HashMap<String,String> settings, long id){
        // Builds an ApnSettings from form data. Absent keys leave strings empty and numbers at -1.
        // Returns null before init.
        if(!isInited()){
            return null;
        }

        ApnSettings mApn = new ApnSettings();

        String displayName = "";//general ones
        String apnName = "";
        int authType = -1;
        String mcc = "";
        String mnc = "";
        String serverAddress = "";
        int serverPort = -1;
        String serverProxy = "";
        String mmsAddress = "";
        String mmsPort = "";
        String mmsProxy = "";
        String username = "";
        String password = "";
        String type = "";

        if(settings.containsKey("apnName")){
            apnName = settings.get("apnName");
        }

        // Only a present but empty displayName falls back to the APN name. An absent key keeps the
        // empty string.
        if(settings.containsKey("displayName")){
            displayName = settings.get("displayName");
            if (displayName.length() == 0) displayName=apnName;
        }

        if(settings.containsKey("authType")){
            authType = getInt(settings.get("authType"), -1);
        }
        // An mcc that is blank after removing spaces is taken from asset AT062, unless that
        // reports "-", which leaves the field empty. An absent key also leaves it empty.
        if(settings.containsKey("mcc")){
            String tmpMcc = settings.get("mcc");
            tmpMcc = tmpMcc.replace(" ", "");
            if (tmpMcc.length()==0) {
                String SimMCC = ApptecAssetData.getInstance().getAssetData("AT062").getValue();
                if(!SimMCC.equals("-")){
                    mcc = SimMCC;
                }
            }
            else {
                mcc = tmpMcc;
            }
        }

        // Same rule for mnc, using asset AT063.
        if(settings.containsKey("mnc")){
            String tmpMnc = settings.get("mnc");
            tmpMnc = tmpMnc.replace(" ", "");
            if (tmpMnc.length() == 0) {
                String SimMNC = ApptecAssetData.getInstance().getAssetData("AT063").getValue();
                if (!SimMNC.equals("-")) {
                    mnc = SimMNC;
                }
            }
            else {
                mnc = tmpMnc;
            }
        }

        if(settings.containsKey("serverAddress")){
            serverAddress = settings.get("serverAddress");
        }

        // The server port is parsed to an int with -1 as fallback, while mmsPort below stays text.
        if(settings.containsKey("serverPort")){
            serverPort = getInt(settings.get("serverPort"), -1);
        }

        if(settings.containsKey("serverProxy")){
            serverProxy = settings.get("serverProxy");
        }

        if(settings.containsKey("mmsAddress")){
            mmsAddress = settings.get("mmsAddress");
        }

        if(settings.containsKey("mmsPort")){
            mmsPort = settings.get("mmsPort");
        }

        if(settings.containsKey("mmsProxy")){
            mmsProxy = settings.get("mmsProxy");
        }

        if(settings.containsKey("username")){
            username = settings.get("username");
        }

        if(settings.containsKey("password")){
            password = settings.get("password");
        }

        if(settings.containsKey("type")){
            type = settings.get("type");
        }

        mApn.apn = apnName;
        mApn.name = displayName;
        mApn.authType = authType;
        mApn.mcc = mcc;
        mApn.mnc = mnc;
        mApn.server = serverAddress;
        mApn.port = serverPort;
        mApn.proxy = serverProxy;
        mApn.mmsc = mmsAddress;
        mApn.mmsProxy = mmsProxy;
        mApn.mmsPort = mmsPort;
        mApn.user = username;
        mApn.password = password;
        mApn.type = type;

        // 0 and -1 leave the id unset, so the object describes a new APN. processApnSettings
        // passes 0 when creating and the stored id when updating.
        if(id != -1 && id != 0){
            //we edit the apn
            mApn.id = id;
        }
        return mApn;

    }

    /**
     * Checks whether the password quality is at least equal to the required one.
     *
     * @return true when the password quality is sufficient, false otherwise
     */
    private boolean isPasswordQualitySufficient() {
        // Reads the device policy service through the running service instance, so this needs that
        // service to be up.
        DevicePolicyManager dpm = (DevicePolicyManager) ApptecClientService.instance.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isActivePasswordSufficient();

    }

    /**
     * Applies the VPN profile changes through the Samsung SAFE VPN API
     * @param cr
     */
    public void processVPNSettings(ApptecProfile.CompareResult cr){
        if(!isInited())return;

        //first check if credential storage is usable
        SecurityPolicy sp = edm.getSecurityPolicy();

        // Profiles are only touched once the storage reports status 1. On SAFE 2.x the store is
        // initialized or unlocked with credentialStorePassword; on 3000+ the device password
        // quality is raised and checked instead.
        int credentialStoreStatus = sp.getCredentialStorageStatus();
        // 3: uninitialized
        if(credentialStoreStatus == 3){
            Log.e("BelneNor: vpn", "can't create vpn, Credential Storage is uninitialized");
            Log.v("BelneNor: safeVersion", String.valueOf(safeVersion));
            if(safeVersion >= 2000 && safeVersion < 3000){
                Log.v("BelneNor: vpn", "SAFE Version is 2.x => try to init Credential Storage");
                boolean result = sp.setCredentialStoragePassword(credentialStorePassword);
                if(!result){
                    Log.e("BelneNor: vpn", "failed to init Credential Storage");
                    return;
                }
                // The status is read again and falls through to the locked check below, so a store
                // that comes back locked after initialization is unlocked in the same call.
                credentialStoreStatus = sp.getCredentialStorageStatus();
            }
            else if (safeVersion >= 3000) {
                ApptecAdminFunctions.higherPasswordQuality();
                if (!isPasswordQualitySufficient()) {
                    Log.e("BelneNor: vpn", "Can't create vpn, Credential Storage is locked, probably because of insufficient password");
                    return;
                }
            }
        }
        // 2: locked
        if(credentialStoreStatus == 2){
            Log.e("BelneNor: vpn", "can't create vpn, Credential Storage is locked");
            Log.v("BelneNor: safeVersion", String.valueOf(safeVersion));
            if(safeVersion >= 2000 && safeVersion < 3000) {
                Log.v("BelneNor: vpn", "SAFE Version is 2.x => try to unlock Credential Storage");
                boolean success = sp.unlockCredentialStorage(credentialStorePassword);
                if(!success){
                    Log.e("BelneNor: vpn", "Unlocking Credential Storage failed");
                    return;
                }
                Log.v("BelneNor: vpn", "Unlocking Credential Storage was successful");
                credentialStoreStatus = sp.getCredentialStorageStatus();
            } else {
                // Versions below 2000 reach this branch and stop here.
                if (safeVersion < 3000) return;
                ApptecAdminFunctions.higherPasswordQuality();
                if (!isPasswordQualitySufficient()) {
                    Log.e("BelneNor: vpn", "Can't create vpn, Credential Storage is locked, probably because of insufficient password");
                    return;
                }
                // Read again so that a store which became usable after the password change goes on
                // to the sync below.
                credentialStoreStatus = sp.getCredentialStorageStatus();
            }

        }
        // 1: usable
        if(credentialStoreStatus == 1){
            VpnPolicy vpnSettingsPolicy = edm.getVpnPolicy();

            // A null data map is replaced by an empty one, so each stored VPN is then treated as
            // deleted.
            HashMap<String, HashMap<String, String>> list = cr.data;
            if (list == null) {
                list = new HashMap<String, HashMap<String, String>>();
            }
            // Maps form id to the name of the created profile, which is what deleteProfile and
            // getServerName are given.
            JSONObject idToVPNName = JSONSaver.getCollection("samsung-vpns");
            Vector<String> deleted = cr.deleted;
            Vector<String> changed = cr.changed;
            Vector<String> added = cr.added;
            Vector<String> notChanged = cr.notChanged;

            // Stored ids that are no longer in the profile data are appended to cr.deleted. This
            // changes the caller's CompareResult, and removed forms are cleaned up even if the
            // comparison did not list them.
            Iterator<String> i = idToVPNName.keys();
            while (i.hasNext()) {
                String formId = i.next();
                if (!list.containsKey(formId)) {
                    deleted.add(formId);
                }
            }
            try {
                // The local entry is removed whatever deleteProfile reports.
                for (String formId : deleted) {
                    if (idToVPNName.has(formId)) {
                        String vpnId = idToVPNName.getString(formId);
                        vpnSettingsPolicy.deleteProfile(vpnId);
                        idToVPNName.remove(formId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Changed VPNs are deleted and created again rather than updated. A changed id
                // that was never stored is moved to added instead.
                for (String formId : changed) {
                    if (idToVPNName.has(formId)) {
                        String vpnId = idToVPNName.getString(formId);

                        if (list.containsKey(formId)) {
                            vpnSettingsPolicy.deleteProfile(vpnId);
                            VpnAdminProfile vpn = getVpnProfile(list.get(formId));
                            boolean success = vpnSettingsPolicy.createProfile(vpn);
                            if (!success) {
                                Log.e("BelneNor: VPN ERROR", "Couldn't change VPN " + formId);
                            } else {
                                idToVPNName.put(formId, vpn.profileName);
                            }
                        }
                    } else {
                        added.add(formId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Unchanged ids that are not stored but are in the data are created. Stored ids
                // whose server name SAFE cannot report are treated as gone, dropped and created
                // again.
                for (String formId : notChanged) {
                    if (!idToVPNName.has(formId)) {
                        if (list.containsKey(formId)) {
                            added.add(formId);
                        }
                    } else {
                        String vpnId = idToVPNName.optString(formId, "");
                        String serverName = vpnSettingsPolicy.getServerName(vpnId);
                        if (serverName == null) {
                            idToVPNName.remove(formId);
                            added.add(formId);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try{
                // Only successful creates are recorded, so a failed one is tried again on a later
                // run because its id is still missing. getVpnProfile returns null for unsupported
                // types, which is logged.
                for (String formId : added) {
                    if (list.containsKey(formId)) {
                        HashMap<String, String> settings = list.get(formId);
                        VpnAdminProfile vpn = getVpnProfile(settings);
                        if (vpn != null) {
                            boolean success = vpnSettingsPolicy.createProfile(vpn);
                            if (success) {
                                Log.d("BelneNor: VPN added", "ID: " + formId);
                                idToVPNName.put(formId, vpn.profileName);
                            } else {
                                Log.e("BelneNor: VPN ERROR", "Couldn't create VPN " + formId);
                            }
                        } else {
                            Log.e("BelneNor: VPN ERROR", "Couldn't create VPN " + formId + " profile was null");
                        }

                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }

            // Saved at the end of each run, including runs where nothing changed.
            JSONSaver.saveCollection("samsung-vpns", idToVPNName);
        }else {

            Log.e("BelneNor: vpn","Credential store is still locked");
        }


    }

    /**
     * Tries to create a vpn profile with the given settings
     * @param data
     * @return supported ConnectionTypes return the VpnAdminProfile and unsupported ones return null
     */
    private VpnAdminProfile getVpnProfile(HashMap<String, String> data){
        // The data must carry connectionType. The method returns null before SAFE 2000 or when the
        // type is not a number.
        if(data == null || !data.containsKey("connectionType")){
            Log.e("BelneNor: getVpnProfile", "Can't create VPN Profile if data or connectionType isn't set");
            return null;
        }

        if (safeVersion < 2000) {
            Log.e("BelneNor: getVpnProfile", "Creating VPN Profiles isn't supported on devices lower than Samsung SAFE 2.0");
            return null;
        }

        int connectionType = 0;
        try{
            connectionType = Integer.parseInt(data.get("connectionType"));
        }catch(Exception e){
            Log.e("BelneNor: getVpnProfile", "couldn't parse vpn type");
            return null;
        }

        VpnAdminProfile v = null;
        // The id is used only in log text.
        String id = getStringFromHashMap(data, "id", "-1", false);
        // A missing or empty server aborts, since it is also the fallback profile name.
        String server = getStringFromHashMap(data, "server", null, false);
        if (server == null) {
            Log.e("BelneNor: getVpnProfile", "Can't create VPN Profile " + id + "with empty hostname");
            return null;
        }

        List<String> dnssd;
        // Connection types: 10 and 60 give null without a profile, 20 works only below SAFE 3000,
        // 50 only from 3000, and 30 and 40 on any version that passed the 2000 check. Other
        // numbers are logged and give null.
        switch (connectionType){
            case 10:
                Log.e("BelneNor: getVpnProfile", "can't handle Cisco VPNs here, should have been filtered out");
                break;
            case 20:
                if (safeVersion >= 3000) {
                    Log.e("BelneNor: getVpnProfile", "Creating L2TP VPN Profiles is not supported on devices with Samsung SAFE 3.0 or greater");
                    return null;
                }
                v = new VpnAdminProfile();
                v.vpnType = "L2TP";
                v.serverName = server;
                // Example: server vpn1 and no connectionName give the profile name vpn1, the value
                // later stored in samsung-vpns and passed to deleteProfile.
                v.profileName = getStringFromHashMap(data, "connectionName", server, false);
                v.L2TPSecretEnable = getBooleanFromHashMap(data, "EnableSecret", false);
                v.L2TPSecret = getStringFromHashMap(data, "Secret", "", true);
                if (safeVersion >= 3000) {
                    dnssd = getValidatedIpHostnameListFromHashMap(data, "dnsSearchDomain", ",");
                    if (dnssd.size() > 0) {
                        v.searchDomains = dnssd;
                    }
                }
                break;
            case 30:
                v = new VpnAdminProfile();
                v.vpnType = "PPTP";
                v.serverName = server;
                v.profileName = getStringFromHashMap(data, "connectionName", server, false);
                v.PPTPEncryptionEnable = getBooleanFromHashMap(data, "EnableEncryption", false);
                if (safeVersion >= 3000) {
                    // Search domains are set only on SAFE 3000+ and only when at least one entry
                    // passes validation.
                    dnssd = getValidatedIpHostnameListFromHashMap(data, "dnsSearchDomain", ",");
                    if (dnssd.size() > 0) {
                        v.searchDomains = dnssd;
                    }
                }
                break;
            case 40:
                v = new VpnAdminProfile();
                v.vpnType = "L2TP_IPSEC_PSK";
                v.serverName = server;
                v.profileName = getStringFromHashMap(data, "connectionName", server, false);
                v.IPSecPreSharedKey = getStringFromHashMap(data, "PresharedKey", "", true);
                v.L2TPSecretEnable = getBooleanFromHashMap(data, "EnableSecret", false);
                v.L2TPSecret = getStringFromHashMap(data, "Secret", "", true);
                if (safeVersion >= 3000) {
                    dnssd = getValidatedIpHostnameListFromHashMap(data, "dnsSearchDomain", ",");
                    if (dnssd.size() > 0) {
                        v.searchDomains = dnssd;
                    }
                }
                break;
            case 50:
                if (safeVersion < 3000) {
                    Log.e("BelneNor: getVpnProfile", "Creating VPN_TYPE_IPSEC_XAUTH_PSK VPN Profiles is not supported on devices with Samsung SAFE lower than 3.0");
                    return null;
                }
                v = new VpnAdminProfile();
                v.vpnType = "IPSEC_XAUTH_PSK";
                v.serverName = server;
                v.profileName = getStringFromHashMap(data, "connectionName", server, false);
                v.IPSecPreSharedKey = getStringFromHashMap(data, "PresharedKey", "", true);
                v.ipsecIdentifier = getStringFromHashMap(data, "IpsecIdentifier", "", true);
                // Type 50 is already limited to 3000+, so search domains are read without another
                // version check.
                dnssd = getValidatedIpHostnameListFromHashMap(data, "dnsSearchDomain", ",");
                if (dnssd.size() > 0) {
                    v.searchDomains = dnssd;
                }
                break;
            case 60:
                // no profile is created for this type
                break;
            default:
                //unsupported type
                Log.e("BelneNor: getVpnProfile", "unknown VPN type " + connectionType);
                break;
        }

        return v;
    }

    /**
     * Get location settings from profile data
     */
    public void setLocationSettingsFromProfile() {
        // the loaded values are not applied anywhere
        ApptecPreferences.loadProfileSettingAsInt("position-interval", 10);

        ApptecPreferences.loadProfileSettingAsBoolean("position-mock", false);

        String useGPSAllowed = ApptecPreferences.loadProfileSetting("security-enableGPSLocation", null);
        String useNetworkAllowed = ApptecPreferences.loadProfileSetting("security-enableNetworkLocation", null);
        if (useGPSAllowed != null && useGPSAllowed.equals("true")) {
        }
        if (useNetworkAllowed != null && useNetworkAllowed.equals("true")) {
        }

        ApptecPreferences.loadProfileSettingAsBoolean("position-network", true);

        ApptecPreferences.loadProfileSettingAsBoolean("position-gps", false);
    }

    /**
     * Reads the black- or whitelist for applications from the current profile and applies it through the
     * application policy of SAFE. Launchable apps are detected with the package manager, and the black-, white-
     * and disabled lists are saved afterwards so they can be reverted later.
     */
    public void readAndSetBlackWhiteListFromProfile() {
        // Does nothing before init or below SAFE 2100, the 2.1 named in the log.
        if (isInited()) {
            long start = System.currentTimeMillis();

            long samsungSafeInstalled = ApptecDeviceInfo.isSamsungSafeInstalled(null);
            if (samsungSafeInstalled < 2100) {
                Log.v("BelneNor: readAndSetBlackWhiteListFromProfile", "SAFE 2.1 is required");
            } else {
                try {
                    // Holding sem keeps the install, update and uninstall threads from changing
                    // application policy while the lists are rebuilt. Those threads wait until it
                    // is released.
                    sem.acquire();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                try {
                    // App broadcast handling is turned off for the run and turned on again after
                    // saving or in the unknown-mode branch.
                    ApptecAppManagement.setReactToAppBroadCasts(false);

                    ApplicationPolicy ap = edm.getApplicationPolicy();
                    PackageManager pm = ApptecClientService.instance.getPackageManager();

                    long p1 = System.currentTimeMillis();
                    Log.d("BelneNor: ApptecDebug", "p1 " + (p1 - start));

                    // Map used for faster is launchable check
                    HashMap<String, Boolean> isLaunchableCache = new HashMap<String, Boolean>();
                    // Launchability is computed once per run: a package counts as launchable when
                    // the package manager returns a launch intent for it.
                    List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);

                    for (ApplicationInfo ai : installedApps) {
                        if (ai != null && ai.packageName != null) {
                            String tmpPackagename = ai.packageName;
                            try {
                                // An exception for a package is logged and leaves the package out
                                // of the cache, so later lookups treat it as not launchable.
                                Intent launchIntent = pm.getLaunchIntentForPackage(tmpPackagename);
                                if (launchIntent != null) {
                                    isLaunchableCache.put(tmpPackagename, true);
                                } else {
                                    isLaunchableCache.put(tmpPackagename, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    long p2 = System.currentTimeMillis();
                    Log.d("BelneNor: ApptecDebug", "p2 " + (p2 - p1));

                    // When true, non-system apps on the blocked side are uninstalled instead of
                    // disabled.
                    boolean uninstallBlockedApps = ApptecPreferences.loadProfileSettingAsBoolean("appmanagement-uninstallBlockedApps", false);

                    // The three stored sets record the packages this code disabled, whitelisted or
                    // blacklisted, so they can be undone later. disabledLaunchable also ensures a
                    // package is disabled or enabled only once.
                    JSONObject disabledLaunchable = JSONSaver.getCollection("samsung-disabledLaunchable");
                    JSONObject whitelisted = JSONSaver.getCollection("samsung-whitelisted");
                    JSONObject blacklisted = JSONSaver.getCollection("samsung-blacklisted");
                    // Any mode other than blacklist or whitelist, including the default none, ends
                    // in the unknown-mode branch below without saving.
                    String blockingMode = ApptecPreferences.loadProfileSetting("appmanagement-blockingmode", "none");
                    // Packages in this list are disabled even when they are system apps that are
                    // not launchable.
                    List<String> blockedApps = ApptecAppManagement.getBlockedApps();

                    // The stored mode defaults to the current one, so the very first run is not
                    // counted as a switch.
                    String oldBlockingMode = ApptecPreferences.getPreference("lastBlockingMode", blockingMode);

                    // switching between blacklist and whitelist resets all rules and the cached lists
                    if ((oldBlockingMode.equals("blacklist") && blockingMode.equals("whitelist")) ||
                            (oldBlockingMode.equals("whitelist") && blockingMode.equals("blacklist"))) {
                        Log.v("BelneNor: SafeFunctions", "old blocking mode was '" + oldBlockingMode + "' new blocking mode is '" + blockingMode + "'");
                        removeBlackWhiteListRulesAndEnableAllApps("Reinit AppTec Application Manager: ");
                        disabledLaunchable = new JSONObject();
                        whitelisted = new JSONObject();
                        blacklisted = new JSONObject();
                        Log.v("BelneNor: SafeFunctions", "switching blockingmode from '" + oldBlockingMode + "' to '" + blockingMode + "' finished");
                        long p3 = System.currentTimeMillis();
                        Log.d("BelneNor: ApptecDebug", "p3 " + (p3 - p2));
                    }

                    if (blockingMode.equals("blacklist")) {
                        // Get all apps the management console has blacklisted

                        List<String> allBlacklistedApps = ApptecAppManagement.getBlacklistedApps();
                        // Store and settings packages are dropped from the console list so this
                        // method does not blacklist them.
                        allBlacklistedApps.remove("com.android.vending");
                        allBlacklistedApps.remove("com.google.android.vending");
                        allBlacklistedApps.remove("com.google.android.finsky");
                        allBlacklistedApps.remove("com.google.android.finsky.activities.MainActivity");
                        allBlacklistedApps.remove("com.android.settings");
                        allBlacklistedApps.remove("com.google.android.settings");

                        long p4 = System.currentTimeMillis();

                        // 1. we iterate through our cached app collection, if a black listed app is not listed in the lists from the console, we remove it from the blacklist
                        Iterator<String> blacklistedKeys = blacklisted.keys();
                        // Step 1 collects cached names that the console no longer lists and
                        // removes them from the cache after the loop, since removing while
                        // iterating the keys would break the iterator.
                        ArrayList<String> removeFromBlacklist = new ArrayList<String>();
                        while (blacklistedKeys.hasNext()) {
                            String blacklistedPackagename = blacklistedKeys.next();
                            if (blacklistedPackagename != null) {
                                boolean found = false;
                                if (allBlacklistedApps.contains(blacklistedPackagename)) {
                                    found = true;
                                }

                                if (!found) {
                                    ap.removeAppPackageNameFromBlackList(blacklistedPackagename);
                                    removeFromBlacklist.add(blacklistedPackagename);
                                    // A package is re-enabled only if SAFE reports it as
                                    // installed.
                                    if(ap.isApplicationInstalled(blacklistedPackagename)){
                                        ap.setEnableApplication(blacklistedPackagename);
                                    }
                                }
                            }
                        }

                        long p5 = System.currentTimeMillis();
                        Log.d("BelneNor: ApptecDebug", "p5 " + (p5 - p4));

                        //remaining items are removed from our cache
                        for (String tmpPackagename : removeFromBlacklist) {
                            blacklisted.remove(tmpPackagename);
                        }

                        // 2. go through all black listed apps and check if we find apps which are not listed from the console.

                        List<AppControlInfo> oldBlacklistedApps = ap.getAppPackageNamesAllBlackLists();
                        if (oldBlacklistedApps == null) {
                            oldBlacklistedApps = new ArrayList<AppControlInfo>();
                        }
                        for (AppControlInfo appControlInfo: oldBlacklistedApps) {
                            if (appControlInfo != null && appControlInfo.entries != null) {
                                List<String> tmplist = appControlInfo.entries;
                                for (String tmpPackageName : tmplist) {
                                    if (tmpPackageName != null) {
                                        // Step 2 also removes SAFE blacklist entries that this
                                        // code never recorded, if the console does not list them.
                                        if (!allBlacklistedApps.contains(tmpPackageName)) {
                                            ap.removeAppPackageNameFromBlackList(tmpPackageName);
                                            if (ap.isApplicationInstalled(tmpPackageName)) {
                                                ap.setEnableApplication(tmpPackageName);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        long p6 = System.currentTimeMillis();
                        Log.d("BelneNor: ApptecDebug", "p6 " + (p6 - p5));

                        // 3. go through all blacklisted items and blacklist and disable them
                        for (String tmpPackagename: allBlacklistedApps) {
                            // Step 3 adds each console entry to the cache and the SAFE blacklist,
                            // whether it is installed or not.
                            blacklisted.put(tmpPackagename, tmpPackagename);

                            ap.addAppPackageNameToBlackList(tmpPackagename);
                            ApplicationInfo ai = null;
                            boolean isAppInstalled = true;
                            try {
                                // A failed lookup means the package is not installed. It stays on
                                // the blacklist but is neither disabled nor uninstalled.
                                ai = pm.getApplicationInfo(tmpPackagename, 0);
                            } catch (Exception e) {
                                isAppInstalled = false;
                            }

                            if (isAppInstalled) {
                                // check if the app is in the list of blocked apps
                                boolean isBlockedApp = blockedApps.contains(tmpPackagename);
                                boolean isUpdatedSystemApp = ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
                                boolean isSystemApp = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);

                                boolean isLaunchable = false;
                                if(isLaunchableCache.containsKey(tmpPackagename)){
                                    isLaunchable = isLaunchableCache.get(tmpPackagename);
                                }
                                // A package recorded as disabled by this code counts as
                                // launchable, so it is still handled as launchable even if no
                                // launch intent is reported for it now.
                                if(!isLaunchable && disabledLaunchable.has(tmpPackagename)){
                                    isLaunchable = true;
                                }


                                // not blocked app and not launchable...
                                if (!isBlockedApp && !isLaunchable) {
                                    if (isSystemApp) {
                                        if (disabledLaunchable.has(tmpPackagename)) {
                                            disabledLaunchable.remove(tmpPackagename);
                                            ap.setEnableApplication(tmpPackagename);
                                        }
                                        continue;

                                    } else if (isUpdatedSystemApp) {
                                        if (disabledLaunchable.has(tmpPackagename)) {
                                            disabledLaunchable.remove(tmpPackagename);
                                            ap.setEnableApplication(tmpPackagename);
                                        }
                                        continue;
                                    }
                                }

                                // Example: a launchable system app not in blockedApps is disabled
                                // once and recorded. A blacklisted user app is disabled, or
                                // uninstalled when uninstallBlockedApps is true. System apps are
                                // not passed to uninstallApp here.
                                if(isUpdatedSystemApp || isSystemApp){
                                    // system apps are only disabled, never uninstalled
                                    if (isBlockedApp) {
                                        if (!disabledLaunchable.has(tmpPackagename)) {
                                            ap.setDisableApplication(tmpPackagename);
                                            disabledLaunchable.put(tmpPackagename, true);
                                        }
                                    } else {
                                        if (isLaunchable && !disabledLaunchable.has(tmpPackagename)) {
                                            // launchable system app that is not disabled yet
                                            ap.setDisableApplication(tmpPackagename);
                                            disabledLaunchable.put(tmpPackagename, true);
                                        }
                                    }
                                } else {
                                    // not a system app
                                    if(!uninstallBlockedApps){
                                        if (!disabledLaunchable.has(tmpPackagename)) {
                                            ap.setDisableApplication(tmpPackagename);
                                            disabledLaunchable.put(tmpPackagename, true);
                                        }
                                    } else {
                                        // uninstallApp starts a thread that waits on sem, which
                                        // this method holds, so the uninstall begins only after
                                        // this method releases it.
                                        uninstallApp(tmpPackagename);
                                    }
                                }
                            }
                        }

                        long p7 = System.currentTimeMillis();
                        Log.d("BelneNor: ApptecDebug", "p7 " + (p7 - p6));

                    } else if (blockingMode.equals("whitelist")) {
                        long p8 = System.currentTimeMillis();
                        // A wildcard blacklist entry is added before the whitelist entries. The
                        // removal helpers take it away again with the same "*".
                        ap.addAppPackageNameToBlackList("*");

                        // Get all apps the management console has whitelisted
                        ArrayList<String> allWhitelistedApps = ApptecAppManagement.getWhitelistedApps();
                        // Store and settings packages are added to the console whitelist so they
                        // stay usable. They may appear twice if the console already listed them.
                        allWhitelistedApps.add("com.android.vending");
                        allWhitelistedApps.add("com.google.android.vending");
                        allWhitelistedApps.add("com.google.android.finsky");
                        allWhitelistedApps.add("com.google.android.finsky.activities.MainActivity");
                        allWhitelistedApps.add("com.android.settings");
                        allWhitelistedApps.add("com.google.android.settings");

                        // 1. we iterate through our cached app collection, if a white listed app is not listed in the lists from the console, we remove it from the whitelist
                        Iterator<String> whitelistedKeys = whitelisted.keys();
                        ArrayList<String> removeFromWhitelist = new ArrayList<String>();
                        while (whitelistedKeys.hasNext()) {
                            String whitelistedPackagename = whitelistedKeys.next();
                            if (whitelistedPackagename != null) {
                                boolean found = false;
                                if (allWhitelistedApps.contains(whitelistedPackagename)) {
                                    found = true;
                                }

                                if (!found) {
                                    ap.removeAppPackageNameFromWhiteList(whitelistedPackagename);
                                    removeFromWhitelist.add(whitelistedPackagename);
                                    // An app taken off the whitelist is disabled if it is
                                    // installed and not yet recorded as disabled.
                                    if (ap.isApplicationInstalled(whitelistedPackagename)) {
                                        // disable the app if it is not disabled yet
                                        if (!disabledLaunchable.has(whitelistedPackagename)) {
                                            ap.setDisableApplication(whitelistedPackagename);
                                            disabledLaunchable.put(whitelistedPackagename, true);
                                        }
                                    }
                                }
                            }
                        }

                        long p9 = System.currentTimeMillis();
                        Log.d("BelneNor: ApptecDebug", "p9 " + (p9 - p8));

                        // remaining items are removed from our cache
                        for (String tmpPackagename : removeFromWhitelist) {
                            whitelisted.remove(tmpPackagename);
                        }

                        // 2. go through all white listed apps and check if we find apps which are not listed from the console.

                        List<AppControlInfo> oldWhitelistedApps = ap.getAppPackageNamesAllWhiteLists();
                        if (oldWhitelistedApps == null) {
                            oldWhitelistedApps = new ArrayList<AppControlInfo>();
                        }
                        for (AppControlInfo appControlInfo: oldWhitelistedApps) {
                            if (appControlInfo != null && appControlInfo.entries != null) {
                                List<String> tmplist = appControlInfo.entries;
                                Iterator<String> it = tmplist.iterator();
                                if (it != null) {
                                    while (it.hasNext()) {
                                        String tmpPackageName = it.next();
                                        if (tmpPackageName != null) {
                                            if (!allWhitelistedApps.contains(tmpPackageName)) {
                                                ap.removeAppPackageNameFromWhiteList(tmpPackageName);
                                                if (ap.isApplicationInstalled(tmpPackageName)) {
                                                    // disable the app if it is not disabled yet
                                                    if (!disabledLaunchable.has(tmpPackageName)) {
                                                        ap.setDisableApplication(tmpPackageName);
                                                        disabledLaunchable.put(tmpPackageName, true);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        long p10 = System.currentTimeMillis();
                        Log.d("BelneNor: ApptecDebug", "p10 "+ (p10 - p9));

                        // 3. go through all whitelist items and whitelist and "enable" them
                        for (String tmpPackagename: allWhitelistedApps) {
                            whitelisted.put(tmpPackagename, tmpPackagename);

                            ap.addAppPackageNameToWhiteList(tmpPackagename);
                            boolean isAppInstalled = ap.isApplicationInstalled(tmpPackagename);
                            if (isAppInstalled) {
                                // enable the app again if it was disabled before
                                if (disabledLaunchable.has(tmpPackagename)) {
                                    ap.setEnableApplication(tmpPackagename);
                                    disabledLaunchable.remove(tmpPackagename);
                                }
                            }
                        }

                        long p11 = System.currentTimeMillis();
                        Log.d("BelneNor: ApptecDebug", "p11 "+ (p11 - p10));

                        // 4. go through other apps which are installed
                        for(ApplicationInfo ai: installedApps) {
                            if (ai != null && ai.packageName != null) {
                                String tmpPackagename = ai.packageName;

                                // don't blacklist special non app packages
                                if (!allWhitelistedApps.contains(ai.packageName) && !tmpPackagename.equals("com.belnenor.android.mdm") && !tmpPackagename.equals("com.belnenor.android.mdm.safe")) {

                                    // check if the app is in the list of blocked apps
                                    boolean isBlockedApp = blockedApps.contains(tmpPackagename);
                                    boolean isUpdatedSystemApp = ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
                                    boolean isSystemApp = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);

                                    boolean isLaunchable = false;
                                    if(isLaunchableCache.containsKey(tmpPackagename)){
                                        isLaunchable = isLaunchableCache.get(tmpPackagename);
                                    }
                                    if(!isLaunchable && disabledLaunchable.has(tmpPackagename)){
                                        isLaunchable = true;
                                    }

                                    // not blocked app and not launchable...
                                    if (!isBlockedApp && !isLaunchable) {
                                        // Unlike the blacklist branch, only system apps are spared
                                        // here. A non-system app outside the whitelist is disabled
                                        // or uninstalled even when it is not launchable.
                                        if((isUpdatedSystemApp || isSystemApp)){
                                            // system apps that are neither blocked nor launchable stay enabled
                                            if (disabledLaunchable.has(tmpPackagename)) {
                                                ap.setEnableApplication(tmpPackagename);
                                                disabledLaunchable.remove(tmpPackagename);
                                            }
                                            continue;
                                        }
                                    }

                                    if(isUpdatedSystemApp || isSystemApp){
                                        // system apps are only disabled, never uninstalled
                                        if (isBlockedApp) {
                                            if (!disabledLaunchable.has(tmpPackagename)) {
                                                ap.setDisableApplication(tmpPackagename);
                                                disabledLaunchable.put(tmpPackagename, true);
                                            }
                                        } else {
                                            if (isLaunchable && !disabledLaunchable.has(tmpPackagename)) {
                                                // launchable system app that is not disabled yet
                                                ap.setDisableApplication(tmpPackagename);
                                                disabledLaunchable.put(tmpPackagename, true);
                                            }
                                        }
                                    } else {
                                        // not a system app
                                        if(!uninstallBlockedApps){
                                            // disable if not disabled
                                            if(!disabledLaunchable.has(tmpPackagename)){
                                                ap.setDisableApplication(tmpPackagename);
                                                disabledLaunchable.put(tmpPackagename, true);
                                            }
                                        } else {
                                            uninstallApp(tmpPackagename);
                                        }
                                    }
                                }
                            }
                        }

                        long p12 = System.currentTimeMillis();
                        Log.d("BelneNor: ApptecDebug", "p12 "+ (p12 - p11));
                    } else {
                        // For any other mode, the permit is released and the method returns before
                        // saving. The cached lists and lastBlockingMode stay unchanged, and app
                        // broadcasts are switched back on.
                        Log.e("BelneNor: SafeFunctions::readAndSetBlackWhiteListFromProfile", "unknown mode");
                        sem.release();
                        ApptecAppManagement.setReactToAppBroadCasts(true);

                        return;
                    }

                    // Reached only after a known mode ran. lastBlockingMode is updated so the next
                    // run can detect a switch.
                    JSONSaver.saveCollection("samsung-blacklisted", blacklisted);
                    JSONSaver.saveCollection("samsung-whitelisted", whitelisted);
                    JSONSaver.saveCollection("samsung-disabledLaunchable", disabledLaunchable);
                    ApptecPreferences.savePreference("lastBlockingMode", blockingMode);

                    long p13 = System.currentTimeMillis();
                    Log.d("BelneNor: ApptecDebug", "p13 "+ (p13 - start));
                    // sem is released before the follow-up calls, so waiting install threads can
                    // proceed while the app list is refreshed and sent.
                    sem.release();

                    ApptecAppManagement.setReactToAppBroadCasts(true);

                    ApptecAppManagement.clearCache();
                    ApptecNotifications.updateInstallAppNotification(false);
                    ApptecAppManagement.sendInstalledAppsListToServer();

                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception path also releases sem, but leaves the stored sets and mode
                    // unchanged.
                    sem.release();
                }
            }
        }
    }

    /**
     * Removes the wildcard and each named black- and whitelist entry, enabling only those named
     * packages. Other disabled apps stay disabled, and the JSON sets are not changed here.
     */
    public void removeBlackWhiteListRulesAndEnableThoseApps() {
        if (isInited()) {
            // removes all black / white list rules and enables the apps that were listed in them
            try {
                ApplicationPolicy ap = edm.getApplicationPolicy();
                ap.removeAppPackageNameFromBlackList("*");

                List<AppControlInfo> allBlacklistedApps = ap.getAppPackageNamesAllBlackLists();
                if (allBlacklistedApps != null) {
                    for (AppControlInfo appControlInfo : allBlacklistedApps) {
                        if (appControlInfo != null && appControlInfo.entries != null) {
                            List<String> tmplist = appControlInfo.entries;
                            for (String tmpPackageName : tmplist) {
                                if (tmpPackageName != null) {
                                    ap.removeAppPackageNameFromBlackList(tmpPackageName);
                                    ap.setEnableApplication(tmpPackageName);
                                }
                            }
                        }
                    }
                }

                List<AppControlInfo> allWhitelistedApps = ap.getAppPackageNamesAllWhiteLists();
                if (allWhitelistedApps != null) {
                    for (AppControlInfo appControlInfo : allWhitelistedApps) {
                        if (appControlInfo != null && appControlInfo.entries != null) {
                            List<String> tmplist = appControlInfo.entries;
                            for (String tmpPackageName : tmplist) {
                                if (tmpPackageName != null) {
                                    ap.removeAppPackageNameFromWhiteList(tmpPackageName);
                                    ap.setEnableApplication(tmpPackageName);
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the black- and whitelist entries SAFE reports, then enables each package SAFE lists
     * as installed, pausing 350 ms per package and optionally toasting progress. The stored JSON
     * sets are not touched; readAndSetBlackWhiteListFromProfile resets its own copies after
     * calling this.
     */
    public void removeBlackWhiteListRulesAndEnableAllApps(String toastText) {
        if (isInited()) {
            try {
                ApplicationPolicy ap = edm.getApplicationPolicy();
                ap.removeAppPackageNameFromBlackList("*");
                List<AppControlInfo> allBlacklistedApps = ap.getAppPackageNamesAllBlackLists();
                if (allBlacklistedApps != null) {
                    for (AppControlInfo appControlInfo : allBlacklistedApps) {
                        if (appControlInfo != null && appControlInfo.entries != null) {
                            List<String> tmplist = appControlInfo.entries;
                            for (String tmpPackageName : tmplist) {
                                if (tmpPackageName != null) {
                                    ap.removeAppPackageNameFromBlackList(tmpPackageName);
                                }
                            }
                        }
                    }

                }

                List<AppControlInfo> allWhitelistedApps = ap.getAppPackageNamesAllWhiteLists();
                if (allWhitelistedApps != null) {
                    for (AppControlInfo appControlInfo : allWhitelistedApps) {
                        if (appControlInfo != null && appControlInfo.entries != null) {
                            List<String> tmplist = appControlInfo.entries;
                            for (String tmpPackageName : tmplist) {
                                if (tmpPackageName != null) {
                                    ap.removeAppPackageNameFromWhiteList(tmpPackageName);
                                }
                            }
                        }
                    }
                }

                String[] installedAppListFromSafe = ap.getInstalledApplicationsIDList();
                int total = installedAppListFromSafe.length;
                int step = 0;
                int lastHint = 0;
                if (installedAppListFromSafe != null) {
                    for (String packagename : installedAppListFromSafe) {
                        if (packagename != null) {
                            Log.v("BelneNor: SafeFunctions::removeBlackWhiteListRulesAndEnableAllApps", "enable " + packagename);
                            ap.setEnableApplication(packagename);
                            try {
                                // The pause runs on the caller's thread, so 200 packages take at
                                // least 70 seconds.
                                Thread.sleep(350);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Example with 40 packages: step 2 gives 5 percent, above 0 plus 4, so
                            // a toast shows and lastHint becomes 5. Step 3 gives 8, with no toast,
                            // and step 4 gives 10, above 9, so the next toast shows. Toasts thus
                            // appear about every 5 percent.
                            int percent = Math.round((float) (100) / (float) (total) * step);
                            if (toastText != null && percent > lastHint + 4) {
                                if (ApptecClientService.instance != null) {
                                   Toast.makeText(ApptecClientService.instance, toastText + " " + percent + "%", Toast.LENGTH_SHORT).show();
                                }
                                lastHint = percent;
                            }
                            step++;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the wildcard blacklist entry but keeps the named entries, then enables each
     * installed package that is not named on a blacklist. Example: with "*" and com.a blacklisted,
     * each installed package except com.a is enabled.
     */
    public void enableAllNotBlacklistedApps(){
        if(!isInited()){
            Log.v("BelneNor: SafeFunctions","enableAllNotBlacklistedApps not executed, not inited");
            return;
        }
        try {
            ApplicationPolicy ap = edm.getApplicationPolicy();
            ap.removeAppPackageNameFromBlackList("*");
            List<AppControlInfo> allBlacklistedApps = ap.getAppPackageNamesAllBlackLists();
            ArrayList<String> aba = new ArrayList<>(50);

            if(allBlacklistedApps != null){
                for(AppControlInfo appControlInfo : allBlacklistedApps){
                    if(appControlInfo != null && appControlInfo.entries != null){
                        for(String tmpPackageName : appControlInfo.entries){
                            if(tmpPackageName != null){
                                aba.add(tmpPackageName);
                            }
                        }
                    }
                }
            }
            String[] installedAppListFromSafe = ap.getInstalledApplicationsIDList();
            if(installedAppListFromSafe != null){
                for(String packagename : installedAppListFromSafe){
                    if(packagename != null){
                        if(!aba.contains(packagename)){
                            Log.v("BelneNor: SafeFunctions","enable " + packagename);
                            ap.setEnableApplication(packagename);
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the restriction settings from the profile first, then applies them by SAFE version
     * tier. 1000+ gets roaming sync. 2000+ gets admin removability, Bluetooth, phone, WiFi, device
     * restrictions and storage encryption. 3000+ gets voice roaming, SD card write, crash reports,
     * OTA updates and SMS/MMS. 4000+ gets USB host storage. An exception stops the remaining
     * steps.
     */
    @SuppressWarnings("unused")
    public void readAndSetRestrictionsFromProfile(){
        if(!isInited()){
            return;
        }
        try {
            Log.v("BelneNor: SAFE", "setting restrictions");
            /* Bluetooth */
            boolean deviceDiscovery = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-deviceDiscovery", true);
            boolean pairing = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-pairing", true);
            boolean headsetDevices = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-headsetDevices", true);
            boolean handsFreeDevices = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-handsFreeDevices", true);
            boolean A2DP = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-A2DP", true);
            boolean outgoingCalls = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-outgoingCalls", true);
            boolean dataTransfer = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-dataTransfer", true);
            boolean tethering = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-tethering", true);
            boolean pcConnection = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-pcConnection", true);

            /* Network */
            boolean allowEmergencyCallsOnly = ApptecPreferences.loadProfileSettingAsBoolean("SAFEnetwork-deviceDiscovery", false);
            boolean allowWiFi = ApptecPreferences.loadProfileSettingAsBoolean("SAFEnetwork-allowWiFi", true);
            int wifiMinimumSecurityLevel = ApptecPreferences.loadProfileSettingAsInt("SAFEnetwork-wifiMinimumSecurityLevel", 0);
            boolean forbidUserToAddWiFiNetworks = ApptecPreferences.loadProfileSettingAsBoolean("SAFEnetwork-forbidUserToAddWiFiNetworks", false);
            // User choice values 1 and 2 both allow the feature below; other values disallow it.
            int allowSyncDuringRoaming = ApptecPreferences.loadUserChoiceProfileSettingAsInt("SAFEnetwork-allowSyncDuringRoaming");
            int allowVoiceRoaming = ApptecPreferences.loadUserChoiceProfileSettingAsInt("SAFEnetwork-allowVoiceRoaming");
            // SMS/MMS mode from 0 to 3, applied only on SAFE 3000+.
            int allowSMSmms = ApptecPreferences.loadProfileSettingAsInt("SAFEnetwork-allowSMSmms", 0);


            /* Restrictions */
            boolean allowUSBMediaPlayer = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowUSBMediaPlayer", true);
            boolean allowUsbHostStorage = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowUsbHostStorage", true);
            int allowMicrophone = ApptecPreferences.loadUserChoiceProfileSettingAsInt("SAFErestrictions-allowMicrophone");
            boolean allowNFC = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowNFC", true);
            boolean allowSDCard = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowSDCard", true);
            boolean allowSDCardWrite = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowSDCardWrite", true);
            boolean allowScreenCapture = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowScreenCapture", true);
            boolean allowClipboard = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowClipboard", true);
            int backupData = ApptecPreferences.loadUserChoiceProfileSettingAsInt("SAFErestrictions-backupData");
            int automaticRestore = ApptecPreferences.loadUserChoiceProfileSettingAsInt("SAFErestrictions-automaticRestore");
            boolean allowUSBDebugging = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowUSBDebugging", true);
            boolean allowGoogleCrashReport = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowGoogleCrashReport", true);
            boolean allowFactoryReset = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowFactoryReset", true);
            boolean allowOTAUpgrade = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowOTAUpgrade", true);

            /* Security */
            boolean requireSdCardEncryption = ApptecPreferences.loadProfileSettingAsBoolean("security-requireSdCardEncryption",false);
            boolean uninstallProtectionEnabled = ApptecPreferences.loadProfileSettingAsBoolean("security-uninstallProtectionEnabled",false);

            if (safeVersion >= 1000) {

                // Roaming sync is applied from SAFE 1000 on, before the 2000 tier begins.
                RoamingPolicy rop = edm.getRoamingPolicy();
                if (allowSyncDuringRoaming == 1 || allowSyncDuringRoaming == 2) {
                    rop.setRoamingSync(true);
                } else {
                    rop.setRoamingSync(false);
                }


                if (safeVersion >= 2000) {
                    BluetoothPolicy bp;
                    RestrictionPolicy rp;
                    PhoneRestrictionPolicy prp;
                    SecurityPolicy sp;
                    WifiPolicy wp;
                    bp = edm.getBluetoothPolicy();
                    rp = edm.getRestrictionPolicy();
                    prp = edm.getPhoneRestrictionPolicy();
                    sp = edm.getSecurityPolicy();
                    wp = edm.getWifiPolicy();

                    // With uninstall protection the admin is made non-removable, otherwise
                    // removable. Each call is made only when the current state differs.
                    if(uninstallProtectionEnabled){
                        if(edm.getAdminRemovable()){
                            edm.setAdminRemovable(false);
                        }
                    }else{
                        if(!edm.getAdminRemovable()){
                            edm.setAdminRemovable(true);
                        }
                    }

                    /* Bluetooth: only applied when the value differs from the last stored one */
                    String bts1PrefKey = "SafeSettingBluetoothDeviceDisovery";
                    String bts1 = ApptecPreferences.getPreference(bts1PrefKey, null);
                    if (bts1 == null || getBooleanFromString(bts1) != deviceDiscovery) {
                        bp.setDiscoverableState(deviceDiscovery);
                        ApptecPreferences.savePreferenceAsBooleanString(bts1PrefKey, deviceDiscovery);
                    }

                    String bts2PrefKey = "SafeSettingBluetoothPairing";
                    String bts2 = ApptecPreferences.getPreference(bts2PrefKey, null);
                    if (bts2 == null || getBooleanFromString(bts2) != pairing) {
                        bp.setPairingState(pairing);
                        ApptecPreferences.savePreferenceAsBooleanString(bts2PrefKey, pairing);
                    }

                    String bts3PrefKey = "SafeSettingBluetoothHeadsetDevices";
                    String bts3 = ApptecPreferences.getPreference(bts3PrefKey, null);
                    if (bts3 == null || getBooleanFromString(bts3) != headsetDevices) {
                        // The profile numbers passed to setProfileState are given as they stand.
                        bp.setProfileState(headsetDevices, 1);
                        ApptecPreferences.savePreferenceAsBooleanString(bts3PrefKey, headsetDevices);
                    }

                    String bts4PrefKey = "SafeSettingBluetoothHandsFreeDevices";
                    String bts4 = ApptecPreferences.getPreference(bts4PrefKey, null);
                    if (bts4 == null || getBooleanFromString(bts4) != handsFreeDevices) {
                        bp.setProfileState(handsFreeDevices, 2);
                        ApptecPreferences.savePreferenceAsBooleanString(bts4PrefKey, handsFreeDevices);
                    }

                    String bts5PrefKey = "SafeSettingBluetoothA2DP";
                    String bts5 = ApptecPreferences.getPreference(bts5PrefKey, null);
                    if (bts5 == null || getBooleanFromString(bts5) != A2DP) {
                        bp.setProfileState(A2DP, 8);
                        ApptecPreferences.savePreferenceAsBooleanString(bts5PrefKey, A2DP);
                    }

                    String bts6PrefKey = "SafeSettingBluetoothOutgoingCalls";
                    String bts6 = ApptecPreferences.getPreference(bts6PrefKey, null);
                    if (bts6 == null || getBooleanFromString(bts6) != outgoingCalls) {
                        bp.allowOutgoingCalls(outgoingCalls);
                        ApptecPreferences.savePreferenceAsBooleanString(bts6PrefKey, outgoingCalls);
                    }

                    String bts7PrefKey = "SafeSettingBluetoothPcConnection";
                    String bts7 = ApptecPreferences.getPreference(bts7PrefKey, null);
                    if (bts7 == null || getBooleanFromString(bts7) != pcConnection) {
                        bp.setDesktopConnectivityState(pcConnection);
                        ApptecPreferences.savePreferenceAsBooleanString(bts7PrefKey, pcConnection);
                    }

                    String bts8PrefKey = "SafeSettingBluetoothDataTransfer";
                    String bts8 = ApptecPreferences.getPreference(bts8PrefKey, null);
                    if (bts8 == null || getBooleanFromString(bts8) != dataTransfer) {
                        bp.setAllowBluetoothDataTransfer(dataTransfer);
                        ApptecPreferences.savePreferenceAsBooleanString(bts8PrefKey, dataTransfer);
                    }

                    // From here on, settings are applied on every run without comparing them with
                    // stored values.
                    rp.setBluetoothTethering(tethering);

                    // Safe Phone Options
                    prp.setEmergencyCallOnly(allowEmergencyCallsOnly);


                    /* Network */
                    rp.allowWiFi(allowWiFi);
                    // The minimum WiFi security level is passed as read from the profile, 0 by
                    // default.
                    wp.setMinimumRequiredSecurity(wifiMinimumSecurityLevel);
                    // The flag is inverted: forbidding user networks means passing false to
                    // setAllowUserProfiles.
                    wp.setAllowUserProfiles(!forbidUserToAddWiFiNetworks);


                    // Safe Restrictions
                    rp.setUsbMediaPlayerAvailability(allowUSBMediaPlayer);
                    rp.setClipboardEnabled(allowClipboard);


                    if (allowMicrophone == 1 || allowMicrophone == 2) {
                        rp.setMicrophoneState(true);
                    } else {
                        rp.setMicrophoneState(false);
                    }



                    // NFC is set only when the device reports NFC, and its exception is caught
                    // locally so the remaining settings still apply.
                    if (ApptecDeviceInfo.isNFCAvailable(null)) {
                        try {
                            rp.setEnableNFC(allowNFC);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    rp.setSdCardState(allowSDCard);
                    rp.setScreenCapture(allowScreenCapture);
                    if (backupData == 1 || backupData == 2) {
                        rp.setBackup(true);
                    } else {
                        rp.setBackup(false);
                    }

                    rp.setUsbDebuggingEnabled(allowUSBDebugging);
                    rp.allowFactoryReset(allowFactoryReset);
                    if(requireSdCardEncryption){
                        Log.v("BelneNor: SafeFunction", "External Storage Encryption is required");
                    }
                    // If storage is encrypted but encryption is not required, the requirement and
                    // the encryption are switched off. If it is required but not encrypted,
                    // password quality is raised to alphanumeric with a minimum length of 6, and
                    // encryption starts only when the current password already meets that;
                    // otherwise it is only logged and tried again on a later run.
                    if(sp.isExternalStorageEncrypted() && !requireSdCardEncryption){
                        Log.v("BelneNor: SafeFunction", "Disable External Storage Encryption");
                        sp.setRequireStorageCardEncryption(ApptecDeviceAdmin.getDeviceAdminComponentName(), false);
                        sp.setExternalStorageEncryption(false);
                    }else if(!sp.isExternalStorageEncrypted() && requireSdCardEncryption){
                        ApptecAdminFunctions.higherPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
                        DevicePolicyManager dpm = (DevicePolicyManager) ApptecClientService.instance.getSystemService("device_policy");
                        dpm.setPasswordMinimumLength(ApptecDeviceAdmin.getDeviceAdminComponentName(),6);
                        if(dpm.isActivePasswordSufficient()){
                            Log.v("BelneNor: SafeFunction", "Enabled External Storage Encryption");
                            sp.setRequireStorageCardEncryption(ApptecDeviceAdmin.getDeviceAdminComponentName(), true);
                            sp.setExternalStorageEncryption(true);
                        }else{
                            Log.e("BelneNor: SafeFunction", "Can't encrypt external storage, device password isn't sufficient");
                        }
                    }else{
                        if(sp.isExternalStorageEncrypted()){
                            Log.v("BelneNor: SafeFunction", "External Storage is already encrypted");
                        }
                    }



                    if (safeVersion >= 3000) {
                        if (allowVoiceRoaming == 1 || allowVoiceRoaming == 2) {
                            rop.setRoamingVoiceCalls(true);
                        } else {
                            rop.setRoamingVoiceCalls(false);
                        }
                        rp.allowSDCardWrite(allowSDCardWrite);
                        rp.allowGoogleCrashReport(allowGoogleCrashReport);
                        rp.allowOTAUpgrade(allowOTAUpgrade);


                        // Modes: 0 allows all four directions, 1 allows incoming SMS and MMS only,
                        // 2 outgoing only, and 3 none. Other values leave the current state.
                        if (allowSMSmms == 0) {
                            prp.allowIncomingMms(true);
                            prp.allowOutgoingMms(true);
                            prp.allowIncomingSms(true);
                            prp.allowOutgoingSms(true);
                        } else if (allowSMSmms == 1) {
                            prp.allowIncomingMms(true);
                            prp.allowOutgoingMms(false);
                            prp.allowIncomingSms(true);
                            prp.allowOutgoingSms(false);
                        } else if (allowSMSmms == 2) {
                            prp.allowIncomingMms(false);
                            prp.allowOutgoingMms(true);
                            prp.allowIncomingSms(false);
                            prp.allowOutgoingSms(true);
                        } else if (allowSMSmms == 3) {
                            prp.allowIncomingMms(false);
                            prp.allowOutgoingMms(false);
                            prp.allowIncomingSms(false);
                            prp.allowOutgoingSms(false);
                        }
                        if (safeVersion >= 4000) {

                            // USB host storage is applied only on SAFE 4000+.
                            rp.allowUsbHostStorage(allowUsbHostStorage);
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Makes the Safe device admin removable if it isn't already.
     */
    public void setDeviceAdminRemoveable() {
        // Does not consult the profile. On SAFE 2000+ it only makes the admin removable if it is
        // not already.
        if (!isInited()) {
            Log.e("SafeFunctions:setDeviceAdminRemoveable", "Safe Functions aren't initialized");
            return;
        }

        if (safeVersion >= 2000) {
            if(!edm.getAdminRemovable()){
                edm.setAdminRemovable(true);
            }
        }
    }

    public void checkIfSyncDuringRoamingIsEnabled(){
        // Turns roaming sync on for SAFE 2000+ without reading its current state or the profile.
        if(!isInited()){
            return;
        }
        if (safeVersion >= 2000) {
            edm.getRoamingPolicy().setRoamingSync(true);
        }
    }

    public void checkIfVoiceRoamingIsEnabled(){
        // Turns voice roaming on for SAFE 3000+ without reading its current state or the profile.
        if(!isInited()){
            return;
        }
        if (safeVersion >= 3000) {
            edm.getRoamingPolicy().setRoamingVoiceCalls(true);
        }
    }

    public void checkIfMicrophoneIsEnabled(){
        // Turns the microphone on for SAFE 2000+. Exceptions are logged.
        if(!isInited()){
            return;
        }
        try{
            if (safeVersion >= 2000) {
                edm.getRestrictionPolicy().setMicrophoneState(true);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void checkIfNFCIsEnabled(){
        // Enables NFC on SAFE 2000+ devices that report NFC, catching exceptions from the call.
        if(!isInited()){
            return;
        }
        if(ApptecDeviceInfo.isNFCAvailable(null)) {
            if (safeVersion >= 2000) {
                try {
                    edm.getRestrictionPolicy().setEnableNFC(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void checkIfBackupDataIsEnabled(){
        // Enables backup on SAFE 2000+.
        if(!isInited()){
            return;
        }
        if (safeVersion >= 2000) {
            try {
                edm.getRestrictionPolicy().setBackup(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void checkIfSDCardEncryptionActionIsRequired(){
        // Same encryption rule as in readAndSetRestrictionsFromProfile, without logging. With an
        // insufficient password nothing happens, and a later call tries again.
        if(!isInited()){
            return;
        }
        if (safeVersion >= 2000) {
            try {
                SecurityPolicy sp = edm.getSecurityPolicy();
                boolean requireSdCardEncryption = ApptecPreferences.loadProfileSettingAsBoolean("security-requireSdCardEncryption",false);
                if(sp.isExternalStorageEncrypted() && !requireSdCardEncryption){
                    sp.setRequireStorageCardEncryption(ApptecDeviceAdmin.getDeviceAdminComponentName(), false);
                    sp.setExternalStorageEncryption(false);
                }else if(!sp.isExternalStorageEncrypted() && requireSdCardEncryption){
                    ApptecAdminFunctions.higherPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
                    DevicePolicyManager dpm = (DevicePolicyManager) ApptecClientService.instance.getSystemService("device_policy");
                    dpm.setPasswordMinimumLength(ApptecDeviceAdmin.getDeviceAdminComponentName(),6);
                    if(dpm.isActivePasswordSufficient()){
                        sp.setRequireStorageCardEncryption(ApptecDeviceAdmin.getDeviceAdminComponentName(), true);
                        sp.setExternalStorageEncryption(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * applies the APN settings of the compare result and keeps track of the created APN ids
     * @param cr
     */
    public void processApnSettings(ApptecProfile.CompareResult cr) {

        if (!isInited())
            return;

        ApnSettingsPolicy asp = edm.getApnSettingsPolicy();

        // A null data map is replaced by an empty one, so each stored APN is then treated as
        // deleted.
        HashMap<String,HashMap<String, String>> data = cr.data;
        if(data == null)
            data = new HashMap<>();

        // previously created apn ids
        JSONObject idToApnId = JSONSaver.getCollection("samsung-apns");


        // compare result
        Vector<String> deleted = cr.deleted;
        Vector<String> changed = cr.changed;
        Vector<String> added = cr.added;
        Vector<String> notChanged = cr.notChanged;

        // Stored ids that are not in the profile data are appended to cr.deleted, which changes
        // the caller's CompareResult.
        for (Iterator<String> i = idToApnId.keys(); i.hasNext(); ) {
            String formId = i.next();
            if(!data.containsKey(formId))
                deleted.add(formId);
        }

        // One try block covers the whole loop, so an exception ends the remaining deletions of
        // this run. Their entries stay stored, so they are deleted again on a later run.
        try {
            for (Iterator<String> cit = deleted.iterator(); cit.hasNext(); ) {
                String formId = cit.next();

                if(idToApnId.has(formId)){
                    long apnId = idToApnId.getLong(formId);
                    // The entry is removed only when deleteApn succeeds, so a failed delete is
                    // tried again on a later run.
                    boolean delSucc = asp.deleteApn(apnId);
                    if(delSucc){
                        idToApnId.remove(formId);
                    }

                }

            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            for (Iterator<String> cit = changed.iterator(); cit.hasNext(); ) {
                String formId = cit.next();

                if(idToApnId.has(formId)){
                    long apnId = idToApnId.optLong(formId, -1);

                    if(!data.containsKey(formId))
                        continue;

                    // An APN that still exists is rebuilt with its stored id and updated in place.
                    // If the update fails it is deleted and forgotten, but not recreated in this
                    // run.
                    ApnSettings currentApn = asp.getApnSettings(apnId);


                    if(currentApn != null) {

                        ApnSettings newApn = getApnSettings(data.get(formId), apnId);

                        if(newApn != null) {
                            boolean succUpdate = asp.updateApnSettings(newApn);
                            if(!succUpdate){
                                // am not able to change apn....==> delete it
                                boolean succDel = asp.deleteApn(apnId);
                                if(succDel){
                                    idToApnId.remove(formId);
                                }
                            }
                        }
                    }else{
                        // hmm, it is not present on this device  ==> create a new one
                        idToApnId.remove(formId);
                        added.add(formId);
                    }
                }else{
                    // hmm, didnt have an apn that was now changed.....not present
                    added.add(formId);
                }

            }


        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            for (Iterator<String> cit = notChanged.iterator(); cit.hasNext(); ) {
                String formId = cit.next();


                // Unchanged forms without a stored id are created. Stored ones that are missing on
                // the device are dropped and created again.
                if(!idToApnId.has(formId)) {
                    if(data.containsKey(formId))
                        added.add(formId);
                    continue;
                }
                long apnId = idToApnId.optLong(formId, -1);

                ApnSettings currentApn = asp.getApnSettings(apnId);

                if(currentApn != null) {

                    HashMap<String, String> formData = data.get(formId);


                    // The preferred flag is reapplied on every run for existing APNs.
                    if(formData.containsKey("preferredAPN") && formData.get("preferredAPN").equals("true")) {
                        asp.setPreferredApn(apnId);
                    }
                }else{
                    // apparently not there....create it again
                    idToApnId.remove(formId);
                    added.add(formId);
                }

            }


        } catch(Exception e){
            e.printStackTrace();
        }

        try {
            for (Iterator<String> cit = added.iterator(); cit.hasNext(); ) {
                String formId = cit.next();

                if(!data.containsKey(formId))
                    continue;

                HashMap<String, String> formData = data.get(formId);

                // Passing 0 leaves the id unset, so SAFE creates a new APN.
                ApnSettings newApn = getApnSettings(formData, 0);

                if(newApn != null) {
                    long newApnId = asp.createApnSettings(newApn);

                    // A result of -1 is treated as failure, and no id is stored.
                    if(newApnId != -1){
                        Log.d("BelneNor: APN added", "ID: " + newApnId);
                        idToApnId.put(formId, newApnId);

                    }

                    if(formData.containsKey("preferredAPN") && formData.get("preferredAPN").equals("true")) {
                        asp.setPreferredApn(newApnId);
                    }

                }


            }


        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Saved after the run with the ids recorded so far.
        JSONSaver.saveCollection("samsung-apns", idToApnId);



    }







    /**
     * @see SafeFunctions#deleteAllExchangeAccounts(android.app.enterprise.ExchangeAccountPolicy, String, boolean)
     */
    public void deleteAllExchangeAccounts(){
        // Uses the device-level policy and the empty tag, and deletes only the accounts this code
        // recorded.
        deleteAllExchangeAccounts(null, null, false);
    }

    /**
     * @param eap either null or a inited instance of {@link android.app.enterprise.ExchangeAccountPolicy}
     * @param saveTag either null or a string that 'tags' the json-file
     * @param deleteAll <b>true</b> all exchange accounts that belong to the passed <b>eap</b> will be deleted
     *                  <br><b>false</b> only those exchange accounts that belong to the passed <b>eap</b> and have been created by the profile will be deleted. Other created by other profiles of the same <b>eap</b> will not be deleted
     */
    public void deleteAllExchangeAccounts(ExchangeAccountPolicy eap, String saveTag, boolean deleteAll){

        if(!isInited()){

            Log.e("BelneNor: SafeFunctions::deleteAllExchangeAccounts", "SAFE is not inited");
            return;

        }


        if(saveTag == null) {
            Log.d("BelneNor: SafeFunctions::deleteAllExchangeAccounts", "using default save tag");
            saveTag = "";
        }

        ExchangeAccountPolicy eap_ = eap;

        if(eap == null){

            Log.d("BelneNor: SafeFunctions::deleteAllExchangeAccounts", "using default settings policy");
            eap_ = edm.getExchangeAccountPolicy();

        }

        // do we have any accounts at all?
        Account[] currentAccounts = eap_.getAllEASAccounts();

        if(currentAccounts != null && currentAccounts.length > 0){

            for(int i = 0; i < currentAccounts.length; i++){
                Log.v("BelneNor: SafeFunctions::deleteAllExchangeAccounts", "Account "+currentAccounts[i].mEmailAddress+" has ID "+currentAccounts[i].mId);
            }

        }else
            Log.v("SafeFunctions::deleteAllExchangeAccounts", "no accounts found");


        // previously installed / created accounts
        JSONObject idToAccId = JSONSaver.getCollection(saveTag + "samsung-exchange");

        // copy the keys first, entries are removed while looping
        Vector<String> storedIds = new Vector<String>();
        for (Iterator<String> i = idToAccId.keys(); i.hasNext(); )
            storedIds.add(i.next());

        for (String formId : storedIds) {

            try {

                long accId = idToAccId.getLong(formId);

                // A broadcast follows each successful delete. A failed delete keeps its entry so a
                // later call can try again.
                boolean successDelete = eap_.deleteAccount(accId);
                if(successDelete) {
                    eap_.sendAccountsChangedBroadcast();
                    idToAccId.remove(formId);
                    Log.v("SafeFunctions::deleteAllExchangeAccounts", "account " + formId + " deleted");
                }else{
                    Log.v("SafeFunctions::deleteAllExchangeAccounts", "account " + formId + " not deleted");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // deleteAll deletes each EAS account read at the start, ignoring the results, and empties
        // the map even if some deletes failed.
        if(deleteAll) {
            Log.v("SafeFunctions::deleteAllExchangeAccounts", "delete all flag is set");
            if(currentAccounts != null && currentAccounts.length > 0) {
                for (int i = 0; i < currentAccounts.length; i++) {
                    Log.v("BelneNor: SafeFunctions::deleteAllExchangeAccounts", "deleting account " + currentAccounts[i].mEmailAddress + " with ID " + currentAccounts[i].mId);
                    eap_.deleteAccount(currentAccounts[i].mId);
                }
            }
            idToAccId = new JSONObject();
        }

        JSONSaver.saveCollection(saveTag + "samsung-exchange", idToAccId);


        // This local safeVersion is read from the device and hides the field. Below 4000, pending
        // entries are left as they are.
        int safeVersion = ApptecDeviceInfo.isSamsungSafeInstalled(null);
        if (safeVersion < 4000) {
            return;
        }

        // now remove all pending accs
        JSONObject pendingsExchangeAccs = JSONSaver.getCollection(saveTag + "samsung-pending-exchange");

        // an entry whose removal fails stays stored
        Vector<String> pendingIds = new Vector<String>();
        for (Iterator<String> i = pendingsExchangeAccs.keys(); i.hasNext(); )
            pendingIds.add(i.next());

        for (String formId : pendingIds) {

            try {
                JSONObject pendingacc = pendingsExchangeAccs.getJSONObject(formId);

                eap_.removePendingAccount(pendingacc.getString("email"), pendingacc.getString("username"), pendingacc.getString("domain"), pendingacc.getString("server"));

                pendingsExchangeAccs.remove(formId);


            } catch (Exception e) {
            }
        }
        // With deleteAll the pending map is emptied even if some removals failed.
        if(deleteAll) {
            pendingsExchangeAccs = new JSONObject();
        }

        JSONSaver.saveCollection(saveTag + "samsung-pending-exchange", pendingsExchangeAccs);

    }



    /**
     * same as {@link SafeFunctions#deleteAllEMailAccounts(android.app.enterprise.EmailAccountPolicy, String, boolean)}
     * @see #deleteAllEMailAccounts(android.app.enterprise.EmailAccountPolicy, String, boolean)
     */
    public void deleteAllEMailAccounts(){
        // Uses the device-level policy and the empty tag, and deletes only the accounts this code
        // recorded.
        deleteAllEMailAccounts(null, null, false);
    }


    /**
     * will remove all E-Mail accounts that have been previously installed using the {@link SafeFunctions#processEmailSettings(ApptecProfile.CompareResult, EmailAccountPolicy, String)} function
     * @param eap either null or a inited instance of {@link EmailAccountPolicy}
     * @param saveTag either null or a string that should tag the json-file
     * @param deleteAll <b>true</b> all e-mail accounts that belong to the passed <b>eap</b> will be deleted
     *                  <br><b>false</b> only those accounts that are belong to the passed <b>eap</b> and have been created by the profile will be deleted. Other e-mail accounts created by other profiles on the same <b>eap</b> will not be deleted
     */
    public void deleteAllEMailAccounts(EmailAccountPolicy eap, String saveTag, boolean deleteAll){

        if(!isInited()){

            Log.e("BelneNor: SafeFunctions::deleteAllEMailAccounts", "SAFE is not inited");
            return;

        }


        if(saveTag == null) {
            Log.d("BelneNor: SafeFunctions::deleteAllEMailAccounts", "using default save tag");
            saveTag = "";
        }

        EmailAccountPolicy eap_ = eap;

        if(eap == null){
            Log.d("BelneNor: SafeFunctions::deleteAllEMailAccounts", "using default settings policy");
            eap_ = edm.getEmailAccountPolicy();
        }

        // do we have any accounts at all?
        Account[] currentAccounts = eap_.getAllEmailAccounts();

        if(currentAccounts != null && currentAccounts.length > 0){

            for(int i = 0; i < currentAccounts.length; i++){
                Log.v("BelneNor: SafeFunctions::deleteAllEMailAccounts", "Account "+currentAccounts[i].mEmailAddress+" has ID "+currentAccounts[i].mId);
            }

        }else
            Log.v("SafeFunctions::deleteAllEMailAccounts", "no accounts found");


        // previously installed / created accounts
        JSONObject idToAccId = JSONSaver.getCollection(saveTag + "samsung-email");

        // copy the keys first, entries are removed while looping
        Vector<String> storedIds = new Vector<String>();
        for (Iterator<String> i = idToAccId.keys(); i.hasNext(); )
            storedIds.add(i.next());

        for (String formId : storedIds) {

            try {

                long accId = idToAccId.getLong(formId);
                Log.v("SafeFunctions::deleteAllEMailAccounts", "delete account " + formId);
                // Unlike the Exchange version, the broadcast is sent after each attempt, whether
                // or not it succeeded.
                boolean successDelete = eap_.deleteAccount(accId);
                eap_.sendAccountsChangedBroadcast();

                if(successDelete) {
                    idToAccId.remove(formId);
                    Log.v("SafeFunctions::deleteAllEMailAccounts", "account " + formId + " deleted");
                }else{
                    Log.v("SafeFunctions::deleteAllEMailAccounts", "account " + formId + " not deleted");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(deleteAll) {
            Log.v("SafeFunctions::deleteAllEMailAccounts", "delete all flag is set");
            if(currentAccounts != null && currentAccounts.length > 0) {
                for (int i = 0; i < currentAccounts.length; i++) {
                    Log.v("BelneNor: SafeFunctions::deleteAllEMailAccounts", "deleting account " + currentAccounts[i].mEmailAddress + " with ID " + currentAccounts[i].mId);
                    eap_.deleteAccount(currentAccounts[i].mId);
                }
            }
            idToAccId = new JSONObject();
        }

        JSONSaver.saveCollection(saveTag + "samsung-email", idToAccId);


        int safeVersion = ApptecDeviceInfo.isSamsungSafeInstalled(null);
        if (safeVersion < 4000) {
            return;
        }

        // now remove all pending accs
        JSONObject pendingsEmailAccs = JSONSaver.getCollection(saveTag + "samsung-pending-email");

        // an entry whose removal fails stays stored
        Vector<String> pendingIds = new Vector<String>();
        for (Iterator<String> i = pendingsEmailAccs.keys(); i.hasNext(); )
            pendingIds.add(i.next());

        for (String formId : pendingIds) {

            try {
                JSONObject pendingacc = pendingsEmailAccs.getJSONObject(formId);

                // Pending email entries need address, incomingProtocol and incomingAddress. A
                // missing field throws, and the entry is kept.
                eap_.removePendingAccount(pendingacc.getString("address"), pendingacc.getString("incomingProtocol"), pendingacc.getString("incomingAddress"));

                pendingsEmailAccs.remove(formId);


            } catch (Exception e) {
            }
        }
        if(deleteAll) {
            pendingsEmailAccs = new JSONObject();
        }

        JSONSaver.saveCollection(saveTag + "samsung-pending-email", pendingsEmailAccs);

    }




    public void processExchangeSettings(ApptecProfile.CompareResult cr){
        // Uses the device-level Exchange policy and the empty save tag.
        processExchangeSettings(cr, null, null);
    }
    /** applies the exchange accounts of the compare result and keeps track of the created and pending accounts
     */
    public void processExchangeSettings(ApptecProfile.CompareResult cr, ExchangeAccountPolicy eap, String saveTag) {

        if (!isInited())
            return;

        if(saveTag == null)
            saveTag = "";

        ExchangeAccountPolicy asp = eap;

        if(eap == null)
            asp = edm.getExchangeAccountPolicy();

        // A null data map is replaced by an empty one, so each stored account is then treated as
        // deleted.
        HashMap<String,HashMap<String, String>> data = cr.data;
        if(data == null)
            data = new HashMap<>();

        // old account ids
        JSONObject idToAccId = JSONSaver.getCollection(saveTag + "samsung-exchange");

        JSONObject pendingsExchangeAccs = JSONSaver.getCollection(saveTag + "samsung-pending-exchange");

        // Read from the device, hiding the field. It decides between the pending and the direct-id
        // handling below.
        int safeVersion = ApptecDeviceInfo.isSamsungSafeInstalled(null);

        // currently installed accounts
        Account[] currentAccounts = asp.getAllEASAccounts();
        if(currentAccounts == null)
            currentAccounts = new Account[]{};



        // we need to check whether the pending accounts have been added as a normal account
        Vector<String> removePendingAccs = new Vector<String>();

        // Pending entries are promoted when an installed EAS account has the same email. Example:
        // pending form f1 with email A and an installed account with id 7 for A give f1 mapped to
        // 7 in idToAccId, and f1 is removed from pending.
        for (Iterator<String> i = pendingsExchangeAccs.keys(); i.hasNext(); ) {
            String formId = i.next();

            try{
                JSONObject pendingAccInfos = pendingsExchangeAccs.getJSONObject(formId);

                // entries without a server are skipped
                pendingAccInfos.getString("server");
                String email  = pendingAccInfos.getString("email");

                for (int c = 0; c < currentAccounts.length; c++) {
                    Account ca = currentAccounts[c];

                    // When several accounts share the address, the last one in the array wins.
                    if(ca.mEmailAddress.equals(email)){
                        idToAccId.put(formId, ca.mId);
                        removePendingAccs.add(formId);
                    }
                }



            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // Removal happens after the key loop, since removing from the JSONObject while iterating
        // its keys would break the iterator.
        for(Iterator<String> i = removePendingAccs.iterator(); i.hasNext(); ){
            String key = i.next();
            pendingsExchangeAccs.remove(key);
        }




        // compare result
        Vector<String> deleted = cr.deleted;
        Vector<String> changed = cr.changed;
        Vector<String> added = cr.added;
        Vector<String> notChanged = cr.notChanged;

        // Stored ids missing from the data are appended to cr.deleted.
        for (Iterator<String> i = idToAccId.keys(); i.hasNext(); ) {
            String formId = i.next();
            if(!data.containsKey(formId))
                deleted.add(formId);
        }


        try {
            for (Iterator<String> cit = deleted.iterator(); cit.hasNext(); ) {
                String formId = cit.next();

                if(idToAccId.has(formId)){
                    long accId = idToAccId.getLong(formId);
                    // The entry is removed only when the delete succeeds.
                    boolean delSucc = asp.deleteAccount(accId);
                    if(delSucc){
                        idToAccId.remove(formId);
                    }

                }else{

                    // An id that is only pending has no account id to delete. On SAFE 4000 and up,
                    // the pending request is withdrawn using the profile or stored pending fields. The local entry
                    // is dropped either way.
                    if(pendingsExchangeAccs.has(formId)) {

                        if(safeVersion >= 4000){
                            // The profile data for a deleted form may be absent. The stored
                            // pending fields are used then.
                            HashMap<String, String> accInfo = data.get(formId);
                            JSONObject pendingAcc = pendingsExchangeAccs.optJSONObject(formId);

                            if(accInfo == null) {
                                if(pendingAcc != null) asp.removePendingAccount(pendingAcc.optString("email"), pendingAcc.optString("username"), pendingAcc.optString("domain"), pendingAcc.optString("server"));
                            } else if(accInfo.containsKey("server") && accInfo.containsKey("email") && accInfo.containsKey("domain") && accInfo.containsKey("username")) {

                                // The form data is used only when all four keys exist. Otherwise
                                // no removal call is made, but the local entry is still dropped
                                // below.
                                asp.removePendingAccount(accInfo.get("email"), accInfo.get("username"), accInfo.get("domain"), accInfo.get("server"));

                            }
                        }

                        pendingsExchangeAccs.remove(formId);


                    }

                }

            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            for (Iterator<String> cit = changed.iterator(); cit.hasNext(); ) {
                String formId = cit.next();

                // An existing account is checked with getAccountDetails, and a missing one is
                // dropped and recreated. A changed id that was never stored also goes to added.
                if(idToAccId.has(formId)){
                    long accId = idToAccId.optLong(formId, -1);

                    if(!data.containsKey(formId))
                        continue;

                    Account currentAcc = asp.getAccountDetails(accId);

                    if(currentAcc != null) {

                        changeExchangeAccount(asp, data.get(formId), accId);

                    }else{
                        // hmm, it is not present on this device  ==> create a new one
                        idToAccId.remove(formId);
                        added.add(formId);
                    }
                }else{
                    // hmm, didnt have an acc that was now changed.....not present
                    added.add(formId);
                }

            }


        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            for (Iterator<String> cit = notChanged.iterator(); cit.hasNext(); ) {
                String formId = cit.next();

                if(!idToAccId.has(formId)) {
                    if(data.containsKey(formId))
                        added.add(formId);
                    continue;
                }
                long accId = idToAccId.optLong(formId, -1);

                Account currentAcc = asp.getAccountDetails(accId);

                if(currentAcc != null) {

                    HashMap<String, String> accData = data.get(formId);

                    // Unchanged accounts get the default flag and their full settings reapplied on
                    // every run.
                    if(accData.containsKey("defaultAcc") && accData.get("defaultAcc").equals("true")) {

                        asp.setAsDefaultAccount(accId);
                    }

                    changeExchangeAccount(asp, data.get(formId), accId);

                }else{

                    idToAccId.remove(formId);
                    added.add(formId);
                }

            }


        } catch(Exception e){
            e.printStackTrace();
        }

        try {
            for (Iterator<String> cit = added.iterator(); cit.hasNext(); ) {
                String formId = cit.next();

                if(!data.containsKey(formId))
                    continue;

                HashMap<String, String> formData = data.get(formId);

                // With cameFromCred false, missing credentials file a credential request, and the
                // call returns -2.
                long newAccId = addExchangeAccount(asp, formId, formData, false);

                // On a negative result the installed accounts are searched by email, ignoring
                // case, provided the form has domain and server keys. The first address match
                // stops the search, and its id is recorded only if it is above 0.
                if(newAccId < 0 && formData.containsKey("email")) {
                    // the acc could already be there without having been added to the json file yet => search for the email address

                    Account[] s = asp.getAllEASAccounts();
                    if(s == null)
                        s = new Account[]{};

                    String emailAd = formData.get("email");

                    for (int c = 0; c < s.length; c++) {
                        Account ca = s[c];

                        if(ca.mEmailAddress.equalsIgnoreCase(emailAd) && formData.containsKey("domain") && formData.containsKey("server")){
                            long mAccId = ca.mId;

                            if(mAccId > 0) {
                                idToAccId.put(formId, mAccId);
                                newAccId = mAccId;
                            }
                            break;
                        }
                    }
                }


                // Below SAFE 4000 a non-negative id is stored and made default when defaultAcc is
                // "true".
                if(safeVersion < 4000) {
                    if(newAccId < 0) {
                        Log.e("BelneNor: SafeFunctions", "Couldn't add Exchange Account " + formId);

                    } else {

                        if(newAccId != -1){
                            idToAccId.put(formId, newAccId);

                        }


                        if(formData.containsKey("defaultAcc") && formData.get("defaultAcc").equals("true")) {
                            asp.setAsDefaultAccount(newAccId);
                        }
                    }
                } else {
                    // On SAFE 4000+ a result of 0 is recorded only as a pending entry, which needs
                    // server, email, username and domain. A positive id is stored only by the
                    // search above. Pending entries can be resolved later by
                    // processCreatedExchangeAccount or by the pending scan at the start of the
                    // next run.
                    if(newAccId == 0) {
                        JSONObject pendingAccInfo = new JSONObject();

                        if(formData.containsKey("server") && formData.containsKey("email") && formData.containsKey("username") && formData.containsKey("domain")){
                            pendingAccInfo.put("server", formData.get("server"));
                            pendingAccInfo.put("email", formData.get("email"));
                            pendingAccInfo.put("username", formData.get("username"));
                            pendingAccInfo.put("domain", formData.get("domain"));


                            pendingsExchangeAccs.put(formId, pendingAccInfo);

                        }




                    }
                }
            }


        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try{
            // One broadcast at the end of the run. An exception from it is logged.
            asp.sendAccountsChangedBroadcast();
        }catch (Exception e){
            e.printStackTrace();
        }

        // Both maps are saved, the pending one first.
        JSONSaver.saveCollection(saveTag + "samsung-pending-exchange", pendingsExchangeAccs);
        JSONSaver.saveCollection(saveTag + "samsung-exchange", idToAccId);



    }

    /**
     * see {@link SafeFunctions#processEmailSettings(ApptecProfile.CompareResult, EmailAccountPolicy, String)}
     */
    public void processEmailSettings(ApptecProfile.CompareResult cr) {

        // Uses the device-level email policy and the empty save tag.
        processEmailSettings(cr, null, null);

    }

    /**
     * Email counterpart of processExchangeSettings. It promotes resolved pending entries, adds
     * stale ids to cr.deleted, deletes, updates, recreates missing accounts and adds new ones,
     * then saves both maps under the saveTag prefix. A null eap uses the device-level policy.
     */
    public void processEmailSettings(ApptecProfile.CompareResult cr, EmailAccountPolicy eap, String saveTag) {
        if(!isInited())
            return;
        if(saveTag == null)
            saveTag = "";
        EmailAccountPolicy settingsPolicy;
        if (eap == null) {
            settingsPolicy = edm.getEmailAccountPolicy();
        } else {
            settingsPolicy = eap;
        }
        // A null list is replaced by an empty one, so each stored account is then treated as
        // deleted.
        HashMap<String, HashMap<String, String>> list = cr.data;

        if (list == null)
            list = new HashMap<>();

        JSONObject idToAccId = JSONSaver.getCollection(saveTag + "samsung-email");
        JSONObject pendingsEmailAccs = JSONSaver.getCollection(saveTag + "samsung-pending-email");
        int safeVersion = ApptecDeviceInfo.isSamsungSafeInstalled(null);
        Account[] accs = settingsPolicy.getAllEmailAccounts();

        if (accs == null) {
            accs = new Account[0];
        }

        Vector<String> removeFromPending = new Vector<>();

        // Pending resolution: an entry with incomingLogin is resolved through getAccountId with
        // login, server and protocol, which must return an id above 0. An entry without a login is
        // matched by address against each installed account, and the last match wins.
        Iterator<String> it = pendingsEmailAccs.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                JSONObject pendingAcc = pendingsEmailAccs.getJSONObject(key);
                String address = pendingAcc.getString("address");
                String incomingLogin = pendingAcc.optString("incomingLogin", null);
                String incomingAddress = pendingAcc.getString("incomingAddress");
                String incomingProtocol = pendingAcc.getString("incomingProtocol");
                // A stored "0" or "1" protocol is mapped to imap or pop3 before the lookup.
                if (incomingProtocol.equals("0"))
                    incomingProtocol = "imap";
                else if (incomingProtocol.equals("1"))
                    incomingProtocol = "pop3";


                if (incomingLogin == null) {
                    for (int i = 0; i < accs.length; i++) {
                        Account acc = accs[i];
                        if (acc.mEmailAddress.equals(address)) {
                            idToAccId.put(key, acc.mId);
                            removeFromPending.add(key);
                            Log.v("BelneNor: SafeFunctions", "Found pending eMail Account " + key);
                        }
                    }
                } else {
                    long mAccId = settingsPolicy.getAccountId(incomingLogin, incomingAddress, incomingProtocol);
                    if (mAccId > 0) {
                        idToAccId.put(key, mAccId);
                        removeFromPending.add(key);
                        Log.v("BelneNor: SafeFunctions", "Found pending eMail Account " + key);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Removed after the loop so the key iterator is not disturbed.
        for (String string : removeFromPending) {
            pendingsEmailAccs.remove(string);
        }

        Vector<String> deleted = cr.deleted;
        Vector<String> changed = cr.changed;
        Vector<String> added = cr.added;
        Vector<String> notChanged = cr.notChanged;

        //add deleted accounts
        Iterator<String> i = idToAccId.keys();
        while (i.hasNext()) {
            String formId = i.next();

            if (!list.containsKey(formId)) {
                deleted.add(formId);
                Log.v("BelneNor: SafeFunctions", "Add eMail " + formId + " to delete list");
            }
        }

        try {
            //delete eMail accounts
            for (Iterator<String> del = deleted.iterator(); del.hasNext(); ) {

                String formId = del.next();
                if (idToAccId.has(formId)) {
                    Log.v("BelneNor: SafeFunctions", "Delete eMail " + formId);
                    long accId = idToAccId.getLong(formId);
                    boolean deleteSuccess = settingsPolicy.deleteAccount(accId);
                    if (deleteSuccess) {
                        Log.v("BelneNor: SafeFunctions", "Successfully eMail " + formId + " with ID " + accId);
                        idToAccId.remove(formId);
                    }
                } else if (pendingsEmailAccs.has(formId)) {
                    if (safeVersion >= 4000) {
                        // settings is null when the form id is absent from list; the stored
                        // pending fields are used then.
                        HashMap<String, String> settings = list.get(formId);
                        JSONObject pendingAcc = pendingsEmailAccs.optJSONObject(formId);
                        if (settings == null) {
                            if (pendingAcc != null) settingsPolicy.removePendingAccount(pendingAcc.optString("address"), pendingAcc.optString("incomingProtocol"), pendingAcc.optString("incomingAddress"));
                        } else if (settings.containsKey("address") && settings.containsKey("incomingProtocol") && settings.containsKey("incomingAddress")) {
                            String protocol = settings.get("incomingProtocol");
                            if (protocol.equals("0"))
                                protocol = "imap";
                            else if (protocol.equals("1"))
                                protocol = "pop3";
                            Log.v("BelneNor: SafeFunctions", "Remove Pending Account" + formId);

                            // The protocol code from the form is mapped before the call, as in the
                            // pending entries.
                            settingsPolicy.removePendingAccount(settings.get("address"), protocol, settings.get("incomingAddress"));
                        }
                    }
                    pendingsEmailAccs.remove(formId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //change eMail accounts
        try {
            for (Iterator<String> set = changed.iterator(); set.hasNext(); ) {
                String formId = set.next();
                // Existing accounts get changeEmailAccount. Accounts SAFE no longer knows are
                // dropped and recreated, and ids that were never stored go to added.
                if (idToAccId.has(formId)) {
                    long accId = idToAccId.optLong(formId, -1);
                    if (list.containsKey(formId)) {

                        Account accDetails = settingsPolicy.getAccountDetails(accId);
                        if (accDetails != null) {
                            Log.v("BelneNor: SafeFunctions", "Change eMail " + formId + " with ID " + accId);
                            changeEmailAccount(settingsPolicy, list.get(formId), accId);
                        } else {
                            Log.v("BelneNor: SafeFunctions", "Couldn't change eMail " + formId + " with ID " + accId + " try to recreate it");
                            idToAccId.remove(formId);
                            added.add(formId);
                        }

                    }
                } else {
                    added.add(formId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //change not changed eMail accounts
        try {
            for (Iterator<String> set = notChanged.iterator(); set.hasNext(); ) {
                String formId = set.next();
                if (idToAccId.has(formId)) {
                    long accId = idToAccId.optLong(formId, -1);

                    Account accDetails = settingsPolicy.getAccountDetails(accId);
                    if (accDetails == null) {
                        Log.v("BelneNor: SafeFunctions", "Couldn't get eMail " + formId + ", added to add list");
                        idToAccId.remove(formId);
                        added.add(formId);
                    } else {
                        // Unchanged accounts get the default flag and their full settings
                        // reapplied on every run.
                        HashMap<String, String> settings = list.get(formId);
                        if (settings.containsKey("defaultAcc") && settings.get("defaultAcc").equals("true")) {
                            settingsPolicy.setAsDefaultAccount(accId);
                        }
                        changeEmailAccount(settingsPolicy, list.get(formId), accId);
                    }
                } else {
                    if (list.containsKey(formId)) {
                        Log.v("BelneNor: SafeFunctions", "Add eMail " + formId + " to add list");
                        added.add(formId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //add eMail accounts
        try {
            for (Iterator<String> set = added.iterator(); set.hasNext(); ) {
                String formId = set.next();
                if (list.containsKey(formId)) {
                    HashMap<String, String> settings = list.get(formId);
                    long newAccId = addEmailAccount(settingsPolicy, formId, settings, false);

                    // Fallback search: it needs incomingLogin and address keys. An installed
                    // account with the same address, ignoring case, is looked up by login, server
                    // and protocol, and the first address match stops the search even when that
                    // lookup fails.
                    if (newAccId < 0 && settings.containsKey("incomingLogin") && settings.containsKey("address")) {
                        // accs was read at the start, so accounts created earlier in this run are
                        // not seen.
                        if (accs != null) {
                            String email = settings.get("address");
                            for (int i1 = 0; i1 < accs.length; i1++) {

                                Account installedAccount = accs[i1];
                                if (installedAccount.mEmailAddress.equalsIgnoreCase(email)
                                        && settings.containsKey("incomingAddress") && settings.containsKey("incomingProtocol") && settings.containsKey("incomingLogin")) {
                                    String address = settings.get("incomingAddress");
                                    String protocol = settings.get("incomingProtocol");
                                    if (protocol.equals("0"))
                                        protocol = "imap";
                                    else if (protocol.equals("1"))
                                        protocol = "pop3";
                                    String login = settings.get("incomingLogin");

                                    long mAccId = settingsPolicy.getAccountId(login, address, protocol);
                                    if (mAccId > 0) {
                                        idToAccId.put(formId, mAccId);
                                        newAccId = mAccId;
                                        Log.v("BelneNor: SafeFunctions", "eMail Account " + formId + " was already in system");
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // On SAFE 4000+ a 0 is stored as pending with the address, mapped protocol,
                    // incoming server and, if present, the login, while a positive id is only
                    // logged. Below 4000 a non-negative id is stored and made default when asked.
                    if (safeVersion >= 4000) {
                        if (newAccId == 0) {
                            JSONObject accInfo = new JSONObject();
                            if (settings.containsKey("address") && settings.containsKey("incomingAddress") && settings.containsKey("incomingProtocol")) {
                                Log.v("BelneNor: SafeFunctions", "eMail Account " + formId + " added to pending list");
                                accInfo.put("address", settings.get("address"));
                                String protocol = settings.get("incomingProtocol");
                                if (protocol.equals("0"))
                                    protocol = "imap";
                                else if (protocol.equals("1"))
                                    protocol = "pop3";

                                if (settings.containsKey("incomingLogin"))
                                    accInfo.put("incomingLogin", settings.get("incomingLogin"));

                                accInfo.put("incomingAddress", settings.get("incomingAddress"));
                                accInfo.put("incomingProtocol", protocol);
                                pendingsEmailAccs.put(formId, accInfo);
                            } else {
                                Log.v("BelneNor: SafeFunctions", "eMail Account " + formId + " couldn't be added to pening list");
                            }
                        } else if (newAccId < 0) {
                            Log.v("BelneNor: SafeFunctions", "eMail Account " + formId + " couldn't be created");
                        } else {
                            Log.v("BelneNor: SafeFunctions", "eMail Account " + formId + " was created");
                        }
                    } else {
                        if (newAccId < 0) {
                            Log.v("BelneNor: SafeFunctions", "eMail Account " + formId + " couldn't be created");
                        } else {
                            Log.v("BelneNor: SafeFunctions", "eMail Account " + formId + " created successfully");
                            if(newAccId != -1){
                                idToAccId.put(formId, newAccId);
                            }
                            if (settings.containsKey("defaultAcc") && settings.get("defaultAcc").equals("true")) {
                                settingsPolicy.setAsDefaultAccount(newAccId);
                            }
                        }
                    }
                } else {
                    Log.e("BelneNor: SafeFunctions", "eMail Account Creation error " + formId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            settingsPolicy.sendAccountsChangedBroadcast();
        } catch (Exception e){
            e.printStackTrace();
        }
        // Both maps are saved, the pending one first.
        JSONSaver.saveCollection(saveTag + "samsung-pending-email", pendingsEmailAccs);
        JSONSaver.saveCollection(saveTag + "samsung-email", idToAccId);


    }

    public void installApp(String apkPath, String destination) {
        // Threaded install into the given destination.
        installApp(apkPath, false, destination);
    }

    public void installApp(String apkPath) {
        // Threaded install on the device, with no destination.
        installApp( apkPath, false);
    }

    public void installApp(String apkPath, boolean noThread){
        // Device install, run in the caller's thread when noThread is true.
        installApp(apkPath, noThread, null);
    }

    public void installApp(String apkPath, boolean noThread, String destination) {
        // Ignores a null or empty path. Otherwise it creates an InstallAppThread and runs it
        // inline or starts it, and that thread chooses between install and update.
        if (apkPath == null || apkPath.length() == 0) {
            Log.e("BelneNor: SafeFunctions", "Can't install app with empty apkPath");
            return;
        }
        if (noThread)
            Log.d("SafeFunctions:installApp", "Install package " + apkPath);
        else
            Log.d("SafeFunctions:installApp", "Install package in Thread " + apkPath);

        if (installApkThreadMap.containsKey(apkPath)) {
            InstallAppThread iat = installApkThreadMap.get(apkPath);
            // A path with a map entry younger than one hour (60 times 60 times 1000 ms), or with a
            // null entry, is skipped. Example: an entry created 30 minutes ago blocks the call;
            // one created 61 minutes ago is logged as timed out, and a new thread starts.
            if (iat == null || System.currentTimeMillis() - iat.creationDate <= 60 * 60 * 1000) {//1 hour timeout
                Log.v("BelneNor: SafeFunctions", "apkPath " + apkPath + " is already in queue");
                return;
            } else {
                Log.e("SafeFunctions:installApp", "install app thread is created, but has timed out (1 hour)");
            }
        }
        InstallAppThread iat = new InstallAppThread(apkPath);
        iat.destination = destination;

        // run() executes in the caller's thread, including the wait on sem.
        if (noThread) {
            iat.run();
        } else {
            iat.start();
        }
    }

    public void updateApp(String apkPath) {
        updateApp(apkPath, null);
    }

    public void updateApp(String apkPath, String destination) {
        // Ignores a null or empty path and otherwise always runs the update in a new thread.
        if (apkPath == null || apkPath.length() == 0) {
            Log.e("BelneNor: SafeFunctions", "Can't update app with empty apkPath");
            return;
        }
        Log.d("SafeFunctions:updateApp", "Update package " + apkPath);

        UpdateAppThread uat = new UpdateAppThread(apkPath);
        uat.destination = destination;
        uat.start();
    }

    public void uninstallApp(String packagename, String destination){
        uninstallApp(packagename, false, destination);
    }

    public void uninstallApp(String packagename, boolean noThread){
        uninstallApp(packagename, noThread, null);
    }
    public void uninstallApp(String packagename, boolean noThread, String destination) {
        // Ignores a null or empty package name. Otherwise it runs an UninstallAppThread inline or
        // in the background.
        if (packagename == null || packagename.length() == 0) {
            Log.e("BelneNor: SafeFunctions", "Can't install app with empty apkPath");
            return;
        }
        if (noThread)
            Log.d("SafeFunctions:uninstallApp", "Uninstall package " + packagename);
        else
            Log.d("SafeFunctions:uninstallApp", "Uninstall package in thead " + packagename);

        UninstallAppThread iat = new UninstallAppThread(packagename);
        iat.destination = destination;
        if (noThread) {
            iat.run();
        } else {
            iat.start();
        }
    }

    public void uninstallApp(String packagename) {
        uninstallApp(packagename, false);
    }

    public boolean wipeDevice(boolean wipeSDCardToo) {
        // Requires init and SAFE above 1000, so exactly 1000 is refused. The flag is 2, or 3 when
        // the SD card is included, passed as it stands, and SAFE's result is returned. An
        // exception gives false.
        if (!isInited())
            return false;
        if (safeVersion <= 1000)
            return false;
        try {

            SecurityPolicy sp = edm.getSecurityPolicy();
            int flag = 2;
            if (wipeSDCardToo) {
                flag = 3;
            }
            boolean ret = sp.wipeDevice(flag);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public BasicNameValuePair getInstalledApps(){
        // Builds the installed-app list as JSON text by hand, one object per package SAFE lists,
        // with label, times, package, version, SDK, size, flags, installer and state. Packages the
        // package manager cannot resolve get fallback values. The text is Base64-encoded without
        // line breaks and returned under the name AT068. Returns null before init, at SAFE 1000 or
        // below, when no packages are listed or when the encoding fails.
        if(!isInited())
            return null;
        if(safeVersion <= 1000)
            return null;

        long time = System.currentTimeMillis();

        ApplicationPolicy ap = edm.getApplicationPolicy();

        String[] allInstalledApps = ap.getInstalledApplicationsIDList();

        List<String> disabledApplications = null;
        // Packages SAFE reports in the disabled state. A null result becomes an empty list.
        String[] disabledApplications2 = ap.getApplicationStateList(false);
        if(disabledApplications2 != null)
            disabledApplications = Arrays.asList(disabledApplications2);
        else
            disabledApplications = new ArrayList<String>(0);
        Log.d("dbg", ApptecFormat.implodeArray(disabledApplications2,","));
        int apilevel = Build.VERSION.SDK_INT;


        PackageManager pm = ApptecClientService.instance.getPackageManager();
        if(allInstalledApps == null || allInstalledApps.length == 0)
            return null;

        StringBuilder data = new StringBuilder();
        boolean first = true;
        data.append("[");
        Log.d("Belnenor dbg", "get info for all packages");
        for (String packagename : allInstalledApps) {
            // Marks whether this package took the first slot, so a failure can give the slot back.
            boolean firstChangedToFalse = false;
            try {
                PackageInfo pi;
                StringBuilder psb = new StringBuilder();

                // A comma goes before each object after the first one written.
                if(!first)
                    psb.append(",{\"na\":\"");
                else {
                    first = false;
                    firstChangedToFalse = true;
                    psb.append("{\"na\":\"");
                }
                boolean uninstalled = false;
                boolean disabled = false;
                boolean stateUnknown = false;
                try {

                    // A failing lookup switches to fallback values taken from SAFE.
                    pi = pm.getPackageInfo(packagename, 0);

                } catch (Exception e) {
                    if(disabledApplications.contains(packagename))
                        disabled = true;

                    // If a second lookup with extra flags succeeds, the package is marked
                    // uninstalled. Its failure is ignored.
                    try {
                        pm.getPackageInfo(packagename, 8704);
                        uninstalled = true; //package is uninstalled
                    } catch (Exception e1) {

                    }
                    pi = new PackageInfo();
                    pi.applicationInfo = null;
                    if(apilevel>= 9) {
                        pi.lastUpdateTime = 0;
                        pi.firstInstallTime = 0;
                    }
                    ApplicationInfo ai = null;
                    pi.applicationInfo = ai;
                    pi.packageName = packagename;
                    pi.versionCode = -1;
                    // The version name comes from SAFE, or "-1" when SAFE has none, and the
                    // version code is -1.
                    String versionName = ap.getApplicationVersion(packagename);
                    if(versionName != null)
                        pi.versionName = versionName;
                    else
                        pi.versionName = "-1";

                    // stateUnknown is set when the lookup failed and SAFE does not list the
                    // package as disabled.
                    if(!disabled)
                        stateUnknown = true;
                }

                //get displayname
                String appLabelString = pi.packageName;
                if(pi.applicationInfo != null) {
                    try {
                        CharSequence appLabel = pm.getApplicationLabel(pi.applicationInfo);
                        if (appLabel != null)
                            appLabelString = appLabel.toString();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Control characters are removed from the strings written into the JSON text.
                appLabelString = appLabelString.replaceAll("\\p{Cntrl}", "");
                psb.append(appLabelString);

                //Get install/update time
                if(apilevel >= 9) {
                    psb.append("\",\"lu\":\"");
                    psb.append(pi.lastUpdateTime);
                    psb.append("\",\"in\":\"");
                    psb.append(pi.firstInstallTime);
                } else {
                    psb.append("\",\"lu\":\"");
                    psb.append("N/A");
                    psb.append("\",\"in\":\"");
                    psb.append("N/A");
                }

                //Get Package Name
                psb.append("\",\"pn\":\"");
                String packageName = pi.packageName.replaceAll("\\p{Cntrl}", "");
                psb.append(packageName);

                //Get version name
                psb.append("\",\"vn\":\"");
                String versionName = pi.versionName.replaceAll("\\p{Cntrl}", "");
                psb.append(versionName);

                //Get Version Code
                psb.append("\",\"vc\":\"");
                psb.append(pi.versionCode);

                //disabled?
                if(pi.applicationInfo != null && !pi.applicationInfo.enabled)
                    disabled = true;

                if(pi.applicationInfo != null) {
                    //get target sdk version
                    psb.append("\",\"ts\":\"");
                    psb.append(pi.applicationInfo.targetSdkVersion);
                    //get app size
                    psb.append("\",\"as\":\"");
                    // The size is taken from publicSourceDir first and from sourceDir if that
                    // gives 0, in KB rounded down. Example: 2,500,000 bytes give 2441, and two
                    // zero lengths give N/A. An exception leaves the value empty.
                    String path = pi.applicationInfo.publicSourceDir;
                    try {
                        Long s = new File(path).length();
                        if(s > 0) {
                            s /= 1024;      //to KB
                            psb.append(s);
                        } else {
                            path = pi.applicationInfo.sourceDir;
                            if(path == null){
                                psb.append("N/A");
                            } else {
                                s = new File(path).length();
                                if(s > 0) {
                                    s /= 1024;      //to KB
                                    psb.append(s);
                                } else {
                                    psb.append("N/A");
                                }
                            }
                        }
                    } catch (Exception e){

                    }

                    //get app flags
                    int us = pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
                    int es = pi.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE;
                    int sa = pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM;
                    psb.append("\",\"us\":\"");
                    psb.append(us == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP ? 1 : 0);
                    psb.append("\",\"es\":\"");
                    psb.append(es == ApplicationInfo.FLAG_EXTERNAL_STORAGE ? 1 : 0);
                    psb.append("\",\"sa\":\"");
                    psb.append(sa == ApplicationInfo.FLAG_SYSTEM ? 1 : 0);
                    psb.append("\",\"in\":\"");
                    String installer = pm.getInstallerPackageName(pi.packageName);
                    if(installer == null)
                        installer = "";

                    installer = installer.replaceAll("\\p{Cntrl}", "");
                    psb.append(installer);
                } else {
                    //get target sdk version
                    psb.append("\",\"ts\":\"");
                    psb.append("-1");
                    //get app size
                    psb.append("\",\"as\":\"");
                    psb.append("N/A");
                    //get app flags
                    psb.append("\",\"us\":\"");
                    psb.append(0);
                    psb.append("\",\"es\":\"");
                    psb.append(0);
                    psb.append("\",\"sa\":\"");
                    psb.append(0);
                    psb.append("\",\"in\":\"");
                    psb.append("");
                }
                psb.append("\",\"di\":\"");
                psb.append(disabled ? 1 : 0);

                psb.append("\",\"un\":\"");
                psb.append(uninstalled ? 1 : 0);

                psb.append("\",\"su\":\"");
                psb.append(stateUnknown ? 1 : 0);

                psb.append("\"}");

                data.append(psb.toString());
            } catch (Exception e) {
                // The partial object was never appended, so giving back the first slot keeps the
                // next package from starting with a comma. Example: if the first package fails,
                // the second is written with "{" rather than ",{".
                if(firstChangedToFalse)
                    first = true;
                Log.e("BelneNor: ApptecAssetData:getInstalledApps", "Couldn't fetch info for " +packagename + " :" + e.getMessage());
            }
        }
        data.append("]");

        long time2 = System.currentTimeMillis();
        long delta = time2 - time;

        Log.d("BelneNor info", "getAllInstalledApps took " + delta);

        String ret = data.toString();
        try {
            // Base64 NO_WRAP of the UTF-8 bytes yields a single line of text.
            byte[] toEncode = ret.getBytes("UTF8");
            String encoded = new String(Base64.encode(toEncode, Base64.NO_WRAP), "UTF8");
            return new BasicNameValuePair("AT068", encoded);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ApptecLogging.log("error", "unable to save app list");
        }

        return null;

    }

	/*
	 * 
	 * Kiosk Mode Functions
	 */

	public void activateKioskMode(){
		// Applies kiosk settings from the profile on SAFE 3000+. It pins a home package, turns off
		// the task manager and, on 4000+, multi-window and the status bar, then blocks the
		// hardware keys selected by the flags. Exceptions are logged.
		if(!this.isInited()){
			Log.v("MDM: SafeFunctions", "activateKioskMode not executed, not inited");
			return;
		}

		if(safeVersion < 3000){
			Log.v("MDM: SafeFunctions", "activateKioskMode not executed, only available for devices with SAFE 3 or higher");
			return;
		}


		try {
			// Set Kiosk Mode Home Screen


			KioskMode kiosk = KioskMode.getInstance(ApptecClientService.instance);
			// KioskMode needs the running service instance as its context.
			JSONObject kioskMode = ApptecProfile.getKioskModeSettings();

			String kioskModeAppType = kioskMode.optString("kioskModeAppType", "");

			// A type of "package" pins the configured package as kiosk home. A type of "url" pins
			// this MDM app. Any other value leaves kiosk home untouched, but the key and task
			// manager restrictions below are still applied.
			if(kioskModeAppType.equals("package")){	// Kiosk Mode App

				String kioskPackage = kioskMode.optString("kioskModePackageName", null);
				if(kioskPackage != null && kioskPackage.length() > 0){
					// Check if this App installed
					PackageManager pm = ApptecClientService.instance.getPackageManager();
					try {
						// If the kiosk package is not installed the method returns here, skipping
						// the task manager and key settings too.
						pm.getApplicationInfo(kioskPackage, 0);
					} catch (Exception e) {
						// App with this package name is not installed on this device
						return;
					}
					// enable kiosk mode

					Log.d("SafeFunctions:activateKioskMode", "activating Kiosk Mode");

					String currentKioskPackage = kiosk.getKioskHomePackage();
					// enableKioskMode is called only when a different package, or none, is
					// currently the kiosk home.
					if (currentKioskPackage!=null && currentKioskPackage.equals(kioskPackage)) {
						Log.d("SafeFunctions:activateKioskMode", "kiosk already set");
					}
					else{
						kiosk.enableKioskMode(kioskPackage);
					}
				}
			}
			else if(kioskModeAppType.equals("url")){	// Use this app as home screen
				
				Log.d("SafeFunctions:activateKioskMode", "activating Kiosk Mode");
				// Type url pins this client's own .safe package as kiosk home.
				String kioskPackage = "com.belnenor.android.mdm.safe";
				String currentKioskPackage = kiosk.getKioskHomePackage();
				if (currentKioskPackage!=null && currentKioskPackage.equals(kioskPackage)) {
					Log.d("SafeFunctions:activateKioskMode", "kiosk already set");
				}
				else{
					kiosk.enableKioskMode(kioskPackage);
				}

			}


			// Applied on every call, whatever the app type.
			kiosk.allowTaskManager(false);
			if(safeVersion >= 4000){
				kiosk.allowMultiWindowMode(false);
				kiosk.hideStatusBar(true);
			}

			List<Integer> availableHwKeys = new ArrayList<Integer>();

			boolean kioskDisableVolumeKeys = kioskMode.optBoolean("kioskDisableVolumeKeys", false);
			boolean kioskDisablePowerKey = kioskMode.optBoolean("kioskDisablePowerKey", false);
			boolean kioskDisableHomeButton = kioskMode.optBoolean("kioskDisableHomeButton", false);
			boolean kioskDisableNavigationBar = kioskMode.optBoolean("kioskDisableNavigationBar", false);
			boolean kioskModeUnlockAllowed = kioskMode.optBoolean("kioskModeUnlockAllowed", false);

			// The flags collect the key codes that disableKioskMode allows again.
			if(kioskDisableVolumeKeys){
				availableHwKeys.add(new Integer(24));
				availableHwKeys.add(new Integer(25));
				availableHwKeys.add(new Integer(164));
			}

			if(kioskDisablePowerKey){
				availableHwKeys.add(new Integer(26));
				if(safeVersion >= 3000){
					// Power off is also blocked through the restriction policy, and
					// disableKioskMode allows it again.
					edm.getRestrictionPolicy().allowPowerOff(false);
				}

			}
			
			if(kioskDisableHomeButton){
				availableHwKeys.add(new Integer(3));
			}

			if(kioskDisableNavigationBar){
				if(safeVersion >= 4000){
					kiosk.hideNavigationBar(true);
				}
				// With unlock allowed, key code 4 stays usable while 82 is still blocked.
				if(!kioskModeUnlockAllowed){
					availableHwKeys.add(new Integer(4));
				}
				
				
				availableHwKeys.add(new Integer(82));
			}


			// allowHardwareKeys is called with false only when at least one key was chosen. Keys
			// left out are not allowed again here.
			if(availableHwKeys.size() > 0){
				kiosk.allowHardwareKeys(availableHwKeys, false);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void disableKioskMode(){
		// Turns kiosk mode off on SAFE 3000+ and allows the full set of seven key codes, including
		// ones that were never blocked. It also allows the task manager and power off and, on
		// 4000+, multi-window, the status bar and the navigation bar.
		if(!this.isInited()){
			Log.v("MDM: SafeFunctions", "disableKioskMode not executed, not inited");
			return;
		}

		if(safeVersion < 3000){
			return;
		}

		try {

			KioskMode kiosk = KioskMode.getInstance(ApptecClientService.instance);

			// 1st disable kiosk mode
			kiosk.disableKioskMode();

			// 2nd allow all hardware keys
			List<Integer> availableHwKeys = new ArrayList<Integer>();

			// volume keys
			availableHwKeys.add(new Integer(24));
			availableHwKeys.add(new Integer(25));
			availableHwKeys.add(new Integer(164));

			// power-off
			availableHwKeys.add(new Integer(26));

			// home
			availableHwKeys.add(new Integer(3));

			// navigation bar
			availableHwKeys.add(new Integer(4));
			availableHwKeys.add(new Integer(82));

			kiosk.allowHardwareKeys(availableHwKeys, true);

			// allow task manager
			kiosk.allowTaskManager(true);

			// allow power off again
			if(safeVersion >= 3000){
				edm.getRestrictionPolicy().allowPowerOff(true);
			}

			if(safeVersion >= 4000){
				kiosk.allowMultiWindowMode(true);
				kiosk.hideStatusBar(false);
				kiosk.hideNavigationBar(false);
			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	public boolean startApp(String packageName, String className){
		if(!this.isInited()){
			Log.v("MDM: SafeFunctions", "disableKioskMode not executed, not inited");
			return false;
		}

		if(safeVersion < 1000){
			return false;
		}

		// Starts the given activity through the SAFE application policy on SAFE 1000+. Returns
		// false before init, below 1000 or on an exception.
		boolean result = false;

		try {
			ApplicationPolicy ap = edm.getApplicationPolicy();

			result = ap.startApp(packageName, className);
		} catch (Exception e) {

			e.printStackTrace();
		}

		return result;
	}

	public String getRunningPackage(){

		// Returns the first entry of SAFE's last-usage list as the running package, on SAFE 2000+.
		// Returns null before init, on an empty list, on an empty name or on an exception.
		if(!this.isInited()){
			Log.v("MDM: SafeFunctions::getRunningPackage", "not inited");
			return null;
		}
		if(safeVersion < 2000){
			return null;
		}

		try {
			ApplicationPolicy ap = edm.getApplicationPolicy();

			AppInfoLastUsage[] ailus = ap.getAllAppLastUsage();
			if(ailus.length > 0){
				AppInfoLastUsage ailu = ailus[0];

				String packageName = ailu.mPackageName;

				if(packageName != null && packageName.length() > 0){
					return packageName;
				}

			}

		} catch (Exception e) {

			e.printStackTrace();
		} 


		return null;
	}

	public String getRunningActivity(Context context, String runningPackage){
		return null;
	}





	// ###########################################################################
	// Activate Knox Functions
	// ###########################################################################

	private class ActivateSafeThread extends Thread{

		/**
		 * Context used for the checks, the preferences, the license manager and the toast
		 * broadcast.
		 */
		private Context c = null;

		public ActivateSafeThread(Context c){
			this.c = c;
		}

		/**
		 * Repeats activateSafe's checks, since state can change before the thread runs, then reads
		 * the server host and port and fetches the license key by HTTP GET. It rearranges the key
		 * and, if the probe still fails, asks for a toast and activates the license. The early
		 * returns release the permit that activateSafe took.
		 */
		public void run(){
			if(safeVersion < 4000){
				Log.e("MDM: SafeFunctions", "Can't activate SAFE for SAFE < 4.0");
				activateSemaphore.release();
				return;
			}

			if(!ApptecDeviceInfo.isDeviceAdminEnabled(c)){
				Log.e("MDM: SafeFunctions", "Can't activate SAFE, device admin is disabled");
				activateSemaphore.release();
				return;
			}

			if(!ApptecDeviceInfo.isInternetConnectionAvailable(c)){
				Log.e("MDM: SafeFunctions", "Safe functions can't be activated without an internet connection");
				activateSemaphore.release();
				return;
			}


			// Preferences are loaded here if they are not loaded yet, because the thread may run
			// before the service has loaded them.
			if(!ApptecPreferences.isPreferencesLoaded()){
				ApptecPreferences.loadPreferences(c);
			}
			String hostname = ApptecPreferences.getPreference("server-hostName", null);
			String hostport = ApptecPreferences.getPreference("server-hostPort", null);

			// Both host and port are needed, because they become path segments of the request.
			if(hostname == null || hostport == null){
				Log.e("MDM: SafeFunctions", "#1");
				activateSemaphore.release();
				return;
			}


			String urlString = "https://keyserver.example/public/safe/safekey/remotehost/" + hostname + "/" + "remoteport/" + hostport;


			String key;

			try {
				// Request the license key
				HttpURLConnection conn = (HttpURLConnection)(new URL(urlString)).openConnection();
				conn.setRequestMethod("GET");
				conn.setDoOutput(true);

				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder out = new StringBuilder();
				String line;
				// Lines are joined without separators, so a multi-line body becomes one string.
				while ((line = reader.readLine()) != null){
					out.append(line);
				}

				is.close();
				conn.disconnect();
				key = out.toString();

				// A body that is exactly "error" counts as failure and releases the permit.
				if(key.equals("error")){
					throw new Exception("Server answer invalid");
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				activateSemaphore.release();
				return;
			}

			// Build Key (length 128)
			String s1 = key.substring(0, 4);
			String s2 = key.substring(4, 124);
			String s3 = key.substring(124, 128);
			String s4 = s3 + s2 + s1;
			String s5 = s4.substring(0, 64);
			String s6 = s4.substring(64, 128);


			s4 = s5 + s6;
			key = s4;
			// The rearranged key must be exactly 128 characters long.
			if(key.length() != 128){
				Log.e("MDM: SafeFunctions", "Invalid key length #2");
				activateSemaphore.release();
				return;
			}

			Log.v("MDM: SafeFunctions", "Try to activate SAFE");

			// The license manager is obtained from the application context.
			EnterpriseLicenseManager mLicenseMgr = EnterpriseLicenseManager.getInstance(c.getApplicationContext());






			// Show Info Toast
			if(!isSafeActivatedForDevicesWithSafe40OrGreater()){
				Intent i = new Intent();
				i.setAction("com.belnenor.android.mdm.safe.SHOWTOAST");
				i.putExtra("msg", "Your administrator requested you to accept the Samsung Privacy Policy");
				c.sendBroadcast(i);
				Log.v("MDM: SafeFunctions", "Activating Safe");
				mLicenseMgr.activateLicense(key);
			}


			// Releasing the permit lets the next activateSafe call start once the cooldown allows
			// it.
			activateSemaphore.release();
		}
	}


	// ###########################################################################
	// Install App Functions
	// ###########################################################################

	private class InstallAppThread extends Thread{

		private String apkPath = null;
		public String destination = null;
		/**
		 * Set at construction. installApp compares it with the current time for its one-hour
		 * check.
		 */
		public final long creationDate;

		public InstallAppThread(String apkPath){
			this.apkPath = apkPath;
			creationDate = System.currentTimeMillis();
		}

		/**
		 * Resolves the package name from the archive, waits once for the file and chooses the
		 * device or container policy. It hands an already installed package to updateApp and
		 * otherwise installs under sem.
		 */
		public void run(){

			if(!isInited()){
				Log.e("MDM: SafeFunctions", "Can't install app " + apkPath + ", SAFE is not inited");
				return;
			}
			String packagename = null;

			PackageManager pm = ApptecClientService.instance.getPackageManager();
			// An archive the package manager cannot parse leaves the name null, which skips the
			// installed check and goes straight to installApplication.
			PackageInfo pi = pm.getPackageArchiveInfo(apkPath, 0);
			if(pi != null && pi.applicationInfo != null){
				packagename = pi.applicationInfo.packageName;
			}


			File theAPK = new File(apkPath);
			boolean fileExists = theAPK.exists();

			// A missing file gets one more second before the install is abandoned.
			if(!fileExists){
				try {
					Thread.sleep(1000);
					fileExists = theAPK.exists();
				} catch (Exception e) {
					// nothing to do
				}
			}

			if(!fileExists) {
				Log.e("SafeFunctions:InstallAppThread:run", "File " + apkPath + " doesn't exist");
				return;
			}

			boolean addToContainer = false;
			ApplicationPolicy ap = edm.getApplicationPolicy();


			// Only the destination "container" switches to the container policy. Other non-null
			// values keep the device policy and skip the installed check below.
			if(destination != null && destination.equals("container")){
				// check if container is initiated

				boolean inited = KnoxFunctions.getInstance().init(ApptecClientService.instance);
				if(!inited){
					Log.d("SafeFunctions:InstallAppThread:run", "can't install package, knox isn't inited");
					return;
				}

				ap = KnoxFunctions.getInstance().getContainerApplicationPolicy();
				addToContainer = true;
			}
			
			if(packagename != null ) {
				if(destination == null){
					try {
						// A package already on the device is handed to updateApp, which starts an
						// UpdateAppThread, and this thread returns before taking sem.
						pm.getPackageInfo(packagename, 0); // normal app
						Log.d("SafeFunctions:InstallAppThread:run", "Package " + packagename + " with file " + theAPK + " is already installed, try to update");
						updateApp(apkPath, destination);
						return;
					} catch (PackageManager.NameNotFoundException nnfe) {
						// Nothing to do, app is not installed
					}
				}
				else if(destination.equals("container")){
					// For the container, the container policy decides whether the package is
					// already present.
					if(ap.isApplicationInstalled(packagename)){
						Log.d("SafeFunctions:InstallAppThread:run", "Package " + packagename + " with file " + theAPK + " is already installed in container, try to update");
						updateApp(apkPath, destination);
						return;
					}
				}
			}


			try {
				// Waits here while the black- and whitelist update or another install, update or
				// uninstall holds the permit.
				sem.acquire();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}

			try{
				boolean success = false;

				Log.v("SafeFunctions:InstallAppThread:run", "Install app " + apkPath + " ");
				success = ap.installApplication(apkPath, false);

				if(!success){
					Log.e("SafeFunctions:InstallAppThread:run", "Installation of app " + apkPath + " to destination " + destination + " failed");
				}
				else{
					Log.v("SafeFunctions:InstallAppThread:run", "Installation of app " + apkPath + " to destination " + destination + " successful");

					// Only container installs are recorded in the app history here, under the
					// container save tag.
					if(addToContainer){
						String containerSaveTag = KnoxFunctions.getInstance().getContainerSaveTag();
						ApptecAppManagement.saveInstalledAppInHistory(packagename, containerSaveTag);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			sem.release();
		}

		/**
		 * Removes this path from installApkThreadMap so installApp accepts it again at once. run
		 * does not call it.
		 */
		public void destroy(){

			Log.d("SafeFunctions:InstallAppThread:destroy", "removing apk path " + apkPath + " from install app cache");
			installApkThreadMap.remove(apkPath);
		}

	}


	// ###########################################################################
	// Uninstall App Functions
	// ###########################################################################

	private class UninstallAppThread extends Thread{

		private String packageName = null;
		public String destination = null;

		public UninstallAppThread(String packageName){			
			this.packageName = packageName;
		}

		/**
		 * Uninstalls through the device or container policy under sem. A successful container
		 * uninstall is removed from the app history.
		 */
		public void run(){
			if(!isInited()){
				Log.e("MDM: SafeFunctions", "Can't uninstall app " + packageName + ", SAFE is not inited");
				return;
			}

			boolean container = false;
			ApplicationPolicy ap = edm.getApplicationPolicy();

			if(destination != null && destination.equals("container")){
				// check if container is initiated
				boolean inited = KnoxFunctions.getInstance().init(ApptecClientService.instance);
				if(!inited){
					Log.d("SafeFunctions:UninstallAppThread:run", "can't uninstall package, knox isn't inited");
					return;
				}

				ap = KnoxFunctions.getInstance().getContainerApplicationPolicy();
				container = true;
			}
			
			try {
				// Waits while another application-policy change holds the permit.
				sem.acquire();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}

			try{
				boolean success = false;

				Log.v("SafeFunctions:UninstallAppThread:run", "Uninstall app " + packageName + " ");
				success = ap.uninstallApplication(packageName, false);


				if(!success){
					Log.v("SafeFunctions:UninstallAppThread:run", "Uninstallation of app " + packageName + " failed, destination:" + destination);
				}
				else{
					Log.v("SafeFunctions:UninstallAppThread:run", "Uninstallation of app " + packageName + " was successful, destination:" + destination);

					if(container){
						String containerSaveTag = KnoxFunctions.getInstance().getContainerSaveTag();
						ApptecAppManagement.removeAppFromHistory(packageName, containerSaveTag);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			sem.release();
		}

	}

	// ###########################################################################
	// Update App Functions
	// ###########################################################################

	private class UpdateAppThread extends Thread{


		private String apkPath = null;
		public String destination = null;

		public UpdateAppThread(String apkPath){
			this.apkPath = apkPath;
		}

		/**
		 * Updates through the device or container policy under sem. After a successful container
		 * update, the package is recorded in the app history.
		 */
		public void run(){

			if(!isInited()){
				Log.e("MDM: SafeFunctions", "Can't update app " + apkPath + ", SAFE is not inited");
				return;
			}
			
			boolean container = false;
			ApplicationPolicy ap = edm.getApplicationPolicy();
			
			
			if(destination != null && destination.equals("container")){
				// check if container is initiated
				
				boolean inited = KnoxFunctions.getInstance().init(ApptecClientService.instance);
				if(!inited){
					Log.d("SafeFunctions:UpdateAppThread:run", "can't update package, knox isn't inited");
					return;
				}
				
				ap = KnoxFunctions.getInstance().getContainerApplicationPolicy();
				container = true;
			}
			
			try {
				// Waits while another application-policy change holds the permit.
				sem.acquire();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}

			try{
				Log.d("SafeFunctions:UpdateAppThread:run", "update apk " + apkPath);
				boolean success = ap.updateApplication(apkPath);
				if(!success){
					Log.e("SafeFunctions:UpdateAppThread:run", "update apk failed " + apkPath + ", destination:" + destination);
				}
				else{
					Log.d("SafeFunctions:UpdateAppThread:run", "update apk success " + apkPath + ", destination:" + destination);
					
					if(container){
						// add App to History
						String containerSaveTag = KnoxFunctions.getInstance().getContainerSaveTag();
						// APKParser reads the package name from the file, since this thread is
						// given only a path.
						APKParser apkp = new APKParser(apkPath, ApptecClientService.instance);
						ApptecAppManagement.saveInstalledAppInHistory(apkp.getPackageName(), containerSaveTag);	
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			sem.release();
		}


	}
}
