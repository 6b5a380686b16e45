/*
 * Reacts to the platform's account-change broadcast. Unless the client service says broadcasts are
 * to be discarded, it logs every extra of the intent. At most once per cooldown window, it also
 * starts a background thread that reapplies the last profile through
 * ApptecProfile.setLastProfile(true). The cooldown timestamp is static, so all receiver instances
 * in the process share it.
 */
package com.belnenor.android.mdm.safe.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belnenor.android.mdm.safe.model.ApptecProfile;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

import java.util.Set;

public class ApptecExternalBroadcastReceiver extends BroadcastReceiver {

    /**
     * Epoch milliseconds of the last accepted change; starting at 0 lets the first broadcast
     * always pass the cooldown.
     */
    private static long lastAccountChange = 0;
    /**
     * Compared against whole elapsed seconds, not milliseconds.
     */
    private static int lastAccountChangeCooldown = 60;//60 s

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (ApptecClientService.isDiscardBroadCasts()) {
                Log.d("BelneNor: ApptecExternalBroadcastReceiver", "Discarding Broadcast");
            } else {
                String action = intent.getAction();

                boolean error = false;
                if (action == null) {
                    action = "null";
                    error = true;
                }
                Log.d("BelneNor: external broadcast", "action " + action);

                if (!error) {
                    // The action is matched ignoring case; every other action is only logged.
                    if ("android.accounts.LOGIN_ACCOUNTS_CHANGED".equalsIgnoreCase(action)) {
                        Bundle b = intent.getExtras();
                        if (b != null) {
                            Set<String> keys = b.keySet();
                            for (String key : keys) {
                                Object o = b.get(key);
                                String val = "";
                                try {
                                    if (o != null) {
                                        // A non-String extra throws ClassCastException, which is
                                        // caught, so val stays empty and the key is still logged.
                                        val = (String) o;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d("BelneNor: android.accounts.LOGIN_ACCOUNTS_CHANGED", "key:" + key + " val:" + val);
                            }
                        }

                        long currMS = System.currentTimeMillis();
                        // Integer division truncates, so at least 61 s must pass: 60 999 ms gives
                        // 60, which is not above 60 and is skipped, while 61 000 ms gives 61 and
                        // is accepted. Changes inside the window are dropped, not deferred.
                        if ((currMS - lastAccountChange) / 1000 > lastAccountChangeCooldown) {
                            lastAccountChange = currMS;
                            // A separate thread keeps the profile work off the thread that runs
                            // onReceive.
                            SetProfileTask spt = new SetProfileTask();
                            spt.start();
                        }
                    }
                }
            }
        }
    }

    private class SetProfileTask extends Thread {
        public void run() {
            ApptecProfile.setLastProfile(true);
        }
    }
}
