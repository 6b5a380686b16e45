package com.belnenor.android.mdm.safe.ui.lib;

import android.content.Intent;

/**
 * Receives onActivityResult data for actions started with startActivityForResult.
 */
public interface ApptecActionIntentForResult {
    /**
     * Code which should be executed in case of onActivityResult
     *
     * @param requestCode The onActivityResult requestCode
     * @param data        The onActivityResult data param
     */
    public void onResult(int requestCode, Intent data);
}
