/*
 * Stand-in for the push registration service of the Google services framework (package com.google.android.gsf), the
 * other app's side of GCMRegistrar's REGISTER and UNREGISTER intents (its only ones). Not the real service, no
 * network: for REGISTER it makes a registration id for the app (named by the "app" PendingIntent) and the "sender"
 * ids, a random one that it keeps, so the same app and senders get the same id again; UNREGISTER drops the app's ids.
 * It answers as the push service does, with an ordered broadcast of com.google.android.c2dm.intent.REGISTRATION to the
 * app's package, with the package as category and the app's permission <package>.permission.C2D_MESSAGE, carrying
 * "registration_id" or "unregistered".
 */
package standin.gsf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PushServiceStandIn extends Service {

    private static final String TAG = "PushServiceStandIn";

    /** Registration ids by app package and sender ids ("package/senders"). */
    public final Map<String, String> registrations = new LinkedHashMap<String, String>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String packageName = ((PendingIntent) intent.getParcelableExtra("app")).getCreatorPackage();
        Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        answer.setPackage(packageName);
        answer.addCategory(packageName);
        if ("com.google.android.c2dm.intent.REGISTER".equals(intent.getAction())) {
            String key = packageName + "/" + intent.getStringExtra("sender");
            if (!registrations.containsKey(key)) {
                registrations.put(key, UUID.randomUUID().toString());
            }
            answer.putExtra("registration_id", registrations.get(key));
        } else {
            for (Iterator<String> keys = registrations.keySet().iterator(); keys.hasNext();) {
                if (keys.next().startsWith(packageName + "/")) {
                    keys.remove();
                }
            }
            answer.putExtra("unregistered", packageName);
        }
        Log.d(TAG, intent.getAction() + " for " + packageName + ": " + answer.getExtras());
        sendOrderedBroadcast(answer, packageName + ".permission.C2D_MESSAGE");
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
