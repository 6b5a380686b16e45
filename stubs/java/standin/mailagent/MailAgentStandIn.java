/*
 * Stand-in for the MDM agent service of the mail app that touchdown/MDMClientService works with (the other app's
 * side of com.garravel.android.aidl.IMDMAgentService). Not the real app. Started, it binds the MDM client's
 * IMDMClientService and registers (doRegister, naming its package and this service). It confirms the client's
 * registration by sending it back to the client, keeps every command XML the client sends and, for a command with
 * a correlation id, reports the configuration complete (configComplete). requestConfig asks the client for its
 * configuration again.
 */
package standin.mailagent;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.garravel.android.aidl.IMDMAgentService;
import com.garravel.android.aidl.IMDMClientService;
import com.garravel.android.aidl.RegisterRequest;
import com.garravel.android.aidl.ServiceResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailAgentStandIn extends Service {

    private static final String TAG = "MailAgentStandIn";
    /** The MDM client this agent is set up to work with. */
    private static final String MDM_CLIENT = "com.belnenor.android.mdm.safe";

    /** The package this app is installed as (set by whoever installs it). */
    public String packageName;
    /** The command XML the client sent, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<String>();
    /** The client's answer to this agent's last call. */
    public volatile ServiceResponse lastResponse = null;

    private IMDMClientService client = null;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final IMDMAgentService.Stub binder = new IMDMAgentService.Stub() {
        @Override
        public ServiceResponse doRegister(final RegisterRequest request) {
            if (request == null || request.isResponse == 0) {
                return new ServiceResponse(1, "not a registration response");
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        lastResponse = client.doRegister(request);
                    } catch (RemoteException e) {
                        Log.e(TAG, "confirming the registration failed: " + e);
                    }
                }
            });
            return new ServiceResponse(0, "registered with " + request.clientName);
        }

        @Override
        public ServiceResponse doCommand(String xml) {
            commands.add(String.valueOf(xml));
            Matcher correlation = Pattern.compile("correlationid='([^']*)'").matcher(String.valueOf(xml));
            if (correlation.find()) {
                final String id = correlation.group(1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            lastResponse = client.configComplete(id);
                        } catch (RemoteException e) {
                            Log.e(TAG, "configComplete failed: " + e);
                        }
                    }
                });
            }
            return new ServiceResponse(0, "command taken");
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            client = IMDMClientService.Stub.asInterface(service);
            RegisterRequest request = new RegisterRequest();
            request.agentPackageName = packageName;
            request.agentServiceClassName = MailAgentStandIn.class.getName();
            try {
                lastResponse = client.doRegister(request);
            } catch (RemoteException e) {
                Log.e(TAG, "registration failed: " + e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            client = null;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        bindService(new Intent(IMDMClientService.class.getName()).setPackage(MDM_CLIENT), connection, BIND_AUTO_CREATE);
        return START_NOT_STICKY;
    }

    /** Asks the client for its configuration again. */
    public void requestConfig() throws RemoteException {
        lastResponse = client.requestConfig();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
