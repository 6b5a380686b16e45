/*
 * Stand-in for the HandoverMDM service of the sibling MDM app com.belnenor.android.mdm (the other app's side of
 * IHandoverMDMRemote). Not the real app: it keeps its own preferences in memory (it counts as paired when they hold
 * an apptecId). When HandoverSAFE binds it, it binds HandoverSAFE in turn and starts the handover with a passphrase
 * it makes up; it answers only calls that bring that passphrase, hands its preferences over as JSON of Base64
 * values (the form ApptecPreferences imports) and stops when told to.
 */
package com.belnenor.android.mdm.services.handover;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.belnenor.android.mdm.aidl.IHandoverMDMRemote;
import com.belnenor.android.mdm.safe.aidl.IHandoverSAFERemote;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class HandoverMDMStandIn extends Service {

    private static final String TAG = "HandoverMDMStandIn";
    /** The SAFE client this app hands over to. */
    private static final String SAFE_CLIENT = "com.belnenor.android.mdm.safe";

    /** This app's own preferences. */
    public final Map<String, String> preferences = new LinkedHashMap<String, String>();
    /** True once the SAFE client told this app to stop. */
    public volatile boolean killed = false;
    private String passphrase = null;

    private final IHandoverMDMRemote.Stub binder = new IHandoverMDMRemote.Stub() {
        @Override
        public boolean isPaired(String phrase) {
            return valid(phrase) && preferences.containsKey("apptecId");
        }

        @Override
        public String getProfileSettings(String phrase) {
            if (!valid(phrase)) {
                return null;
            }
            JSONObject json = new JSONObject();
            try {
                for (Map.Entry<String, String> entry : preferences.entrySet()) {
                    json.put(entry.getKey(), Base64.encodeToString(entry.getValue().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                }
            } catch (JSONException e) {
                return null;
            }
            return json.toString();
        }

        @Override
        public void kill(String phrase) {
            if (valid(phrase)) {
                Log.i(TAG, "told to stop by the SAFE client");
                killed = true;
                stopSelf();
            }
        }
    };

    private final ServiceConnection safeClient = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                boolean started = IHandoverSAFERemote.Stub.asInterface(service).startHandover(passphrase);
                Log.i(TAG, "handover started: " + started);
            } catch (RemoteException e) {
                Log.e(TAG, "handover failed: " + e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private boolean valid(String phrase) {
        return passphrase != null && passphrase.equals(phrase);
    }

    @Override
    public IBinder onBind(Intent intent) {
        passphrase = UUID.randomUUID().toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                bindService(new Intent(IHandoverSAFERemote.class.getName()).setPackage(SAFE_CLIENT), safeClient, BIND_AUTO_CREATE);
            }
        });
        return binder;
    }
}
