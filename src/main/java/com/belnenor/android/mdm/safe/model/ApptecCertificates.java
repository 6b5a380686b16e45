package com.belnenor.android.mdm.safe.model;

import android.util.Log;

import com.belnenor.android.mdm.safe.helpers.Hashing;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for everything related to certificates.
 * It enables us to install certificates and install trusted certificates.
 */
public class ApptecCertificates {
    /**
     * Both lists are keyed by the SHA-1 hash of the DER-encoded certificate, and each is persisted
     * as a JSON string in preferences.
     */
    private static JSONObject certInstallList; // a list of certificates that we mustinstall if the user grants permission
    private static JSONObject installedCerts; // a list of certificates that we already installed
    /**
     * Maps certificate hash to the AndroidCAStore alias seen on the last scan; only ever added to,
     * and cleared by resetCertCaches().
     */
    private static HashMap<String, String> installedCertAliases = new HashMap<>();
    /**
     * semaphore guards certInstallList, semaphore2 guards installedCerts; none of the shown
     * methods takes both at once.
     */
    private static Semaphore semaphore = new Semaphore(1, true);
    private static Semaphore semaphore2 = new Semaphore(1, true);
    private static long systemCertificateListUpdated = 0;
    public static final int TYPE_X509 = 0; // a certificate encoded with X509 encoding
    public static final int TYPE_PKCS12 = 1; // a certificate encoded with PKCS encoding, instead it's password protected
    public static final int ACTION_CONFIGURE_NOTHING = 10;
    public static final int ACTION_CONFIGURE_WIFI = 11;

    /**
     * adds a certificate to the list of certificates that we must import
     * @param certData The string representation of an already encoded certificate, e.g '-----BEGIN CERTIFICATE-----...'
     * @param certPassword The password of the ceertificate if needed
     * @param type The Certificate Type
     * @param action the action that must be executed when the certificate is successfully installed
     */
    public static void importCertificate(String certData, String certPassword, int type, int action) {
        promptUserToImportCertificate(certData, certPassword, type, action);
    }

    /**
     * Clears the in-memory caches so the next access reloads them from preferences and rescans the
     * system store.
     */
    public static void resetCertCaches() {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        certInstallList = null;
        installedCerts = null;
        installedCertAliases = new HashMap<>();
        semaphore.release();
    }

