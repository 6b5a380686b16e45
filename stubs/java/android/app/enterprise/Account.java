/*
 * Stand-in for Samsung SAFE's android.app.enterprise.Account (an email or Exchange account).
 * Not the real SDK: only the fields the app reads; the rest is in StandInDevice.Space.accountSettings.
 */
package android.app.enterprise;

public class Account {

    public long mId;
    public String mEmailAddress;
}
