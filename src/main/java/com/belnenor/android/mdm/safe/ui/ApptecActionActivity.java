/*
 * Shows one full-screen prompt with an explanatory text and a single button that carries out a
 * device-management action, chosen from the launching intent's action string. Most action strings
 * map straight to an action object in onCreate. "popupAction" instead binds to the client service,
 * and getActionWithHighestPriority picks the first runnable policy status before the screen is
 * built. The button either lets a click-handling action run itself, starts the action's intent and
 * finishes, or starts it for a result. In the result case onActivityResult rebinds the service so
 * the action can report back, and serviceConnectedToCallActivitiesOnResult decides which path the
 * shared connection takes.
 */
package com.belnenor.android.mdm.safe.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.lib.PolicyStatus;
import com.belnenor.android.mdm.safe.ui.lib.ApptecAction;
import com.belnenor.android.mdm.safe.ui.lib.ApptecActionClick;
import com.belnenor.android.mdm.safe.ui.lib.BlacklistAction;
import com.belnenor.android.mdm.safe.ui.lib.BlockDeviceAdminAddScreen;
import com.belnenor.android.mdm.safe.ui.lib.BlockNoUninstallAction;
import com.belnenor.android.mdm.safe.ui.lib.DeviceAdminAction;
import com.belnenor.android.mdm.safe.ui.lib.InstallAction;
import com.belnenor.android.mdm.safe.ui.lib.UninstallAction;
import com.belnenor.android.mdm.safe.ui.lib.WhitelistAction;

import java.util.ArrayList;
import java.util.Random;

public class ApptecActionActivity extends Activity {
    /**
     * The action that drives the screen. While it stays null, init finishes the activity without
     * showing anything.
     */
    private ApptecAction action = null;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is only usable after a
     * bind has completed.
     */
    private IApptecClientServiceRemote apptecServiceBinder;

    /**
     * Filled by init from action.getIntent(). It may stay null when the action handles clicks
     * itself.
     */
    private Intent actionIntent;

    /**
     * True when the action implements ApptecActionClick. The button then hands the click to the
     * action instead of starting actionIntent.
     */
    private boolean clickAction = false;

    /**
     * Both fields hold this activity, so the anonymous listeners below can reach it where this
     * would mean the listener.
     */
    private Context context;
    private Activity activity;


    /**
     * Stays -1 until onCreate draws the real request code.
     */
    private int activityCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        activity = this;

        // The layout must contain the LinearLayout R.id.content, which init fills with the text
        // and button.
        setContentView(R.layout.emptylayout);

        Random rn = new Random();
        // Request code that marks this instance's own startActivityForResult call.
        // onActivityResult ignores any result whose code differs. The random int is drawn from the
        // non-negative range, since a request code for startActivityForResult cannot be negative.
        activityCode = rn.nextInt(Integer.MAX_VALUE);


