/*
 * Stand-in for Samsung SAFE's android.app.enterprise.ApnSettings. Not the real SDK.
 */
package android.app.enterprise;

public class ApnSettings {

    public long id;
    public String name;
    public String apn;
    public String mcc;
    public String mnc;
    public String server;
    public String proxy;
    public int port = -1;
    public String mmsc;
    public String mmsProxy;
    public String mmsPort;
    public String user;
    public String password;
    public String type;
    public int authType = -1;

    ApnSettings copy() {
        ApnSettings a = new ApnSettings();
        a.id = id; a.name = name; a.apn = apn; a.mcc = mcc; a.mnc = mnc; a.server = server;
        a.proxy = proxy; a.port = port; a.mmsc = mmsc; a.mmsProxy = mmsProxy; a.mmsPort = mmsPort;
        a.user = user; a.password = password; a.type = type; a.authType = authType;
        return a;
    }
}
