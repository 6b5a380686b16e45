/*
 * A one-shot command that passes the stored context and sender IDs to GCMRegistrar.register. It
 * starts active and becomes inactive after executeCommand runs, which returns true once register
 * returns. Its scheduled flag starts false and changes only through setScheduled.
 */
package com.belnenor.android.mdm.safe.commands;

import android.content.Context;

import com.belnenor.android.mdm.safe.helpers.GCMRegistrar;

import java.util.HashMap;

public class GCMInitRegistration implements ApptecCommand {

    private boolean active = true;
    private boolean scheduled;
    private String[] senderIds = null;
    /**
     * Kept from construction until the command runs, because register needs it at execution time.
     */
    private Context context;

    public GCMInitRegistration(Context ctx, String []senderIds) {
        this.senderIds = senderIds;
        context = ctx;
    }

    @Override
    public boolean isScheduled() {
        return scheduled;
    }

    @Override
    public void setScheduled(boolean status) {
        scheduled = status;
    }

    @Override
    public ApptecCommand getScheduledInstance() {
        return null;
    }

    @Override
    public boolean executeCommand() {
        GCMRegistrar.register(context, senderIds);
        // After this single run isActive reports false, so the command is not executed again.
        active = false;
        return true;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public HashMap<Number, ApptecCommand> onDestroy() {
        return null;
    }

    @Override
    public void destroy() {

    }
}
