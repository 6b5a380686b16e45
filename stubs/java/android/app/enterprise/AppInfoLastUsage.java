/*
 * Stand-in for Samsung SAFE's android.app.enterprise.AppInfoLastUsage. Not the real SDK.
 */
package android.app.enterprise;

public class AppInfoLastUsage {

    public String mPackageName;
}
