/*
 * Stand-in for Samsung SAFE's android.app.enterprise.ExchangeAccountPolicy (device or KNOX
 * container). Not the real SDK: accounts are created at once (the same e-mail address, user and
 * server again gives the existing account) and kept in StandInDevice.Space.easAccounts; all values
 * are in Space.accountSettings by account id, the default account in Space.settings
 * "ExchangeAccountPolicy.defaultAccount". From SAFE 4.0 ("standin.safe.version" >= 4000)
 * addNewAccount answers 0 (pending), and the account's id follows a second later in the broadcast
 * "edm.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT" (status "0", email_id, server_host, account_id)
 * from the main looper, as the mail app reports (StandInDevice.reportLater).
 */
package android.app.enterprise;

import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExchangeAccountPolicy {

    private final StandInDevice.Space space;

    public ExchangeAccountPolicy(StandInDevice.Space space) {
        this.space = space;
    }

    public long addNewAccount(String displayName, String emailAddress, String user, String domain,
            int syncLookback, int syncInterval, boolean isDefault, String senderName, String protocolVersion,
            String signature, boolean vibrateAlways, boolean vibrateSilent, String serverHost, boolean useSSL,
            boolean useTLS, boolean acceptAllCertificates, String password, String pathPrefix) {
        if (emailAddress == null || user == null || serverHost == null) {
            return -1;
        }
        synchronized (space.easAccounts) {
            for (Long id : space.easAccounts.keySet()) {
                Map<String, Object> old = space.accountSettings.get(id);
                if (emailAddress.equals(old.get("emailAddress")) && user.equals(old.get("user"))
                        && serverHost.equals(old.get("serverHost"))) {
                    return reported(id, emailAddress, serverHost);
                }
            }
        }
        Map<String, Object> v = new LinkedHashMap<String, Object>();
        v.put("displayName", displayName);
        v.put("emailAddress", emailAddress);
        v.put("user", user);
        v.put("domain", domain);
        v.put("syncLookback", syncLookback);
        v.put("syncInterval", syncInterval);
        v.put("senderName", senderName);
        v.put("protocolVersion", protocolVersion);
        v.put("signature", signature);
        v.put("vibrateAlways", vibrateAlways);
        v.put("vibrateSilent", vibrateSilent);
        v.put("serverHost", serverHost);
        v.put("useSSL", useSSL);
        v.put("useTLS", useTLS);
        v.put("acceptAllCertificates", acceptAllCertificates);
        v.put("password", password);
        v.put("pathPrefix", pathPrefix);
        long id = space.addAccount(space.easAccounts, emailAddress, v);
        if (isDefault) {
            setAsDefaultAccount(id);
        }
        return reported(id, emailAddress, serverHost);
    }

    /** Before SAFE 4.0 the id; from 4.0 on 0, and the id follows in the result broadcast. */
    private long reported(long id, String emailAddress, String serverHost) {
        if (EnterpriseDeviceManager.readVersion(EnterpriseDeviceManager.SAFE_VERSION_PROPERTY, 5400) < 4000) {
            return id;
        }
        Intent result = new Intent("edm.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT");
        result.putExtra("status", "0");
        result.putExtra("email_id", emailAddress);
        result.putExtra("server_host", serverHost);
        result.putExtra("account_id", String.valueOf(id));
        space.device.reportLater(result);
        return 0;
    }

    /** The stand-in makes accounts at once, so there is nothing pending to remove. */
    public void removePendingAccount(String emailAddress, String user, String domain, String serverHost) {
    }

    /** Recorded only. */
    public void sendAccountsChangedBroadcast() {
        space.device.record("exchange sendAccountsChangedBroadcast");
    }

    public boolean deleteAccount(long id) {
        return space.deleteAccount(space.easAccounts, id);
    }

    public Account getAccountDetails(long id) {
        return space.easAccounts.get(id);
    }

    public Account[] getAllEASAccounts() {
        return space.allAccounts(space.easAccounts);
    }

    public boolean setAsDefaultAccount(long id) {
        return space.easAccounts.containsKey(id) && space.set("ExchangeAccountPolicy.defaultAccount", id);
    }

    private boolean set(long id, String key, Object value) {
        return space.setAccount(space.easAccounts, id, key, value);
    }

    public boolean setSignature(String signature, long id) { return set(id, "signature", signature); }
    public boolean setAcceptAllCertificates(boolean accept, long id) { return set(id, "acceptAllCertificates", accept); }
    public boolean setSSL(boolean enable, long id) { return set(id, "useSSL", enable); }
    public boolean setPassword(String password, long id) { return set(id, "password", password); }
    public boolean setPastDaysToSync(int days, long id) { return set(id, "syncLookback", days); }
    public boolean setAlwaysVibrateOnEmailNotification(boolean enable, long id) { return set(id, "vibrateAlways", enable); }
    public boolean setSilentVibrateOnEmailNotification(boolean enable, long id) { return set(id, "vibrateSilent", enable); }
    public boolean setSyncInterval(int minutes, long id) { return set(id, "syncInterval", minutes); }

    public boolean setSyncSchedules(int peak, int offPeak, int roaming, long id) {
        return set(id, "peakSyncInterval", peak) && set(id, "offPeakSyncInterval", offPeak) && set(id, "roamingSync", roaming);
    }

    /** days: weekday bitmask (127 = all days); start and end in minutes of the day. */
    public boolean setSyncPeakTimings(int days, int startMinute, int endMinute, long id) {
        return set(id, "peakDays", days) && set(id, "peakStartMinute", startMinute) && set(id, "peakEndMinute", endMinute);
    }
}
