/*
 * Forwards push broadcasts to the client service under a wake lock unless that service says to
 * discard them. Each intent is retargeted to action "GCM" with its original action kept as an
 * extra, and a static flag makes the retry receiver name register at most once per process.
 */
package com.belnenor.android.mdm.safe.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.belnenor.android.mdm.safe.helpers.GCMRegistrar;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

public class ApptecGCMReceiver extends WakefulBroadcastReceiver {

    private static boolean mReceiverSet = false;
    private static final String TAG = "ApptecGCMReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v(TAG, "Push Request Receiver: " + intent.getAction());
        if (ApptecClientService.isDiscardBroadCasts()) {
            Log.d("BelneNor: ApptecGCMReceiver", "Discarding Broadcast");
        } else {
            if (!mReceiverSet) {
                mReceiverSet = true;
                String retryReceiverClassName = getClass().getName();
                // getClass() gives the runtime class, so only a subclass registers itself as the
                // retry receiver.
                if (!retryReceiverClassName.equals(ApptecGCMReceiver.class.getName())) {
                    GCMRegistrar.setRetryReceiverClassName(retryReceiverClassName);
                }
            }
            intent.setClass(context, ApptecClientService.class);
            // The original action must be read before setAction overwrites it.
            String action = intent.getAction();
            intent.setAction("GCM");
            intent.putExtra("intentAction", action);
            // The wake lock stays held until the service completes this wakeful intent.
            startWakefulService(context, intent);
            setResult(Activity.RESULT_OK, null/* data */, null /* extra */);
        }
    }
}
