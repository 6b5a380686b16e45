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

public class SafeFunctions {
	private static SafeFunctions instance = new SafeFunctions();
	private EnterpriseDeviceManager edm;
	private boolean initCalled = false;
	private String TAG = "SafeFunctions";
	private int safeVersion = -1;
	private String credentialStorePassword = "CHANGE_ME";
    private Semaphore activateSemaphore = new Semaphore(1);
    private long lastSafeActivationTry = -1;
    private int isSafeActivated = -1;
    private long lastActivityBroadcastSent = 0;
    private HashMap<String,InstallAppThread> installApkThreadMap = new HashMap<String, InstallAppThread>(5);
    private Semaphore sem = new Semaphore(1);
    
	private SafeFunctions(){

	}
		
	public static SafeFunctions getInstance() {
		return instance;
	}
	
	public static void resetInstance(){
		 instance = new SafeFunctions();
	}
	
	private boolean isSafeActivatedForDevicesWithSafe40OrGreater() {

        // Only a positive result is cached. A disabled status (0) is probed again on every call,
        // so activation done later elsewhere is picked up without a reset.
        if (isSafeActivated == 1) {
            return true;
        }

        boolean ret = true;
        try {
            // A cheap inventory call is used as a probe: if the interface throws, the SAFE license
            // is treated as not active.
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
	
	
	public boolean isSafeActivated(Context context) {
        boolean ret = false;
        if (!ApptecDeviceInfo.isDeviceAdminEnabled(context)) {
            return false;
        }

        // isDeviceAdminEnabled has already been called with the original context before this
        // fallback, so a null context reaches that check first.
        if (context == null && ApptecClientService.instance != null) {
            context = ApptecClientService.instance;
        }
        if (context == null) {
            return false;
        }

        // The dedicated safe package is always treated as activated. Other packages are only
        // checked on SAFE 4.0 or higher (safeVersion >= 4000), and below that they report false.
        if (context.getApplicationInfo().packageName.equals("com.belnenor.android.mdm.safe")) {
            ret = true;
        } else {
            if (safeVersion >= 4000) {
                ret = isSafeActivatedForDevicesWithSafe40OrGreater();
            }
        }

        return ret;
    }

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

        int knoxVersion = ApptecDeviceInfo.isSamsungKnoxInstalled(c);
        // KNOX activation is attempted at most while fewer than 2 attempts were made. After that
        // the check is skipped, and SAFE activation continues either way.
        if (knoxVersion >= 2000) {
            // check KNOX activation status
            Log.d(TAG, "check KNOX status");

            int attemptcount = KnoxFunctions.getActivationAttemptCount();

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

        // Non-blocking gate: if another activation already holds the permit, this call reports
        // true without starting a second thread. The permit is released here only on the cooldown
        // path; otherwise it stays taken, so whatever ends the started thread's work has to
        // release it or no later activation can run.
        if (!activateSemaphore.tryAcquire()) return true;
	
		   // check cooldown
        long now = System.currentTimeMillis();
        // Cooldown is 15 minutes (900000 ms) between activation attempts unless ignoreCooldown is
        // set. lastSafeActivationTry starts at -1, so the first call always passes.
        if (!ignoreCooldown && now - lastSafeActivationTry < 900000L) {
            long cooldownInMilliseconds = 900000L - (now - lastSafeActivationTry);
            // Integer division happens before Math.round, so minutes are truncated. For example,
            // 119999 ms left gives 1 minute, and 59999 ms gives 0, which falls through to the
            // seconds message.
            int cooldownInMinutes = Math.round(cooldownInMilliseconds / 1000 / 60);
            if (cooldownInMinutes == 0) {
                int cooldownInSeconds = Math.round(cooldownInMilliseconds / 1000);
                Log.v("BelneNor: SafeFunctions", "Can't activate safe, cooldown in " + cooldownInSeconds + " seconds");
            } else {
                Log.v("BelneNor: SafeFunctions", "Can't activate safe, cooldown in " + cooldownInMinutes + " minutes");
            }
            activateSemaphore.release();
            return false;
        }

        // The timestamp is stored before the thread starts, so the cooldown counts from the
        // attempt, not from its outcome.
        lastSafeActivationTry = now;
        ActivateSafeThread st = new ActivateSafeThread(c);
        st.start();

        return true;

    }
	
	public void uninit(){
		this.initCalled = false;
	}
	
	/**
	 * Idempotent once it succeeds. Later calls return true without re-checking admin state or
	 * version until uninit clears the flag.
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
		// 0 and -1 both mean SAFE was not detected. Leaving early keeps edm unset, so no policy
		// call can run.
		if(this.safeVersion == 0 || this.safeVersion == -1){
			Log.e("BelneNor: SafeFunctions", "Couldn't init Samsung Safe, Safe not found on device");
			return false;
		}
		
		// get function object
		this.edm = (EnterpriseDeviceManager)c.getSystemService("enterprise_policy"); 

        final String ownPackageName = c.getApplicationInfo().packageName;
		// The plain mdm package may use SAFE only from 4.0 onward, and only after license
		// activation. Any package other than the two listed is refused.
		if(ownPackageName.equals("com.belnenor.android.mdm") && this.safeVersion < 4000){
			Log.e("BelneNor: SafeFunctions", "Safe functions are not available for com.apptec.360.android.mdm use com.apptec.360.android.mdm.safe");
            return false;
		}else if(ownPackageName.equals("com.belnenor.android.mdm") && this.safeVersion >= 4000){
            if (!isSafeActivatedForDevicesWithSafe40OrGreater()) {
                // send broadcast to start safe activation
                long now = System.currentTimeMillis();
                long tilllast = now - lastActivityBroadcastSent;
                // Activation broadcasts are throttled to one per 5 seconds, so repeated init calls
                // don't flood the receiver. init still returns false until activation is seen.
                if (lastActivityBroadcastSent == 0 || tilllast > 5000) {
                    Log.d("BelneNor: SafeFunctions", "Broadcast SAFE Activation Request");
                    Intent intent = new Intent();
                    intent.setAction("com.belnenor.android.mdm.safe.ACTIVATESAFE");
                    c.sendBroadcast(intent);
                    lastActivityBroadcastSent = now;
                }

                return false;
            }

        }else if(!ownPackageName.equals("com.belnenor.android.mdm.safe")) {
            Log.e("BelneNor: SafeFunctions", "Access not granted for package " + c.getApplicationInfo().packageName + " with SAFE version " + safeVersion);
            return false;
        }else{
            Log.v("BelneNor: SafeFunctions", "Access granted for com.belnenor.android.mdm.safe");
        }
		
		// initCalled is set only after every gate has passed, so getEDM and all policy methods
		// return a neutral value until then.
		this.initCalled = true;
		return true;
	}
	
	private boolean isInited(){
		return this.initCalled;
	}
	
	public EnterpriseDeviceManager getEDM(){
		// Returns null rather than an uninitialised manager, so callers must handle null.
		return this.isInited()?this.edm:null;
	}
	
	public int getSafeVersion (){
        return this.safeVersion;
    }

    public boolean enableGPS (){
        // GPS and mock-location control need SAFE 3.0 or higher (safeVersion >= 3000).
        if(!this.isInited() || this.safeVersion < 3000){
                return false;
        }
        return this.edm.getLocationPolicy().startGPS(true);
    }

    public boolean disbaleGPS (){
        if(!this.isInited() || this.safeVersion < 3000){
                return false;
        }
        LocationPolicy lp = this.edm.getLocationPolicy();
        return lp.startGPS(false);
    }


    public boolean disbaleMockLocations ()
    {
        if (!isInited() ||
                safeVersion < 3000) return false;

        RestrictionPolicy rp = edm.getRestrictionPolicy();
        return rp.setMockLocation(false);
    }

    /**
     * Removes every VPN profile recorded under "samsung-vpns", then drops the whole record. An
     * entry that fails to parse is skipped, but it is still forgotten when the collection is
     * deleted.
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
     * Same pattern as deleteAllVpns: the stored values are APN ids read as longs, and the
     * collection is removed even if some deletes were skipped.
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
     * Returns def for null or non-numeric input instead of throwing.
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
     * Callback for the result of an email account setup. Passing eap and saveTag both null selects
     * the device-level policy with an empty saveTag. A container is selected by passing its own
     * policy and tag, and the tag prefixes every stored collection name. Status "0" means created;
     * other codes only log and may show a toast.
     */
    public void processCreatedEmailAccount(EmailAccountPolicy eap, String saveTag, String status, String emailAddress, String serverAddress, String incomingProtocol, String _id){
        if(!this.isInited()){
            Log.e("SafeFunctions:processCreatedEmailAccount", "safe is not inited");
            return;
        }
        // Exactly one null argument is rejected below. The default is applied only when both are
        // null.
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
                    // A pending entry matches on address, incoming protocol and server together.
                    // The first match wins.
                    if(acc.getString("address").equals(emailAddress) && acc.getString("incomingProtocol").equals(incomingProtocol) && acc.get("incomingAddress").equals(serverAddress)){
                        emailAccs.put(keyIdentifier, _id);
                        rCorrectMail = keyIdentifier;
                        correctKey = keyIdentifier;
                        matchingPendingAccFound = true;
                        break;
                    }
                } catch (JSONException e) {
                }
            }
            // correctKey stays "" when nothing matched, so this removes an entry only if a match
            // was found, unless a key is literally "".
            if(pendingsEmailAccs.has(correctKey)){
                pendingsEmailAccs.remove(correctKey); 
                ApptecCredentialRequest.removeRequest(rCorrectMail);
            }
            if(!matchingPendingAccFound) {
                Log.d("BelneNor: SAFE", "Couldn't find pending email entry for " + emailAddress + " and server " + serverAddress);
                // Falls back to the KNOX container only from the device-level call (empty
                // saveTag). The recursive call passes a non-empty tag, so it cannot recurse again.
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
            // Keys containing "knox" look up settings in the KNOX list instead of the device list.
            if(rCorrectMail.toLowerCase().contains("knox")){
                arrayIdentifier = "knoxemailaccslist";
            }
          
            String b64data = ApptecPreferences.getPreference(arrayIdentifier, "");
            try {
                String data = new String(Base64.decode(b64data, Base64.DEFAULT), "UTF8");
                HashMap<String,HashMap<String,String>> ret = ApptecProfile.unserializeJSONArrayAndConvertIntoHashMap(data);

                if(ret.containsKey(rCorrectMail)){
                    // _id must be numeric. A parse failure lands in the catch below, and the
                    // collections are still saved.
                    long accId = Long.parseLong(_id);
                    this.changeEmailAccount(eap, ret.get(rCorrectMail), accId);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }        
            // Both collections are saved only on the success path, after the pending entry was
            // moved into the created set.
            JSONSaver.saveCollection(saveTag + "samsung-email", emailAccs);
            JSONSaver.saveCollection(saveTag + "samsung-pending-email", pendingsEmailAccs);
        }else if(status.equals("1")){
            Log.e("BelneNor: SAFE", "eMail Account " + emailAddress+" couldn't be created by eMail app, Activation error for setup result intent or fail due to delete result intent");
            String toastText = "AppTec eMail Setup: Intent Error";
            // Uses the service instance directly, so these toasts need ApptecClientService to be
            // running.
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
        // Runs for every status that reaches here, but not for the early returns in the no-match
        // path.
        ApptecProfile.setLastProfile();
    }
    
    /**
     * Exchange variant of processCreatedEmailAccount. Matching uses server and email only, and
     * status codes 4 to 6 add Exchange-specific errors.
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
            // Same no-match guard as in the email flow: with no match, correctKey is "".
            if(pendingsExAccs.has(correctKey)){
                pendingsExAccs.remove(correctKey); 
                ApptecCredentialRequest.removeRequest(rCorrectMail);
            }
            if(!matchingPendingAccFound)         {
                Log.d("BelneNor: SAFE", "Couldn't find pending entry for " + emailAddress + " and server " + serverAddress);
                // Container retry happens only at device level, so recursion is at most one level
                // deep.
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
            
            // The created and pending sets are written back only when a match was found.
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

}