        // A fresh instance starts with action null, so the intent's action string always picks the
        // action here.
        if(action == null) {
            Intent startIntent = getIntent();
            String intentAction = startIntent.getAction();
            Bundle extras = startIntent.getExtras();

            if(intentAction.equals("install")) {
                action = new InstallAction(extras);
            } else if(intentAction.equals("uninstall")) {
                action = new UninstallAction(extras);
            } else if(intentAction.equals("popupAction")) {
                // No screen is built yet. The early return skips init, which runs later from
                // onServiceConnected once the service has chosen an action. setPackage limits the
                // bind to this app's own service.
                if(apptecServiceBinder == null) {
                    Intent connectToService = new Intent(IApptecClientServiceRemote.class.getName());
                    connectToService.setPackage(this.getApplicationContext().getPackageName());
                    bindService(connectToService, serviceConnection, BIND_AUTO_CREATE);
                }

                return;
            } else if(intentAction.equals("popupBlacklistedApp") ) {
                // A missing package name or a package that is not installed ends the activity with
                // no prompt.
                String packagename = extras.getString("packagename");

                if(packagename == null) {
                    finish();
                    return;
                }

                PackageManager pm = getPackageManager();
                ApplicationInfo ai = null;
                try {
                    ai = pm.getApplicationInfo(packagename, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    finish();
                    return;
                }

                // Defaults to false when the extra is absent, which leads to
                // BlockNoUninstallAction below.
                boolean uninstallBlockedApps = extras.getBoolean("uninstallBlockedApps", false);

                // Masking keeps only the one flag bit, so comparing the result with the constant
                // tests whether that flag is set.
                int updatedSystemBit = ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
                int systemBit = ai.flags & ApplicationInfo.FLAG_SYSTEM;

                String label = (String) pm.getApplicationLabel(ai);

                // BlockNoUninstallAction is used unless uninstalling was requested and the app is
                // neither a system app nor an updated system app. For example, with
                // uninstallBlockedApps true and FLAG_SYSTEM set, the first choice is taken. Only a
                // user-installed app with the flag true gets BlacklistAction.
                if(!uninstallBlockedApps || updatedSystemBit == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP || systemBit == ApplicationInfo.FLAG_SYSTEM) {
                    action = new BlockNoUninstallAction(label, packagename);
                } else {
                    action = new BlacklistAction(label, packagename);
                }

            } else if(intentAction.equals("popupWhitelistedApp")) {
                String packagename = extras.getString("packagename");

                if(packagename == null) {
                    finish();
                    return;
                }

                PackageManager pm = getPackageManager();
                ApplicationInfo ai = null;
                try {
                    ai = pm.getApplicationInfo(packagename, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    finish();
                    return;
                }

                boolean uninstallBlockedApps = extras.getBoolean("uninstallBlockedApps", false);

                int updatedSystemBit = ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
                int systemBit = ai.flags & ApplicationInfo.FLAG_SYSTEM;

                String label = (String) pm.getApplicationLabel(ai);

                // Same rule as the blacklisted branch, except that the uninstallable case gets
                // WhitelistAction.
                if(!uninstallBlockedApps || updatedSystemBit == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP || systemBit == ApplicationInfo.FLAG_SYSTEM) {
                    action = new BlockNoUninstallAction(label, packagename);
                } else {
                    action = new WhitelistAction(label, packagename);
                }
            } else if(intentAction.equals("blockNoUninstallPrompt")) {
                String packagename = extras.getString("packagename");

                if(packagename == null) {
                    finish();
                    return;
                }

                PackageManager pm = getPackageManager();
                ApplicationInfo ai = null;
                try {
                    ai = pm.getApplicationInfo(packagename, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    finish();
                    return;
                }

                String label = (String) pm.getApplicationLabel(ai);
                // This prompt never checks the system flags; it always uses
                // BlockNoUninstallAction.
                action = new BlockNoUninstallAction(label, packagename);

            } else if(intentAction.equals("blockDeviceAdmin")) {
                action = new BlockDeviceAdminAddScreen();
            } else if(intentAction.equals("deviceAdmin")) {
                action = new DeviceAdminAction();
            } else {
                // action stays null here, so init logs "unknown mode" and finishes.
                Log.e("ApptecActionActivity:onCreate", "unknown action " + intentAction);
            }
        }

        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not close the prompt. It starts the home screen in a new task, which only
        // moves this activity to the background, and returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void init() {
        if(action == null) {
            Log.d("BelneNor: AppAction", "unknown mode");
            finish();
        } else {
            clickAction = action instanceof ApptecActionClick;

            // The assignment inside the test stores actionIntent first. The screen is built only
            // when that intent is non-null or the action handles clicks itself; otherwise the
            // activity finishes.
            if(!((actionIntent = action.getIntent()) != null || clickAction)) {
                Log.d("BelneNor: AppAction", "intent is null");
                finish();
            } else {
                LinearLayout layout = (LinearLayout) findViewById(R.id.content);

                String btnText = action.getButtonText();
                String infotext = action.getText();

                // Null or empty texts from the action fall back to fixed defaults, so the button
                // and message are never blank.
                if (btnText == null || btnText.equals("")) {
                    btnText = "perform action";
                }

                if (infotext == null || infotext.equals("")) {
                    infotext = "Your administator requested you to perform an action.";
                }

                Button clickbtn = new Button(this);
                clickbtn.setOnClickListener(theOnClickListener);
                clickbtn.setText(btnText);
                TextView infoText = new TextView(this);
                ViewGroup.LayoutParams txtLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                infoText.setLayoutParams(txtLayoutParams);

                clickbtn.setTextColor(Color.WHITE);
                clickbtn.setPadding(15, 15, 15, 15);

                // StateListDrawable uses the first entry whose states match. The empty state array
                // matches everything, so it must stay last or it would hide the pressed colour.
                StateListDrawable sld1 = new StateListDrawable();
                sld1.addState(new int[]{android.R.attr.state_pressed},
                        new ColorDrawable(Color.parseColor("#08507f")));
                sld1.addState(new int[]{android.R.attr.state_selected},
                        new ColorDrawable(Color.parseColor("#0a71b4")));
                sld1.addState(
                        new int[]{},
                        new ColorDrawable(Color.parseColor("#0a71b4")));
                clickbtn.setBackgroundDrawable(sld1);
                infoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                clickbtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins and padding here are in pixels. The later padding call replaces the
                // 15-pixel padding set above, leaving 0 horizontally and 40 vertically.
                btnLayoutParams.setMargins(0, 40, 0, 0);
                clickbtn.setPadding(0, 40, 0, 40);
                clickbtn.setLayoutParams(btnLayoutParams);

                infoText.setText(infotext);
                infoText.setPadding(0,10,0,10);
                layout.addView(infoText);
                layout.addView(clickbtn);
            }
        }
    }

    /**
     * Both bind sites share this connection. The flag set by the button decides whether a connect
     * reports a result or picks an action.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder localBinder) {

            apptecServiceBinder = IApptecClientServiceRemote.Stub.asInterface(localBinder);

            // Result path: the action gets the binder to report its outcome. Any exception from it
            // is printed so that unbinding and finishing still happen.
            if(serviceConnectedToCallActivitiesOnResult) {
                serviceConnectedToCallActivitiesOnResult = false;

                try {
                    action.onResult(apptecServiceBinder);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                unbindServiceConnection();

                finish();
            } else {
                // Popup path: the chosen action may be null, in which case init finishes. The
                // service is unbound after the screen is built, since it is needed only for the
                // choice.
                action = getActionWithHighestPriority();

                init();

                unbindServiceConnection();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the reference is cleared; no rebind is attempted.
            apptecServiceBinder = null;
            Log.d("BelneNor: info", "Service connection crashed");
        }
    };

    /**
     * Set by the button just before startActivityForResult, then read and reset by the next
     * onServiceConnected.
     */
    private boolean serviceConnectedToCallActivitiesOnResult = false;

    private View.OnClickListener theOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The button press follows one of three paths: a click action runs itself, a result
            // intent waits for onActivityResult, and any other intent is fired and the activity
            // finishes.
            if(clickAction) {
                ApptecActionClick aac = (ApptecActionClick) action;
                aac.onClick(activity, true);
            } else if(action.isOnResultIntent()) {
                serviceConnectedToCallActivitiesOnResult = true;
                // The activity stays open so onActivityResult can receive the result under this
                // instance's request code.
                startActivityForResult(actionIntent, activityCode);
            } else {
                // An optional toast follows, shown only when the action supplies a non-empty text.
                context.startActivity(actionIntent);

                String text = action.getToastText();
                if (text != null && !text.equals("")) {
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                }

                finish();
            }
        }
    };

