/*
 * Runs a full-screen kiosk that shows either a WebView locked to a configured start URL or a
 * screen that asks for the exit password, chosen by the "view" extra of the launching intent.
 * Settings come from a bound remote service through UpdateSettingsTask, which runs on each resume,
 * on each service connect, and every five seconds through UpdateKioskSettingsRunnable.
 * CheckStatusRunnable polls every 500 ms and sends the WebView back to the start URL after a
 * configured idle time. It shares a one-permit semaphore with the settings task so a reset never
 * overlaps a settings update. A short back press walks back through a private JSON URL history,
 * and a long press opens the password dialog, whose broadcast makes onPause finish the activity.
 */
package com.belnenor.android.mdm.safe.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.helpers.ApptecFormat;
import com.belnenor.android.mdm.safe.model.ApptecProfile;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that stays on screen in kiosk mode; all its state lives in fields shared between the
 * main thread, the handler runnables and the background settings task.
 */
public class ApptecKioskModeActivity extends FragmentActivity {

  private static final String TAG = "BelneNor: com.belnenor.android.mdm.safe.ApptecKioskModeActivity";

  /**
   * Null until onServiceConnected, and set back to null on disconnect or when a remote call fails;
   * UpdateSettingsTask reads it to decide whether to rebind.
   */
  private IApptecClientServiceRemote apptecServiceBinder; // Binder

  private WebView wv;
  private UnlockKioskModeDialog unlockDialog;
  private Context c;
  /**
   * Parsed kiosk profile, replaced on every settings update; it becomes an empty object when
   * fetching or parsing fails, so every opt* lookup falls back to its default.
   */
  private JSONObject kioskModeSettings = new JSONObject();
  private ProgressDialog pd;
  /**
   * One permit: CheckStatusRunnable only tries to take it on the main thread, while
   * UpdateSettingsTask blocks for it on a background thread, so an idle reset and a settings
   * update never run together.
   */
  private Semaphore sem = new Semaphore(1);
  private Handler mHandler = new Handler();
  private CheckStatusRunnable mRunnable = new CheckStatusRunnable();
  private UpdateKioskSettingsRunnable mUpdateKioskSettingsRunnable = new UpdateKioskSettingsRunnable();
  /**
   * Idle timer in milliseconds. 0 means no page has finished loading yet, and -1 means a reset has
   * just happened; in both cases onUserInteraction leaves it alone until onPageFinished sets a
   * real time.
   */
  private long lastUserInteraction = 0;
  private long webViewLoaded = 0;
  /**
   * 0 or a negative value disables the idle reset in CheckStatusRunnable.
   */
  private int resetInterval = 0; // url reset interval in minutes (webview)
  private boolean resetWebCache = false; // clear web cache after url reset (webview)
  /**
   * Static so UnlockKioskModeDialog can read it; set only when the profile's app type is
   * "package", otherwise null.
   */
  static String packagename = null; // package name
  private boolean sameOrigin = false; // same origin policy (webview)
  private boolean exitAllowed = true; // true if the user is allowed to leave Kiosk
  private ArrayList<String> urlWhitelist = new ArrayList<String>(); // same origin whitelist
  private ArrayList<String> urlBlacklist = new ArrayList<String>(); // blacklist
  static long lastBackPressed = 0;
  /**
   * Visited URLs in load order, with the last entry being the page on screen; onPageFinished
   * appends, urlBack pops, and the idle reset or a start URL change empties it.
   */
  private JSONArray urlHistory = new JSONArray();
  private String kioskUrl = ""; // kiosk mode start page (webview)
  private long lastBindTry = 0;
  /**
   * Set by each allowed navigation and by restored instance state; when set, onResume loads it in
   * place of the intent's URL, so the kiosk comes back on the page it left.
   */
  private String lastUrl = null;
  /**
   * Back-key state shared by onKeyDown, onKeyLongPress and onKeyUp to tell a short press from a
   * long press.
   */
  boolean eventFlag = false, eventFlag2 = false, backFlag = false;
  
