package com.belnenor.android.mdm.safe.ui.lib;

import android.app.Activity;

/**
 * Interface for apptec actions that need to be executed if the user clicks on the button instead
 * of starting a intent via getIntent
 *
 */
public interface ApptecActionClick {

    /**
     * Is called on the click on the button
     * @param activity The current ApptecActionActivity, can be used to start new intents
     * @param finish If true the current Activity should be closed
     */
    public void onClick(Activity activity, boolean finish);

}
