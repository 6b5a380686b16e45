/*
 * Stand-in for Samsung SAFE's android.app.enterprise.BasePasswordPolicy (KNOX container password).
 * Not the real SDK: values are stored in Space.settings as "BasePasswordPolicy.<method>".
 */
package android.app.enterprise;

import android.content.ComponentName;

public class BasePasswordPolicy {

    private final StandInDevice.Space space;

    public BasePasswordPolicy(StandInDevice.Space space) {
        this.space = space;
    }

    public void setMaximumTimeToLock(ComponentName admin, long timeMs) { space.set("BasePasswordPolicy.setMaximumTimeToLock", timeMs); }
    public void setPasswordQuality(ComponentName admin, int quality) { space.set("BasePasswordPolicy.setPasswordQuality", quality); }
    public void setPasswordMinimumLength(ComponentName admin, int length) { space.set("BasePasswordPolicy.setPasswordMinimumLength", length); }
}