    public static boolean isCertificateInstalled(String certData, String certPassword, int type) {
        // Null and empty passwords are treated alike so both describe the same certificate.
        if (certPassword == null) {
            certPassword = "";
        }
        JSONObject cert;
        try {
            cert = new JSONObject();
            cert.put("cert", certData);
            cert.put("type", type);
            cert.put("pwd", certPassword);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        // getCertFilename returns null unless the cert is already in the installed list; either
        // check below then yields false.
        String certName = getCertFilename(cert);

        boolean installedInApp = isCertInstalled(certName);
        boolean installedInSystem = isCertInstalledInSystem(certName);

        // Both records are required: the app's own list and a matching user certificate in the
        // system store.
        return installedInApp && installedInSystem;
    }

    /**
     * adds a new certificate to the list of certificates the user is prompted to import
     * @param certData The string representation of an already encoded certificate, e.g '-----BEGIN CERTIFICATE-----...'
     * @param certPassword The password of the ceertificate if needed
     * @param type The Certificate Type
     * @param action the action that must be executed when the certificate is successfully installed
     */
    private static void promptUserToImportCertificate(String certData, String certPassword, int type, int action) {
        JSONObject cert = new JSONObject();
        if (certPassword == null) {
            certPassword = "";
        }
        try {
            cert.put("cert", certData);
            cert.put("type", type);
            cert.put("pwd", certPassword);
            cert.put("action", action);
            addCertificateToInstallList(cert);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * checks if there is a certificate we should prompt the user to install
     * @return the last certificate looked at in the install list, or null
     */
    public static JSONObject checkCertificates() {
        // get the list of certs that we must atempt to install

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
        try {
            if (certInstallList == null) {
                certInstallList = new JSONObject(ApptecPreferences.getPreference("CertInstallList", "{}"));
            }
            JSONObject cert = null;
            Iterator<String> it = certInstallList.keys();

            // Stops at the first cert still to be installed, so certs are offered one at a time in
            // key order; the returned cert is that pending one, or the last one removed if the
            // list is emptied, which the caller must tell apart.
            while (it.hasNext()) {
                String key = it.next();
                cert = certInstallList.getJSONObject(key);
                String certName = cert.getString("name");
                boolean installedInApp = isCertInstalled(certName);
                boolean installedInSystem = isCertInstalledInSystem(certName);

                // the cert is present in the system, but not yet recorded as installed by the app
                if (!installedInApp && installedInSystem) {
                    // Moved to the installed list only when a system alias is known; otherwise it
                    // is just dropped from the install list.
                    it.remove();
                    String internalName = installedCertAliases.get(certName);
                    if (internalName != null) {
                        cert.put("internalName", internalName);
                        addCertificateToInstalledList(cert);
                    }
                }
                // the cert is already installed and recorded
                else if (installedInApp && installedInSystem) {
                    it.remove();
                }
                else {
                    break;
                }
            }
            semaphore.release();
            // The removals are not written back to preferences here, so they persist only if a
            // later save rewrites CertInstallList.
            return cert;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            semaphore.release();
            return null;
        }
    }

    /**
     * checks if the API certificate is installed in the user certificate store
     * @param hash The unique certificate hash
     * @return true if the certificate is present in the user certificate storage, otherwise false
     */
    private static boolean isCertInstalledInSystem(String hash) {
        // A cached alias counts as installed without rescanning, so a cert removed from the system
        // still reads as present until resetCertCaches().
        if (installedCertAliases.containsKey(hash)) {
            return true;
        }
        else {
            long currentTime = System.currentTimeMillis();
            // Math.abs makes a clock moved backwards also trigger a rescan; the initial 0 makes
            // the first call always scan.
            long diff = systemCertificateListUpdated - currentTime;

            // the system store is scanned at most once per minute
            if (Math.abs(diff) >= 60000) {
                KeyStore ks;
                Enumeration<?> aliases;
                try
                {
                    boolean found = false;
                    ks = KeyStore.getInstance("AndroidCAStore");
                    ks.load(null, null);
                    aliases = ks.aliases();

                    while (aliases.hasMoreElements()) {
                        String alias = (String) aliases.nextElement();

                        // Only user-added certificates are compared; system CA entries are
                        // skipped.
                        if (alias.contains("user:")) {
                            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                            String certHash = getUniqueCertificateHash(cert);
                            installedCertAliases.put(certHash, alias);
                            if (certHash.equals(hash)) {
                                found = true;
                            }
                        }
                    }
                    // The timestamp is set only after a full scan, so a failed scan is retried on
                    // the next call.
                    systemCertificateListUpdated = System.currentTimeMillis();
                    return found;
                } catch (Exception e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * checks if a certificate is already installed in the system via belnenor
     * @param hash the unique certificate hash
     * @return true if the certificate is installed by belnenor, otherwise false
     */
    private static boolean isCertInstalled(String hash) {
        readCertInstalledList();
        // installedCerts can still be null if loading failed or was interrupted; the
        // NullPointerException then reaches the caller.
        return installedCerts.has(hash);
    }

    /**
     * generates a unique certificate filename
     * @param cert The java representation of the certificate that we must import
     * @return a string that we can turn into a unique filepath when using it as a filename,
     *         or null if the certificate isn't in the list of installed certificates
     */
    public static String getCertFilename(JSONObject cert) {
        // based on the certificate content, we want to generate a unique,
        // always-the-same hash for that certificate

        readCertInstalledList();

        int type;
        try {
            type = cert.getInt("type");
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }

        X509Certificate xcert = null;

        if (type == TYPE_X509) {
            // Any other type leaves xcert null, so the result is null.
            xcert = getX509FromX509String(cert);
        }
        else if (type == TYPE_PKCS12) {
            xcert = getX509FromPKCSS12String(cert);
        }

        String hash;

        if (xcert == null) {
            hash = null;
        }
        else {
            hash = getUniqueCertificateHash(xcert);
            if (!installedCerts.has(hash)) {
                hash = null;
            }
        }
        return hash;
    }

    /**
     * gets the internal certificate name of the system certificate
     * @param cert The certificate that we want to get the internal alias for
     * @return the certificate alias used by AndroidCAStore
     */
    public static String getCertAlias(JSONObject cert) {
        String alias = null;

        readCertInstalledList();

        int type;
        try {
            type = cert.getInt("type");
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return alias;
        }

        X509Certificate xcert = null;

        if (type == TYPE_X509) {
            xcert = getX509FromX509String(cert);
        }
        else if (type == TYPE_PKCS12) {
            xcert = getX509FromPKCSS12String(cert);
        }

        if (xcert != null) {
            String hash = getUniqueCertificateHash(xcert);
            // Only aliases found by an earlier system-store scan are known here.
            if (installedCertAliases.containsKey(hash)) {
                alias = installedCertAliases.get(hash);
            }
        }

        return alias;
    }

    private static void readCertInstalledList() {
        // Checked before taking semaphore2, so two threads may both load; the last assignment
        // wins.
        if (installedCerts == null) {
            try {
                semaphore2.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            // A missing preference yields "{}", an empty list.
            String certInstalledListJSONEncoded = ApptecPreferences.getPreference("CertInstalledList", "{}");

            JSONObject installedList;

            try {
                installedList = new JSONObject(certInstalledListJSONEncoded);
            } catch (JSONException e) {
                e.printStackTrace();
                semaphore2.release();
                return;
            }
            installedCerts = installedList;
            semaphore2.release();
        }
    }

    private static void addCertificateToInstalledList(JSONObject cert) {
        try {
            semaphore2.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }

        if (installedCerts == null) {
            String certInstalledListJSONEncoded = ApptecPreferences.getPreference("CertInstalledList", "{}");

            try {
                installedCerts = new JSONObject(certInstalledListJSONEncoded);
            } catch (JSONException e) {
                // On a parse error the list stays null and the certificate is not recorded.
                installedCerts = null;
                e.printStackTrace();
                semaphore2.release();
                return;
            }
        }

        // generates the certificate name from the certificate
        try {
            int type = cert.getInt("type");
            X509Certificate xcert = null;

            if (type == TYPE_X509) {
                xcert = getX509FromX509String(cert);
            }
            else if (type == TYPE_PKCS12) {
                xcert = getX509FromPKCSS12String(cert);
            }
            else {
                Log.d("BelneNor: ApptecCertificate", "can't add unknown type");
                semaphore2.release();
                return;
            }

            // If xcert is null this throws, and the catch below releases the lock and drops the
            // cert.
            String hash = getUniqueCertificateHash(xcert);

            cert.put("name", hash);
            // Install time is stored as a millisecond string.
            cert.put("date", String.valueOf(System.currentTimeMillis()));

            installedCerts.put(hash, cert);
            String certInstalledListEncoded = installedCerts.toString();

            // The whole list is rewritten on each add.
            ApptecPreferences.savePreference("CertInstalledList", certInstalledListEncoded);

            // The WiFi setup runs after the record is saved, while semaphore2 is still held.
            int action = cert.optInt("action", ACTION_CONFIGURE_NOTHING);

            if (action == ACTION_CONFIGURE_WIFI) {
                Log.d("BelneNor: info", "configure wifi");
                ApptecProfile.configureWiFiFromProfile();
            }

        } catch (Exception e) {
            e.printStackTrace();
            semaphore2.release();
            return;
        }

        semaphore2.release();
    }

    /**
     * adds a certificate to the list of certificates we must install
     * @param cert cert The java representation of the certificate that we must import
     */
    private static void addCertificateToInstallList(JSONObject cert) {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }

        // create certinstall list if it doesn't exist yet
        if (certInstallList == null) {

            String certInstallListJSONEncoded = ApptecPreferences.getPreference("CertInstallList", "{}");

            try {
                certInstallList = new JSONObject(certInstallListJSONEncoded);
            } catch (JSONException e) {
                certInstallList = null;
                e.printStackTrace();
                semaphore.release();
                return;
            }
        }

        // generates the certificate name from the certificate
        try {
            int type = cert.getInt("type");
            X509Certificate xcert = null;

            if (type == TYPE_X509) {
                xcert = getX509FromX509String(cert);
            }
            else if (type == TYPE_PKCS12) {
                xcert = getX509FromPKCSS12String(cert);
            }
            else {
                Log.d("BelneNor: ApptecCertificate", "can't add unknown type");
                semaphore.release();
                return;
            }

            // A cert that cannot be parsed throws here, so it is never queued.
            String hash = getUniqueCertificateHash(xcert);

            // Deduplication by hash: re-importing the same certificate does nothing.
            if (certInstallList.has(hash)) {
                Log.d("BelneNor: info", "cert is already in toInstall list");
                semaphore.release();
                return;
            }
            // isCertInstalled may itself take semaphore2 while semaphore is held.
            if (isCertInstalled(hash) && isCertInstalledInSystem(hash)) {
                Log.d("BelneNor: info", "cert is already installed");
                semaphore.release();
                return;
            }

            // "name" is the key checkCertificates() reads back for the status checks.
            cert.put("name", hash);
            certInstallList.put(hash, cert);
            String certInstallListEncoded = certInstallList.toString();

            ApptecPreferences.savePreference("CertInstallList", certInstallListEncoded);

        } catch (Exception e) {
            e.printStackTrace();
            semaphore.release();
            return;
        }
        semaphore.release();
    }

    /**
     * computes an sha1 hash based on a byte array
     * @param input The bytes that will be used to compute the hash, e.g a files raw bytes
     * @return the sha hash string, or "default" if it couldn't be computed
     */
    private static String computeSHAHash(byte[] input) {
        String ret = Hashing.computeSHA1Hash(input);
        if (ret == null) {
            // A hash failure turns every certificate into the same key "default", so distinct
            // certs collide.
            ret = "default";
        }
        return ret;
    }

    /**
     * computes a uniquely identifyable hash for a certificate
     * @param cert The certificate that we want to get the unique hash for
     * @return the unique hash string
     */
    private static String getUniqueCertificateHash(X509Certificate cert) {
        String hash;
        try {
            byte[] encoded = cert.getEncoded();
            hash = computeSHAHash(encoded);
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
            // An encoding failure gives "", again one shared key for all such certs.
            hash = "";
        }
        return hash;
    }

    /**
     * gets the x509 certificate from certificate java json object
     * @param cert The certificate java json object
     * @return the certificate X509Certificate representation
     */
    private static X509Certificate getX509FromX509String(JSONObject cert) {
        X509Certificate certificate;
        try {
            String certdata = cert.getString("cert");
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // Uses the platform default charset; the text is expected to be PEM or other
            // ASCII-safe data.
            ByteArrayInputStream bais = new ByteArrayInputStream(certdata.getBytes());
            certificate = (X509Certificate) certFactory.generateCertificate(bais);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BelneNor: apptec", "couldn't convert X509 string certificate json to x509certificate");
            certificate = null;
        }

        return certificate;
    }

    /**
     * gets the x509 certificate from certificate java json object
     * @param cert The certificate java json object
     * @return the certificate X509Certificate representation
     */
    private static X509Certificate getX509FromPKCSS12String(JSONObject cert) {
        try {
            String pwd = cert.optString("pwd", "");
            String rawCert = cert.getString("cert");
            // The PKCS12 data is read from the string's bytes as given, with no decoding step.
            ByteArrayInputStream bais = new ByteArrayInputStream(rawCert.getBytes());
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(bais, pwd.toCharArray());
            Enumeration<String> aliases = ks.aliases();
            // Only the first alias is used; a keystore with several entries is identified by that
            // one certificate.
            if (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                return (X509Certificate) ks.getCertificate(alias);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("BelneNor: apptec", "couldn't convert PKCS12 string certificate json to x509certificate");
        return null;
    }
}