  /**
   * Period of the settings refresh chain, 5000 ms.
   */
  private int updateTaskInterval = 1000*5;
  protected void onCreate(Bundle savedInstanceState) {
    Log.d("ApptecKisokModeActivity:onCreate", "loading kiosk mode");
    super.onCreate(savedInstanceState);
    Log.d("dbg", "onCreate");
    // Created once and reused; showUnlockDialog checks isAdded so this one fragment instance is
    // never shown twice.
    unlockDialog = new UnlockKioskModeDialog();
    // start with an empty layout, the view is set up in onResume
    setContentView(R.layout.emptylayout);
    // Application context, used for the Toasts raised from the WebView callbacks.
    c = getApplicationContext();
    
    // progressdialog for webview
    pd = new ProgressDialog(this);
    pd.setTitle("Loading URL");
    pd.setMessage("Please wait a moment");
    pd.setIndeterminate(true);

    // establish binder connection
    checkBinderConnection();

    // keep screen on
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
  
  /**
   * Called only from the idle reset when the profile asks for it; clearCache(true) also removes
   * disk files, and the two legacy WebView database files are deleted by name.
   */
  private void resetWebCache() {
    if (wv != null) {
      wv.clearCache(true);
    }
    deleteDatabase("webview.db");
    deleteDatabase("webviewCache.db");
  }
  
  @Override
  protected void onNewIntent (Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
  }

  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
    if (lastUserInteraction > 0) {
      lastUserInteraction = System.currentTimeMillis();
    }
  }

  private static boolean sameAuthority(String url, String prefix) {
    String authority = Uri.parse(prefix).getAuthority();
    return authority == null || authority.equals(Uri.parse(url).getAuthority());
  }

