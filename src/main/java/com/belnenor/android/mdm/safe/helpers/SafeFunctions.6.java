package com.belnenor.android.mdm.safe.helpers;

import android.app.enterprise.Account;
import android.app.enterprise.ApnSettings;
import android.app.enterprise.ApnSettingsPolicy;
import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.ExchangeAccountPolicy;
import android.util.Log;
import com.belnenor.android.mdm.safe.model.ApptecProfile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import org.json.JSONObject;

public class SafeFunctions {

    /** api level of samsung's safe library */
    private int safeVersion = -1;


    private EnterpriseDeviceManager edm;


    /**
     * applies the APN settings of the compare result and keeps track of the created APN ids
     * @param cr
     */
    public void processApnSettings(ApptecProfile.CompareResult cr) {

        if (!isInited())
            return;

        ApnSettingsPolicy asp = edm.getApnSettingsPolicy();

        // A missing data map is treated as empty, so every stored APN is then queued for deletion.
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

        // Any stored APN whose form id is no longer in the profile data is queued for deletion,
        // even if the compare result did not list it. The caller's deleted vector is modified in
        // place.
        for (Iterator<String> i = idToApnId.keys(); i.hasNext(); ) {
            String formId = i.next();
            if(!data.containsKey(formId))
                deleted.add(formId);
        }

        try {
            // Adding to deleted here happens before iteration starts, so the loop never sees a
            // concurrent modification. A failed deleteApn keeps the mapping, so the next run
            // retries the same APN.
            for (Iterator<String> cit = deleted.iterator(); cit.hasNext(); ) {
                String formId = cit.next();

                if(idToApnId.has(formId)){
                    long apnId = idToApnId.getLong(formId);
                    boolean delSucc = asp.deleteApn(apnId);
                    if(delSucc){
                        idToApnId.remove(formId);
                    }

                }

            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // The changed and notChanged loops push ids into added. That is why the added loop must
        // run last: it creates whatever the earlier steps could not update or could not find.
        try {
            for (Iterator<String> cit = changed.iterator(); cit.hasNext(); ) {
                String formId = cit.next();

                if(idToApnId.has(formId)){
                    long apnId = idToApnId.optLong(formId, -1);

                    if(!data.containsKey(formId))
                        continue;

                    ApnSettings currentApn = asp.getApnSettings(apnId);


                    if(currentApn != null) {

                        ApnSettings newApn = getApnSettings(data.get(formId), apnId);

                        if(newApn != null) {
                            boolean succUpdate = asp.updateApnSettings(newApn);
                            // An APN that cannot be updated is removed, and its mapping is dropped
                            // only when the removal succeeds. It is not recreated in this run.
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
                        // The device no longer knows this APN id, so the stale mapping is dropped
                        // and the form is recreated in the added loop.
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


                // An unchanged form without a stored APN id is recreated, as long as the profile
                // still carries its data.
                if(!idToApnId.has(formId)) {
                    if(data.containsKey(formId))
                        added.add(formId);
                    continue;
                }
                long apnId = idToApnId.optLong(formId, -1);

                ApnSettings currentApn = asp.getApnSettings(apnId);

                if(currentApn != null) {

                    HashMap<String, String> formData = data.get(formId);


                    // The preferred flag is reapplied on every run, so it wins back preference if
                    // something else took it.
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

                // An id of 0 asks the policy to create a new APN rather than update an existing
                // one.
                ApnSettings newApn = getApnSettings(formData, 0);

                if(newApn != null) {
                    long newApnId = asp.createApnSettings(newApn);

                    // Only a successful create is recorded. The value -1 marks a failed create and
                    // is never stored.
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

        // Saved once at the end, after all four loops, so every remove and put from this run is
        // persisted together.
        JSONSaver.saveCollection("samsung-apns", idToApnId);



    }







    /**
     * @see SafeFunctions#deleteAllExchangeAccounts(android.app.enterprise.ExchangeAccountPolicy, String, boolean)
     */
    public void deleteAllExchangeAccounts(){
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


        // The save tag is prefixed to the store names. An empty tag selects the default stores.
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
        // The keys are copied first so that entries can be removed from idToAccId while looping.
        for (Iterator<String> i = idToAccId.keys(); i.hasNext(); )
            storedIds.add(i.next());

        for (String formId : storedIds) {

            try {

                long accId = idToAccId.getLong(formId);

                boolean successDelete = eap_.deleteAccount(accId);
                if(successDelete) {
                    // The broadcast is sent only after a successful delete. The email variant
                    // below sends it after every attempt.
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
        // With deleteAll set, every account on the policy is removed whatever the result, and the
        // stored map is reset. The earlier per-id loop has already dropped its deleted entries.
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


        // Pending accounts exist only from SAFE level 4000 on. Older versions stop after saving
        // the account map.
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

                // This line runs only when removePendingAccount did not throw. A failure leaves
                // the entry stored for a later run.
                pendingsExchangeAccs.remove(formId);


            } catch (Exception e) {
            }
        }
        // With deleteAll set, the pending store is cleared even when some removals failed.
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
                boolean successDelete = eap_.deleteAccount(accId);
                // The broadcast is sent even when the delete fails, unlike the exchange variant.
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
        JSONObject pendingsExchangeAccs = JSONSaver.getCollection(saveTag + "samsung-pending-email");

        // an entry whose removal fails stays stored
        Vector<String> pendingIds = new Vector<String>();
        for (Iterator<String> i = pendingsExchangeAccs.keys(); i.hasNext(); )
            pendingIds.add(i.next());

        for (String formId : pendingIds) {

            try {
                JSONObject pendingacc = pendingsExchangeAccs.getJSONObject(formId);

                // Pending email accounts are keyed by address, incoming protocol and incoming
                // address, which differs from the four exchange fields.
                eap_.removePendingAccount(pendingacc.getString("address"), pendingacc.getString("incomingProtocol"), pendingacc.getString("incomingAddress"));

                pendingsExchangeAccs.remove(formId);


            } catch (Exception e) {
            }
        }
        if(deleteAll) {
            pendingsExchangeAccs = new JSONObject();
        }

        JSONSaver.saveCollection(saveTag + "samsung-pending-email", pendingsExchangeAccs);

    }




    public void processExchangeSettings(ApptecProfile.CompareResult cr){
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

        HashMap<String,HashMap<String, String>> data = cr.data;
        if(data == null)
            data = new HashMap<>();

        // old account ids
        JSONObject idToAccId = JSONSaver.getCollection(saveTag + "samsung-exchange");

        JSONObject pendingsExchangeAccs = JSONSaver.getCollection(saveTag + "samsung-pending-exchange");

        // The SAFE level decides below whether a failed add is tracked as pending (4000 and up) or
        // just logged.
        int safeVersion = ApptecDeviceInfo.isSamsungSafeInstalled(null);

        // currently installed accounts
        Account[] currentAccounts = asp.getAllEASAccounts();
        if(currentAccounts == null)
            currentAccounts = new Account[]{};



        // we need to check whether the pending accounts have been added as a normal account
        Vector<String> removePendingAccs = new Vector<String>();

        // A pending account that now shows up on the device with the same email is promoted to a
        // real account id. Removal is deferred so the keys iterator is not changed while it is in
        // use.
        for (Iterator<String> i = pendingsExchangeAccs.keys(); i.hasNext(); ) {
            String formId = i.next();

            try{
                JSONObject pendingAccInfos = pendingsExchangeAccs.getJSONObject(formId);

                // entries without a server are skipped
                pendingAccInfos.getString("server");
                String email  = pendingAccInfos.getString("email");

                for (int c = 0; c < currentAccounts.length; c++) {
                    Account ca = currentAccounts[c];

                    if(ca.mEmailAddress.equals(email)){
                        idToAccId.put(formId, ca.mId);
                        removePendingAccs.add(formId);
                    }
                }



            }catch(Exception e){
                e.printStackTrace();
            }
        }

        for(Iterator<String> i = removePendingAccs.iterator(); i.hasNext(); ){
            String key = i.next();
            pendingsExchangeAccs.remove(key);
        }




        // compare result
        Vector<String> deleted = cr.deleted;
        Vector<String> changed = cr.changed;
        Vector<String> added = cr.added;
        Vector<String> notChanged = cr.notChanged;

        // As with APNs, stored accounts that are missing from the profile data are queued for
        // deletion.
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
                    boolean delSucc = asp.deleteAccount(accId);
                    if(delSucc){
                        idToAccId.remove(formId);
                    }

                }else{

                    // An id that is only pending has no account id to delete. On SAFE 4000 and up,
                    // the pending request is withdrawn using the profile fields. The local entry
                    // is dropped either way.
                    if(pendingsExchangeAccs.has(formId)) {

                        if(safeVersion >= 4000){
                            // The profile data for a deleted form may be absent. A null here
                            // throws, and the rest of the deleted loop is abandoned.
                            HashMap<String, String> accInfo = data.get(formId);

                            if(accInfo.containsKey("server") && accInfo.containsKey("email") && accInfo.containsKey("domain") && accInfo.containsKey("username")) {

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

                if(idToAccId.has(formId)){
                    long accId = idToAccId.optLong(formId, -1);

                    if(!data.containsKey(formId))
                        continue;

                    Account currentAcc = asp.getAccountDetails(accId);

                    if(currentAcc != null) {

                        // The account is updated in place using the existing account id.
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

                    // The default flag is reapplied each run, and the account is then updated
                    // again with the current data.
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

                long newAccId = addExchangeAccount(asp, formId, formData, false);

                // When the add fails, an account with the same email already on the device is
                // adopted as the form's account. This prevents a duplicate from being created on
                // every run.
                if(newAccId < 0 && formData.containsKey("email")) {
                    // the acc could already be there without having been added to the json file yet => search for the email address

                    Account[] s = asp.getAllEASAccounts();
                    if(s == null)
                        s = new Account[]{};

                    String emailAd = formData.get("email");

                    for (int c = 0; c < s.length; c++) {
                        Account ca = s[c];

                        // Email matching here ignores case, while the pending check above is
                        // case-sensitive.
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


                // Below SAFE 4000, a negative id means failure. Otherwise the id is stored and may
                // be made the default.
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
                    // From SAFE 4000 on, a returned id of 0 is treated as a pending account. The
                    // four identity fields are saved so the account can later be matched or
                    // removed.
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

        // Sent once after all changes. A failure here does not prevent the state from being saved.
        try{
            asp.sendAccountsChangedBroadcast();
        }catch (Exception e){
            e.printStackTrace();
        }

        // Both stores are written at the end. Pending entries promoted at the start are saved as
        // real ids here.
        JSONSaver.saveCollection(saveTag + "samsung-pending-exchange", pendingsExchangeAccs);
        JSONSaver.saveCollection(saveTag + "samsung-exchange", idToAccId);



    }

    /**
     * see {@link SafeFunctions#processEmailSettings(ApptecProfile.CompareResult, EmailAccountPolicy, String)}
     */
    public void processEmailSettings(ApptecProfile.CompareResult cr) {

        processEmailSettings(cr, null, null);

    }

}
