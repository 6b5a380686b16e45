package com.belnenor.android.mdm.safe.helpers;
import android.app.enterprise.Account;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import com.belnenor.android.mdm.safe.model.ApptecLogging;
import com.belnenor.android.mdm.safe.model.ApptecProfile;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SafeFunctions {

    private EnterpriseDeviceManager edm;

    private int safeVersion = -1;

    private HashMap<String, InstallAppThread> installApkThreadMap = new HashMap<String, InstallAppThread>(5);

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
        HashMap<String, HashMap<String, String>> list = cr.data;

        if (list == null)
            list = new HashMap<>();

        JSONObject idToAccId = JSONSaver.getCollection(saveTag + "samsung-email");
        JSONObject pendingsEmailAccs = JSONSaver.getCollection(saveTag + "samsung-pending-email");
        // This local shadows the safeVersion field; the pending-account branches below use this
        // freshly queried value, while wipeDevice and getInstalledApps use the field.
        int safeVersion = ApptecDeviceInfo.isSamsungSafeInstalled(null);
        Account[] accs = settingsPolicy.getAllEmailAccounts();

        if (accs == null) {
            accs = new Account[0];
        }

        Vector<String> removeFromPending = new Vector<>();

        Iterator<String> it = pendingsEmailAccs.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                JSONObject pendingAcc = pendingsEmailAccs.getJSONObject(key);
                String address = pendingAcc.getString("address");
                String incomingLogin = pendingAcc.optString("incomingLogin", null);
                String incomingAddress = pendingAcc.getString("incomingAddress");
                String incomingProtocol = pendingAcc.getString("incomingProtocol");
                if (incomingProtocol.equals("0"))
                    incomingProtocol = "imap";
                else if (incomingProtocol.equals("1"))
                    incomingProtocol = "pop3";


                // Without a stored login the pending account can only be matched by email address
                // against the accounts already on the device; with a login, the policy is asked
                // for the id directly and only ids above zero count as found.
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

        // Keys are collected first and removed afterwards so the key iterator over
        // pendingsEmailAccs is not disturbed while it is walked.
        for (String string : removeFromPending) {
            pendingsEmailAccs.remove(string);
        }

        Vector<String> deleted = cr.deleted;
        Vector<String> changed = cr.changed;
        Vector<String> added = cr.added;
        Vector<String> notChanged = cr.notChanged;

        //add deleted accounts
        Iterator<String> i = idToAccId.keys();
        // Any stored form id that is no longer in the profile data is queued for deletion, so
        // accounts dropped from the profile are removed from the device.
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
                    // The mapping is dropped only on a successful delete, so a failed delete keeps
                    // the id and is tried again on the next run.
                    if (deleteSuccess) {
                        Log.v("BelneNor: SafeFunctions", "Successfully eMail " + formId + " with ID " + accId);
                        idToAccId.remove(formId);
                    }
                } else if (pendingsEmailAccs.has(formId)) {
                    if (safeVersion >= 4000) {
                        // settings can be null here when the form id came from idToAccId but is
                        // absent from list, which would throw and end the whole delete loop
                        // through the outer catch.
                        HashMap<String, String> settings = list.get(formId);
                        if (settings.containsKey("address") && settings.containsKey("incomingProtocol") && settings.containsKey("incomingAddress")) {
                            String protocol = settings.get("incomingProtocol");
                            if (protocol.equals("0"))
                                protocol = "imap";
                            else if (protocol.equals("1"))
                                protocol = "pop3";
                            Log.v("BelneNor: SafeFunctions", "Remove Pending Account" + formId);

                            settingsPolicy.removePendingAccount(settings.get("address"), protocol, settings.get("incomingAddress"));
                        }
                    }
                    // The pending entry is dropped even when the version check or key check
                    // skipped removePendingAccount.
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
                if (idToAccId.has(formId)) {
                    long accId = idToAccId.optLong(formId, -1);
                    if (list.containsKey(formId)) {

                        // If the device no longer knows the stored id, the mapping is dropped and
                        // the form is queued for re-creation instead of being changed.
                        Account accDetails = settingsPolicy.getAccountDetails(accId);
                        if (accDetails != null) {
                            Log.v("BelneNor: SafeFunctions", "Change eMail " + formId + " with ID " + accId);
                            changeEmailAccount(settingsPolicy, list.get(formId), accId);
                        } else {
                            Log.v("BelneNor: SafeFunctions", "Couldn't change eMail " + formId + " with ID " + accId + " try to recreate it");
                            idToAccId.remove(formId);
                            // Adding to added while iterating changed is fine because they are
                            // different vectors; the add loop below runs later and sees these
                            // entries.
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
            // Unchanged accounts are still re-applied and checked, so an account removed on the
            // device is recreated and the default flag is enforced again.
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
                        HashMap<String, String> settings = list.get(formId);
                        // settings can be null if the form id is in notChanged but not in list;
                        // the resulting exception ends this loop through the catch.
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

                    // A negative id with a login and address given means creation failed; the
                    // account may already exist on the device, so accs (read before any changes in
                    // this run) is searched by address, ignoring case, and its id adopted.
                    if (newAccId < 0 && settings.containsKey("incomingLogin") && settings.containsKey("address")) {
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
                                    // Only the first account with a matching address is checked,
                                    // whether or not its id lookup succeeds.
                                    break;
                                }
                            }
                        }
                    }

                    // With the queried version at 4000 or above, an id of 0 means the account is
                    // not yet created and is kept as pending, to be matched on a later run by the
                    // loop at the top. Stored protocol codes "0" and "1" are turned into "imap"
                    // and "pop3" first.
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
                        // Below version 4000 any non-negative id, including 0, is stored as the
                        // account id and may be made default.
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
            // Broadcast failures are caught so the two collections below are still saved.
            settingsPolicy.sendAccountsChangedBroadcast();
        } catch (Exception e){
            e.printStackTrace();
        }
        // Both collections are saved at the end of every run, so matches, deletions and new
        // pending entries persist even when a loop above stopped early.
        JSONSaver.saveCollection(saveTag + "samsung-pending-email", pendingsEmailAccs);
        JSONSaver.saveCollection(saveTag + "samsung-email", idToAccId);


    }

    public void installApp(String apkPath, String destination) {
        installApp(apkPath, false, destination);
    }

    public void installApp(String apkPath) {
        installApp( apkPath, false);
    }

    public void installApp(String apkPath, boolean noThread){
        installApp(apkPath, noThread, null);
    }

    public void installApp(String apkPath, boolean noThread, String destination) {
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
            // An entry younger than one hour, or a null entry, blocks a second install of the same
            // path; only after 60 * 60 * 1000 ms (3,600,000) is a new thread allowed. Nothing here
            // removes entries, so the map keeps growing per path.
            if (iat == null || System.currentTimeMillis() - iat.creationDate <= 60 * 60 * 1000) {//1 hour timeout
                Log.v("BelneNor: SafeFunctions", "apkPath " + apkPath + " is already in queue");
                return;
            } else {
                Log.e("SafeFunctions:installApp", "install app thread is created, but has timed out (1 hour)");
            }
        }
        InstallAppThread iat = new InstallAppThread(apkPath);
        iat.destination = destination;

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
        if (!isInited())
            return false;
        // Versions up to 1000 get no wipe; only a stored field above 1000 reaches the security
        // policy.
        if (safeVersion <= 1000)
            return false;
        try {

            SecurityPolicy sp = edm.getSecurityPolicy();
            // Flag 2 is used for a device wipe; wipeSDCardToo switches it to 3.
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
        if(!isInited())
            return null;
        if(safeVersion <= 1000)
            return null;

        long time = System.currentTimeMillis();

        ApplicationPolicy ap = edm.getApplicationPolicy();

        String[] allInstalledApps = ap.getInstalledApplicationsIDList();

        List<String> disabledApplications = null;
        // A null list from the policy becomes an empty list so contains() below never meets null.
        String[] disabledApplications2 = ap.getApplicationStateList(false);
        if(disabledApplications2 != null)
            disabledApplications = Arrays.asList(disabledApplications2);
        else
            disabledApplications = new ArrayList<String>(0);
        Log.d("dbg", ApptecFormat.implodeArray(disabledApplications2,","));
        int apilevel = Build.VERSION.SDK_INT;


        PackageManager pm = ApptecClientService.instance.getPackageManager();
        // The package manager is fetched before this check, but an empty or null app list returns
        // null with no JSON built.
        if(allInstalledApps == null || allInstalledApps.length == 0)
            return null;

        StringBuilder data = new StringBuilder();
        boolean first = true;
        data.append("[");
        Log.d("Belnenor dbg", "get info for all packages");
        for (String packagename : allInstalledApps) {
            boolean firstChangedToFalse = false;
            try {
                PackageInfo pi;
                StringBuilder psb = new StringBuilder();

                // The leading comma is decided before the entry is built; firstChangedToFalse lets
                // the catch below restore first, so a failed first entry does not leave a stray
                // comma.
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

                    // When the package manager doesn't know the package, flags 8704 are tried;
                    // success there marks it as uninstalled. A stub PackageInfo with versionCode
                    // -1 and the policy's version name (or "-1") is then reported instead.
                    pi = pm.getPackageInfo(packagename, 0);

                } catch (Exception e) {
                    if(disabledApplications.contains(packagename))
                        disabled = true;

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
                    String versionName = ap.getApplicationVersion(packagename);
                    if(versionName != null)
                        pi.versionName = versionName;
                    else
                        pi.versionName = "-1";

                    // stateUnknown is set only when the lookup failed and the package is not in
                    // the policy's disabled list.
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
                // Control characters are stripped from every string put in the hand-built JSON;
                // quotes and backslashes are not escaped.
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
                    String path = pi.applicationInfo.publicSourceDir;
                    // The size is reported in whole KB, falling back to sourceDir when
                    // publicSourceDir gives 0; for example 2,500,000 bytes becomes 2441. If File
                    // throws, nothing is appended for "as".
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
                    // The key "in" appears twice per entry, first for install time and here for
                    // the installer name, so a JSON reader keeping the last value sees only the
                    // installer.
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
            // The JSON array is UTF-8 encoded and sent as one-line Base64 (NO_WRAP) under the key
            // AT068; on an encoding failure null is returned.
            byte[] toEncode = ret.getBytes("UTF8");
            String encoded = new String(Base64.encode(toEncode, Base64.NO_WRAP), "UTF8");
            return new BasicNameValuePair("AT068", encoded);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ApptecLogging.log("error", "unable to save app list");
        }

        return null;

    }
}