  /**
   * Rebuilds the view for the current intent on every resume and restarts both polling runnables,
   * which onPause removes again.
   */
  protected void onResume() {
    super.onResume();
    Log.d("ApptecKisokModeActivity:onResume", "on resume");

    // keep screen on
    try {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    
    // establish binder connection
    checkBinderConnection();

    // check if there is pending intent
    Intent intent = getIntent();
    if (intent == null) {
      Log.e("ApptecKioskModeActivity", "Invalid intent");
    }
    else {
      // get view mode
      String mode = intent.getStringExtra("view");
      Log.d("dbg#4", String.valueOf(mode));
      // A missing "view" extra falls back to launcher mode.
      if (mode == null) {
        Log.d("ApptecKioskModeActivity", "invalid mode");
        mode = "launcher";
      }

      // launcher mode
      if (mode.equals("launcher")) {
        switchToLauncherMode();
      }

      // webview mode
      else if (mode.equals("webview")) {
        // get url from intent
        String url = intent.getStringExtra("url");
        // validate url
        if (url == null || url.length() == 0) {
          Log.d("ApptecKioskModeActivity", "invalid url");
          url = "http://www.kiosk-home.example";
        }
        Log.d("dbg", "lastUrl: " + lastUrl);
        // A URL from restored history or the last allowed navigation takes priority over the
        // intent's URL.
        if (lastUrl != null) {
          url = lastUrl;
        }
        switchToWebViewMode(url);
      }

      // passcode view mode
      else if (mode.equals("passcode")) {
        // The dialog opens 100 ms after the layout switch; the "package" extra read below decides
        // what the dialog's cancel path launches.
        switchToEnterPasscodeMode();
        // package to start after the user canceled Kiosk exit
        String packagename = intent.getStringExtra("package");
        if (packagename != null && packagename.length() > 0) {
          openPackageAfterUnlockCancel = true;
          packageNameToAfterAfterUnlockCancel = packagename;
        }
        else {
          openPackageAfterUnlockCancel = false;
        }
      }
      else {
        Log.d("ApptecKioskModeActivity", "invalid view mode " + mode);
      }

      // run the settings update task
      UpdateSettingsTask ust = new UpdateSettingsTask();
      ust.execute();

      // start an event to check if the user has interacted with the activity (and reset webview if necessary)
      mHandler.postDelayed(mRunnable, 500);
      
      // start an event to check the (updated) config
      mHandler.postDelayed(mUpdateKioskSettingsRunnable, updateTaskInterval);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (outState != null) {
      if (urlHistory.length() > 1) {
        String history = urlHistory.toString();
        outState.putString("urlHistory", history);
        Log.d("saveHistory", history);
      }
      else {
        Log.d("saveHistory", "null");
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      String history = null;
      try {
        history = (String) savedInstanceState.get("urlHistory");
      }
      catch (Exception e) { }
      Log.d("dbg", "history: " + history);
      if (history != null && history.length() > 0) {
        try {
          JSONArray urlHistory = new JSONArray(history);
          this.urlHistory = urlHistory;
          if (urlHistory.length() > 0) {
            lastUrl = urlHistory.getString(urlHistory.length() - 1);
          }
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Tears down the dialog and polling, and ends the kiosk if the password broadcast was sent just
   * before the pause.
   */
  protected void onPause() {
    super.onPause();
    Log.d("ApptecKisokModeActivity:onPause", "on pause");

    // dismiss dialog if open
    if (unlockDialog != null) {
      try {
        Log.d("ApptecKisokModeActivity:onPause", "dismiss dialog");
        unlockDialog.dismiss();
      }
      catch (Exception e) {
      }
    }

    // remove runnables
    if (mHandler != null) {
      mHandler.removeCallbacks(mRunnable);
      mHandler.removeCallbacks(mUpdateKioskSettingsRunnable);
    }
    
    // finish the kiosk activity shortly after the exit password broadcast was sent
    long currentTime = System.currentTimeMillis();
    // Example: broadcast sent at t and pause at t+1500 ms finishes the activity; a pause at t+2500
    // ms keeps it. The zero check skips this when no password was ever sent.
    if (unlockBroadcastSentTime != 0 && (currentTime - unlockBroadcastSentTime) < 2000) {
      // kill kiosk mode
      Log.d("dbg", "finish");
      finish();
    }
  }

  /**
   * Only looks up the content layout; the empty layout from onCreate stays as it is.
   */
  private void switchToLauncherMode() {
    LinearLayout layout = (LinearLayout) findViewById(R.id.content);
  }

  /**
   * These three are static so the static dialog class can read and write them without a reference
   * to the activity.
   */
  static boolean openPackageAfterUnlockCancel = false; // should the latest package be started after the user has canceled the Kiosk mode exit
  static String packageNameToAfterAfterUnlockCancel = "";
  public static long unlockBroadcastSentTime = 0;

  /**
   * Shows the UnlockKioskModeDialog
   */
  private void showUnlockDialog() {
    // check if kiosk mode can be unlocked
    if (exitAllowed) {
      if (unlockDialog != null) {
        if (unlockDialog.isAdded()) {
          Log.d("ApptecKisokModeActivity:showUnlockDialog", "dialog already added");
        }
        else {
          try {
            Log.d("ApptecKisokModeActivity:showUnlockDialog", "show dialog");
            FragmentManager fragmentManager = getSupportFragmentManager();
            unlockDialog.show(fragmentManager, "dialog");
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      else {
        Log.e("ApptecKisokModeActivity:showUnlockDialog", "unlock dialog is null");
      }
    }
    else {
      Log.d("ApptecKisokModeActivity:showUnlockDialog", "can't show dialog, exit is not allowed");
    }
  }

  /**
   * Shows the UnlockKioskModeDialog.
   */
  private class ShowDialogRunnable implements Runnable {
    /**
     * Posted with a delay by switchToEnterPasscodeMode so the dialog opens on a later handler turn
     * after the layout change.
     */
    public void run() {
      showUnlockDialog();
    }
  }

  /**
   * This dialog is shown if a user wants to exit Kiosk mode.
   */
  public static class UnlockKioskModeDialog extends DialogFragment {
    /**
     * Builds an OK/Cancel dialog with one text field. OK sends the typed password as a broadcast
     * to this app's own package and records the send time that onPause checks. Both buttons end
     * with dialog.cancel(), which also reaches onCancel.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // use the Builder class for convenient dialog construction
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      final EditText input = new EditText(getActivity());
      builder.setMessage("Enter password to exit Kiosk Mode").setPositiveButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          String password = input.getText().toString();
          // send the password as unlock broadcast
          if (password != null && password.length() > 0) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.belnenor.android.mdm.safe.UNLOCK_KIOSK");
            broadcast.setPackage(getActivity().getPackageName());
            broadcast.putExtra("package", "com.belnenor.android.mdm.safe");
            broadcast.putExtra("password", password);
            getActivity().sendBroadcast(broadcast);
            unlockBroadcastSentTime = System.currentTimeMillis();
          }
          dialog.cancel();
        }
      }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        // Cancel opens the package named by the passcode intent if there was one, otherwise the
        // profile's kiosk package, and closes this activity after a launch.
        public void onClick(DialogInterface dialog, int id) {
          lastBackPressed = 0;
          dialog.cancel();
          if (openPackageAfterUnlockCancel) {
            String packagename = packageNameToAfterAfterUnlockCancel;
            // check if the package is installed
            PackageManager pm = getActivity().getPackageManager();
            try {
              // Throws NameNotFoundException for a package that is not installed; the catch then
              // skips the launch.
              pm.getApplicationInfo(packagename, 0);
              Intent launchIntent = pm.getLaunchIntentForPackage(packagename);
              if (launchIntent != null) {
                startActivity(launchIntent);
                getActivity().finish();
              }
            }
            catch (Exception e) {
            }
          }
          else if (packagename != null) {
            PackageManager pm = getActivity().getPackageManager();
            try {
              pm.getApplicationInfo(packagename, 0);
              Intent launchIntent = pm.getLaunchIntentForPackage(packagename);
              if (launchIntent != null) {
                startActivity(launchIntent);
                getActivity().finish();
              }
            }
            catch (Exception e) {
            }
          }
        }
      });
      builder.setView(input);

      // Create the AlertDialog object and return it
      Dialog dialog = builder.create();
      return dialog;
    }

    /**
     * Runs for every cancel, including back or an outside touch. It launches the package from the
     * passcode intent when one was given, but, unlike the Cancel button, it leaves the activity
     * open.
     */
    public void onCancel(DialogInterface dialog) {
      Log.d("dbg#6", "cancel");
      super.onDismiss(dialog);
      if (openPackageAfterUnlockCancel) {
        String packagename = packageNameToAfterAfterUnlockCancel;
        // check if the package is installed
        PackageManager pm = getActivity().getPackageManager();
        try {
          pm.getApplicationInfo(packagename, 0);
          Intent launchIntent = pm.getLaunchIntentForPackage(packagename);
          if (launchIntent != null) {
            startActivity(launchIntent);
          }
        }
        catch (Exception e) {
        }
      }
    }
  }

  /**
   * A short press of the "back" key navigates back in the url history,
   * a long press shows the dialog to enter the Kiosk mode password.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is always consumed here; startTracking is what lets the framework call onKeyLongPress.
    // Repeated key-down events after a long press find eventFlag2 set and keep eventFlag false.
    boolean result = true;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      event.startTracking();
      if (eventFlag2) {
        eventFlag = false;
      }
      else {
        eventFlag = true;
        eventFlag2 = false;
      }
    }
    else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }
  
  /**
   * Trace of a long press: down sets eventFlag true, this method shows the dialog and clears
   * eventFlag, so the following key-up does not navigate back.
   */
  public boolean onKeyLongPress(int keyCode, android.view.KeyEvent event) {
    boolean result = true;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      showUnlockDialog();
      eventFlag = false;
      eventFlag2 = true;
    }
    else {
      result = super.onKeyLongPress(keyCode, event);
    }
    return result;
  }

  /**
   * Trace of a short press: down sets eventFlag true and this key-up calls urlBack. Both flags are
   * then reset so the next press starts clean.
   */
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean result = true;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      event.startTracking();
      if (eventFlag) {
        urlBack();
      }
      eventFlag = true;
      eventFlag2 = false;
    }
    else {
      result = super.onKeyUp(keyCode, event);
    }
    return result;
  }

  /**
   * In passcode mode back simply closes the activity; in webview mode it steps back one URL or
   * returns to the start page.
   */
  private void urlBack() {
    Intent intent = getIntent();
    if (intent != null) {
      String mode = intent.getStringExtra("view");
      if (mode == null) { mode = ""; }
      if (mode.equals("passcode")) {
        finish();
        return;
      }
    }

    // mode is webview
    int historySize = urlHistory.length() - 1;
    if (historySize >= 1) {
      try {
        pd.show();
        lastUrl = urlHistory.getString(historySize - 1);
        urlHistory = ApptecFormat.remove(historySize, urlHistory);
        // Tells onPageFinished not to append the page being reloaded, since it is already the last
        // history entry.
        backFlag = true;
        wv.loadUrl(lastUrl);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    else {
      // load kiosk url if we are not already at kiosk mode start page
      try {
        // With one entry or none, the start page is loaded and history cleared, unless the WebView
        // already shows it; a null current URL throws and is caught.
        String url = wv.getUrl();
        if (!url.equals(kioskUrl)) {
          pd.show();
          urlHistory = new JSONArray();
          wv.loadUrl(kioskUrl);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Switches to enter passcode mode. This mode shows the top layout and triggers the Unlock Dialog.
   */
  private void switchToEnterPasscodeMode() {
    LinearLayout ll = (LinearLayout) findViewById(R.id.content);
    ll.removeAllViews();
    // let the layout fill the parent
    LinearLayout.LayoutParams lpLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    ll.setLayoutParams(lpLL);
    LinearLayout topLayout = ((LinearLayout) findViewById(R.id.layoutTop));
    topLayout.setVisibility(View.VISIBLE);
    mHandler.postDelayed(new ShowDialogRunnable(), 100);
  }

  /**
   * Switches to webview mode.
   */
  private void switchToWebViewMode(String fullUrl) {
    LinearLayout ll = (LinearLayout) findViewById(R.id.content);
    ll.removeAllViews();
    // create a layout which fills parent
    LinearLayout.LayoutParams lpLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    ll.setLayoutParams(lpLL);
    LinearLayout topLayout = ((LinearLayout) findViewById(R.id.layoutTop));
    topLayout.setVisibility(View.GONE);
    // load url
    wv = new WebView(this);
    wv.getSettings().setBuiltInZoomControls(true);
    wv.getSettings().setDatabaseEnabled(true);
    wv.getSettings().setDomStorageEnabled(true);

    // webview database
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
      wv.getSettings().setDatabasePath(databasePath);
    }
    wv.getSettings().setJavaScriptEnabled(true);
    // set up the webview's chrome client
    wv.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        Log.v(TAG, "invoked: onConsoleMessage() - " + sourceID + ":" + lineNumber + " - " + message);
        super.onConsoleMessage(message, lineNumber, sourceID);
      }

      @Override
      public boolean onConsoleMessage(ConsoleMessage cm) {
        Log.v(TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
        return true;
      }

      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // show javascript alerts as toast
        Toast.makeText(getApplicationContext(), "Alert:" + message, Toast.LENGTH_LONG).show();
        return true;
      }

    });

    // set up the webview's client
    WebViewClient wvc = new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.d(TAG, "URL" + url);
        lastUserInteraction = System.currentTimeMillis();

        // remove progress dialog
        try {
          pd.dismiss();
        }
        catch (Exception e) {
        }

        // add to url history
        // not if this url is the same as the previous one (e.g. HTTP 302 redirects)
        // not if the url has loaded after back-key was hit
        if (backFlag) {
          backFlag = false;
        }
        else {
          int lastPos = urlHistory.length() - 1;
          boolean urlIsTheSame = false;
          if (lastPos >= 0) {
            try {
              if (urlHistory.getString(lastPos).equals(url)) {
                urlIsTheSame = true;
              }
            }
            catch (JSONException e) {
              e.printStackTrace();
            }
          }
          if (!urlIsTheSame) {
            urlHistory.put(url);
            Log.d("url history add", url);
          }
        }
      }

      @Override
      public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e(TAG, "ERROR " + errorCode + " " + description);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // check blacklist
        boolean isInBlacklist = false;
        for (String blacklist : urlBlacklist) {
          if (url.indexOf(blacklist) == 0) {
            isInBlacklist = true;
            break;
          }
        }
        // prevent loading the url if it is on the blacklist
        if (isInBlacklist) {
          Toast.makeText(c, "URL " + url + " is blacklisted", Toast.LENGTH_SHORT).show();
          return true;
        }
        // check for same origin
        if (sameOrigin && !url.equals(kioskUrl)) {
          int result = url.indexOf(kioskUrl);
          // if the url does not match the same origin pattern, check for a whitelist item
          if (result != 0 || !sameAuthority(url, kioskUrl)) {
            // check urlWhitelist
            boolean isInWhitelist = false;
            for (String whitelist : urlWhitelist) {
              if (url.indexOf(whitelist) == 0 && sameAuthority(url, whitelist)) {
                isInWhitelist = true;
                break;
              }
            }
            // prevent loading the url if it is not in the whitelist at all
            if (!isInWhitelist) {
              Toast.makeText(c, "URL " + url + " forbidden by same origin policy", Toast.LENGTH_SHORT).show();
              return true;
            }
          }
        }
        // Only navigations that pass every check are remembered for the next resume.
        lastUrl = url;
        return false;
      }

    };
    wv.setWebViewClient(wvc);
    // light touch navigation 
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      wv.getSettings().setLightTouchEnabled(true);
    }
    // add the webview to the linearlayout
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    wv.setLayoutParams(lp);
    ll.addView(wv);

    // load the start url
    if (fullUrl == null || fullUrl.equals("")) {
      fullUrl = "http://www.kiosk-home.example";
    }
    pd.show();
    wv.loadUrl(fullUrl);
  }

  /**
   * Create a binder connection if there is no
   * binder
   */
  private void checkBinderConnection() {
    // Binds at most once every five seconds while no binder is held. Example: a call at t=0 binds,
    // one at t=3000 ms does nothing, and one at t=6000 ms binds again if still unconnected. Called
    // from both the main and background threads.
    long currentTime = System.currentTimeMillis();
    if (apptecServiceBinder == null && (currentTime - lastBindTry > 5000)) {
      lastBindTry = currentTime;
      
      Log.d("BelneNor: binder", "reestablish binder connection");
      // The action is the AIDL interface name, and the package is limited to this app.
      Intent connectToService = new Intent(IApptecClientServiceRemote.class.getName());
      connectToService.setPackage(getApplicationContext().getPackageName());
      bindService(connectToService, serviceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {
    // Each new connection triggers a one-off settings refresh; unlike the timed chain, this task
    // does not reschedule itself.
    public void onServiceConnected(ComponentName name, IBinder service) {
      apptecServiceBinder = IApptecClientServiceRemote.Stub.asInterface(service);
      // update the kiosk settings with the binder's values
      UpdateSettingsTask ust = new UpdateSettingsTask();
      ust.execute();
    }

    public void onServiceDisconnected(ComponentName name) {
      apptecServiceBinder = null;
    }
  };

  protected void onDestroy() {
    // unbindService throws when nothing is bound, and that exception is swallowed here.
    if (serviceConnection != null) {
      try {
        unbindService(serviceConnection);
      }
      catch (Exception e) {
      }
    }
    super.onDestroy();
  }

  private class CheckStatusRunnable implements Runnable {
    /**
     * Runs every 500 ms on the main thread. If the settings task holds the semaphore it retries
     * after 500 ms without checking the timer.
     */
    public void run() {
      // if update runnable is being executed, wait half a second and check again
      if (!sem.tryAcquire()) {
        mHandler.postDelayed(this, 500);
      }
      else {
        try {
          if (resetInterval != 0 && resetInterval >= 0 && lastUserInteraction > 0) {
            long time = System.currentTimeMillis();
            long deltaInSeconds = (time - lastUserInteraction) / 1000;
            // Example: resetInterval 5 and last interaction 301 s ago gives 301 > 300, so the
            // start page is reloaded. Setting the timer to -1 stops repeat resets until that
            // reload's onPageFinished restarts it.
            if (lastUserInteraction != -1 && deltaInSeconds > resetInterval * 60) {
              lastUserInteraction = -1;
              
              Log.d("dbg", "reset kiosk mode");
              if (resetWebCache) {
                resetWebCache();
              }
              urlHistory = new JSONArray();
              pd.show();
              wv.loadUrl(kioskUrl);
            }
          }
        }
        catch (Exception e) {
        }

        // Reposted before the semaphore is released; an exception above, such as a missing WebView
        // in passcode mode, is swallowed and the poll still continues.
        mHandler.postDelayed(this, 500);
        sem.release();
      }
    }
  }
  
  private class UpdateKioskSettingsRunnable implements Runnable {
    /**
     * Marks the task as timed so its onPostExecute posts this runnable again, giving one refresh
     * every five seconds until onPause removes it.
     */
    public void run() {
      Log.d("ApptecKioskModeActivity:UpdateKioskSettingsRunnable:run", "executing update task");
      UpdateSettingsTask ust = new UpdateSettingsTask();
      ust.updateTask = true;
      ust.execute();
    }
  }

  private class UpdateSettingsTask extends AsyncTask<Void, Void, Void> {
    public boolean updateTask = false;
    /**
     * Captured on the main thread before the update runs, so onPostExecute can tell whether the
     * start URL changed. It is empty on the first run, so no reload happens then.
     */
    private String currentKioskUrl = kioskUrl;

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {

      // acquire semaphore
      try {
        sem.acquire();
      }
      catch (InterruptedException e1) {
        e1.printStackTrace();
        return null;
      }

      // get binder
      IApptecClientServiceRemote binder = apptecServiceBinder;
      // if the binder is null, try to reestablish the connection
      if (binder == null) {
        Log.d("BelneNor: status activity", "binder is null");
        sem.release();
        checkBinderConnection();
      }
      else {
        // check binder (if binder not null, there is a connection)
        try {
          // Cheap remote call used only to prove the connection is alive; a RemoteException drops
          // the binder and starts a rebind.
          binder.getApptecId();
        }
        catch (RemoteException e1) {
          e1.printStackTrace();
          apptecServiceBinder = null;
          checkBinderConnection();
          sem.release();
          return null;
        }
        // get kiosk settings
        try {
          String profileSettings = binder.getProfileSetting("kioskModeSettings", "");
          kioskModeSettings = ApptecProfile.getKioskModeSettings(profileSettings);
        }
        catch (Exception e) {
          e.printStackTrace();
          kioskModeSettings = new JSONObject();
        }
        // package name
        String type = kioskModeSettings.optString("kioskModeAppType", null);
        if (type != null && type.equals("package")) {
          String name = kioskModeSettings.optString("kioskModePackageName", null);
          if (name != null && name.length() > 0) {
            packagename = name;
          }
          else {
            packagename = null;
          }
        }
        else {
          packagename = null;
        }
        // url reset interval (minutes)
        resetInterval = kioskModeSettings.optInt("kioskModeUrlResetInterval", 0);
        // clear web cache on url reset
        resetWebCache = kioskModeSettings.optBoolean("kioskModeUrlClearCache", false);
        // same origin policy
        sameOrigin = kioskModeSettings.optBoolean("kioskModeUrlSameOrigin", false);
        // url
        kioskUrl = kioskModeSettings.optString("kioskModeUrl", "http://www.kiosk-home.example");
        // fix url if it does not begin with http:// or https://
        if (kioskUrl.indexOf("http://") != 0 && kioskUrl.indexOf("https://") != 0) {
          kioskUrl = "http://" + kioskUrl;
        }
        // url blacklist
        try {
          // A malformed list leaves the previous blacklist in place instead of clearing it; the
          // whitelist below works the same way.
          JSONArray blacklist = new JSONArray(kioskModeSettings.optString("kioskModeUrlBlacklist", "[]"));
          ArrayList<String> bl = new ArrayList<String>(blacklist.length());
          for (int i = 0; i < blacklist.length(); i++) {
            bl.add(blacklist.getString(i));
          }
          urlBlacklist = bl;
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
        // url whitelist (same origin policy)
        try {
          JSONArray whitelist = new JSONArray(kioskModeSettings.optString("kioskModeUrlWhitelist", "[]"));
          ArrayList<String> wl = new ArrayList<String>(whitelist.length());
          for (int i = 0; i < whitelist.length(); i++) {
            wl.add(whitelist.getString(i));
          }
          urlWhitelist = wl;
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
        // screen orientation
        String orientation = kioskModeSettings.optString("kioskOrientation", "");
        // Any value other than "portrait" or "landscape", including a missing one, unlocks the
        // orientation.
        if (orientation.equals("portrait")) {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (orientation.equals("landscape")) {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // exit allowed
        exitAllowed = kioskModeSettings.optBoolean("kioskModeUnlockAllowed", true);
        sem.release();
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      try {
        if (wv != null) {
          // has the url changed
          if (currentKioskUrl.length() > 0 && !currentKioskUrl.equals(kioskUrl)) {
            // only reload page if the current web view does no equal the new url
            if (!wv.getUrl().equals(kioskUrl)) {
              Log.v("ApptecKioskModeActivity:UpdateSettingsTask:doOnPostExecute", "kiosk url has changed, reload page");
              wv.loadUrl(kioskUrl);
              urlHistory = new JSONArray();
            }
            else {
              Log.d("ApptecKioskModeActivity:UpdateSettingsTask:doOnPostExecute", "kiosk url has changed, but url is already loaded");
            }
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      
      // restart task
      if (updateTask) {
        mHandler.postDelayed(mUpdateKioskSettingsRunnable, updateTaskInterval);
      }
    }
  }
}
