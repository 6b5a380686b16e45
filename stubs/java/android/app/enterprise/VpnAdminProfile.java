/*
 * Stand-in for Samsung SAFE's android.app.enterprise.VpnAdminProfile. Not the real SDK.
 */
package android.app.enterprise;

import java.util.List;

public class VpnAdminProfile {

    public String profileName;
    public String serverName;
    /** "L2TP", "PPTP", "L2TP_IPSEC_PSK" or "IPSEC_XAUTH_PSK". */
    public String vpnType;
    public boolean L2TPSecretEnable;
    public String L2TPSecret;
    public boolean PPTPEncryptionEnable;
    public String IPSecPreSharedKey;
    public String ipsecIdentifier;
    public List<String> searchDomains;
}
