package com.belnenor.android.mdm.safe.ui.lib;

import android.content.Intent;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

/**
 * Describes one user-facing step the admin asks for: text, button, an optional intent and a hook
 * for its result.
 */
public interface ApptecAction {
    /**
     * The text which should be shown before the button is shown
     * @return Text or null if no text should be shown
     */
    public String getText();

    /**
     * The intent that should be called to realize the policy
     * @return Intent which will be used for startActivity/startActivityForResult or null if the method onClick should be called
     */
    public Intent getIntent();

    /**
     * The text that should be shown on the "show policy action" button
     * @return Text which should be shown on the button or null if the default text should be shown
     */
    public String getButtonText();

    /**
     * The text that should be shown in the toast message if the action returns a result
     * @return Text which should be shown or null if no toast will be shown on success
     */
    public String getToastText();

    /**
     * Does the intent's call to startActivityForResult generate a result
     * @return True if the call to startActivityForResult generates a result
     */
    public boolean isOnResultIntent();

    /**
     * Called if the intent generate a result via startActivityForResult
     * @param  binder The service binder or null if the service is not bound
     */
    public void onResult(IApptecClientServiceRemote binder);
}