    private ApptecAction getActionWithHighestPriority() {
        ApptecAction action = null;

        ArrayList<PolicyStatus> todo = null;
        try {
            apptecServiceBinder.updatePolicyRulesStatusInformation(false, true);
            todo = new ArrayList<>(apptecServiceBinder.getPolicyRulesStatusInformationSerialized(false, true));
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if(todo == null || todo.size() == 0) {
            return action;
        }

        // After sorting, the loop takes the first status that needs no internet, or needs it while
        // a connection exists. For example, with sorted entries A, which needs internet, and B,
        // which does not, and no connection, B is chosen. If every entry needs internet and there
        // is none, action stays null.
        todo = PolicyStatus.sortPolicyStatusList(todo);

        // get message action if there is one
        PolicyStatus popupAction = null;

        boolean internetConnectionAvailable = ApptecDeviceInfo.isInternetConnectionAvailable(getApplicationContext());
        for (int i = 0; i < todo.size(); i++) {
            PolicyStatus tmp = todo.get(i);

            if (tmp.internetConnectionRequired && internetConnectionAvailable) {
                popupAction = tmp;
                break;
            } else if(!tmp.internetConnectionRequired) {
                popupAction = tmp;
                break;
            }
        }

        if(popupAction != null) {
            action = popupAction.getApptecAction(getApplicationContext());
        }


        return action;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BelneNor: result", String.valueOf(requestCode));
        // Results under any other request code are ignored. Binding again with the flag already
        // set sends onServiceConnected down the result path.
        if(requestCode == activityCode) {
            Intent connectToService = new Intent(IApptecClientServiceRemote.class.getName());
            connectToService.setPackage(this.getApplicationContext().getPackageName());
            bindService(connectToService, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    private void unbindServiceConnection() {
        // Any exception from unbindService, such as when the connection is not currently bound, is
        // logged instead of being thrown.
        if(serviceConnection != null) {
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
                Log.e("BelneNor: apptecactionactivity: unbind service", String.valueOf(e.getMessage()));
            }

        }
    }
}
