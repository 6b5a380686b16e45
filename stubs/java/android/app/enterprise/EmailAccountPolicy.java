/*
 * Stand-in for Samsung SAFE's android.app.enterprise.EmailAccountPolicy (device or KNOX container).
 * Not the real SDK: accounts are created at once and kept in StandInDevice.Space.emailAccounts;
 * all values are in Space.accountSettings by account id, the default account in Space.settings
 * "EmailAccountPolicy.defaultAccount". From SAFE 4.0 ("standin.safe.version" >= 4000) the full
 * addNewAccount answers 0 (pending), and the account's id follows a second later in the broadcast
 * "edm.intent.action.EMAIL_ACCOUNT_ADD_RESULT" (status "0", email_id, protocol, receive_host,
 * account_id) from the main looper, as the mail app reports (StandInDevice.reportLater).
 */
package android.app.enterprise;

import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Samsung's EmailAccountPolicy configures accounts in the device's mail app, but this stub keeps
 * them only in the Space's maps, so nothing outside that Space sees them.
 */
public class EmailAccountPolicy {

    private final StandInDevice.Space space;

    public EmailAccountPolicy(StandInDevice.Space space) {
        this.space = space;
    }

    public long addNewAccount(String emailAddress, String inProtocol, String inServerAddress, int inPort,
            String inLogin, String inPassword, String outProtocol, String outServerAddress, int outPort,
            String outLogin, String outPassword) {
        if (emailAddress == null || inProtocol == null || inServerAddress == null || outServerAddress == null) {
            return -1;
        }
        long existing = getAccountId(inLogin, inServerAddress, inProtocol);
        if (existing > 0) {
            return existing;
        }
        Map<String, Object> v = new LinkedHashMap<String, Object>();
        v.put("emailAddress", emailAddress);
        v.put("inProtocol", inProtocol);
        v.put("inServerAddress", inServerAddress);
        v.put("inPort", inPort);
        v.put("inLogin", inLogin);
        v.put("inPassword", inPassword);
        v.put("outProtocol", outProtocol);
        v.put("outServerAddress", outServerAddress);
        v.put("outPort", outPort);
        v.put("outLogin", outLogin);
        v.put("outPassword", outPassword);
        return space.addAccount(space.emailAccounts, emailAddress, v);
    }

    public long addNewAccount(String emailAddress, String inProtocol, String inServerAddress, int inPort,
            String inLogin, String inPassword, String outProtocol, String outServerAddress, int outPort,
            String outLogin, String outPassword, boolean outSSL, boolean outTLS, boolean outAcceptAllCertificates,
            boolean inSSL, boolean inTLS, boolean inAcceptAllCertificates, String signature, boolean notify) {
        long id = addNewAccount(emailAddress, inProtocol, inServerAddress, inPort, inLogin, inPassword,
                outProtocol, outServerAddress, outPort, outLogin, outPassword);
        if (id > 0) {
            Map<String, Object> v = space.accountSettings.get(id);
            v.put("outSSL", outSSL);
            v.put("outTLS", outTLS);
            v.put("outAcceptAllCertificates", outAcceptAllCertificates);
            v.put("inSSL", inSSL);
            v.put("inTLS", inTLS);
            v.put("inAcceptAllCertificates", inAcceptAllCertificates);
            v.put("signature", signature);
            v.put("notify", notify);
            if (EnterpriseDeviceManager.readVersion(EnterpriseDeviceManager.SAFE_VERSION_PROPERTY, 5400) >= 4000) {
                Intent result = new Intent("edm.intent.action.EMAIL_ACCOUNT_ADD_RESULT");
                result.putExtra("status", "0");
                result.putExtra("email_id", emailAddress);
                result.putExtra("protocol", inProtocol);
                result.putExtra("receive_host", inServerAddress);
                result.putExtra("account_id", String.valueOf(id));
                space.device.reportLater(result);
                return 0;
            }
        }
        return id;
    }

    /** The stand-in makes accounts at once, so there is nothing pending to remove. */
    public void removePendingAccount(String emailAddress, String inProtocol, String inServerAddress) {
    }

    /** Recorded only. */
    public void sendAccountsChangedBroadcast() {
        // The library call sends a broadcast, but this stub sends nothing and only records the
        // call.
        space.device.record("email sendAccountsChangedBroadcast");
    }

    public boolean deleteAccount(long id) {
        return space.deleteAccount(space.emailAccounts, id);
    }

    public Account getAccountDetails(long id) {
        return space.emailAccounts.get(id);
    }

    /** The id of the account with this incoming login, server and protocol; 0 if there is none. */
    public long getAccountId(String login, String serverAddress, String protocol) {
        synchronized (space.emailAccounts) {
            for (Long id : space.emailAccounts.keySet()) {
                Map<String, Object> v = space.accountSettings.get(id);
                if (same(v.get("inLogin"), login) && same(v.get("inServerAddress"), serverAddress)
                        && same(v.get("inProtocol"), protocol)) {
                    return id;
                }
            }
        }
        return 0;
    }

    private static boolean same(Object stored, String value) {
        return stored == null ? value == null : ((String) stored).equalsIgnoreCase(value);
    }

    public Account[] getAllEmailAccounts() {
        return space.allAccounts(space.emailAccounts);
    }

    public boolean setAsDefaultAccount(long id) {
        return space.emailAccounts.containsKey(id) && space.set("EmailAccountPolicy.defaultAccount", id);
    }

    private boolean set(long id, String key, Object value) {
        return space.setAccount(space.emailAccounts, id, key, value);
    }

    public boolean setInComingServerSSL(boolean enable, long id) { return set(id, "inSSL", enable); }
    public boolean setOutGoingServerSSL(boolean enable, long id) { return set(id, "outSSL", enable); }
    public boolean setSignature(String signature, long id) { return set(id, "signature", signature); }
    public boolean setAlwaysVibrateOnEmailNotification(boolean enable, long id) { return set(id, "alwaysVibrate", enable); }
    public boolean setInComingServerPort(int port, long id) { return set(id, "inPort", port); }
    public boolean setInComingServerPassword(String password, long id) { return set(id, "inPassword", password); }
    public boolean setInComingServerAcceptAllCertificates(boolean accept, long id) { return set(id, "inAcceptAllCertificates", accept); }
    public boolean setOutGoingServerPort(int port, long id) { return set(id, "outPort", port); }
    public boolean setOutGoingServerPassword(String password, long id) { return set(id, "outPassword", password); }
    public boolean setOutGoingServerAcceptAllCertificates(boolean accept, long id) { return set(id, "outAcceptAllCertificates", accept); }
}
