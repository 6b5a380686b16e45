/*
 * A one-shot command that stores the given ID under key "AT025" with type "short" in
 * ApptecDataStorage, then reports itself inactive. The scheduled flag is static and shared by
 * every instance: constructing any instance sets it, onDestroy clears it, and isScheduledStatic
 * lets callers check it without holding an instance.
 */
package com.belnenor.android.mdm.safe.commands;

import com.belnenor.android.mdm.safe.model.ApptecDataStorage;

import java.util.HashMap;

public class GCMSendId implements ApptecCommand {

    private boolean active = true;
    /**
     * Static, so setScheduled, the constructor and onDestroy on any instance change the value seen
     * by all instances and by isScheduledStatic.
     */
    private static boolean scheduled = false;
    private String googleId;

    public GCMSendId(String id) {
        scheduled = true;
        googleId = id;
    }

    @Override
    public boolean executeCommand() {
        ApptecDataStorage.getInstance().saveKeyValuePair("AT025", googleId, "short");
        // After this single run isActive reports false.
        active = false;
        return true;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public HashMap<Number, ApptecCommand> onDestroy() {
        // Clears the shared flag for every instance, including any other instance that is still
        // pending.
        scheduled = false;
        return null;
    }

    @Override
    public boolean isScheduled() {
        return scheduled;
    }

    public static boolean isScheduledStatic() {
        return scheduled;
    }

    @Override
    public ApptecCommand getScheduledInstance() {
        return null;
    }

    @Override
    public void setScheduled(boolean status) {
        scheduled = status;
    }

    @Override
    public void destroy() {

    }

}
