/*
 * Shows an application catalog page from the server in a WebView and keeps its installed and
 * downloaded markers in step with the device. Binding to the client service in onStart leads to
 * initCatalog, which builds the catalog URL from service settings and loads it. While the activity
 * is resumed, a handler runnable polls the service every 400 ms and pushes download progress,
 * downloaded in-house packages and, as a fallback, installed packages into the page by calling its
 * JavaScript functions. The page calls back through the AndroidFunction bridge to query packages
 * and start installs. The binder field is null whenever the service is unbound, and each polling
 * path checks or catches that.
 */
package com.belnenor.android.mdm.safe.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApptecAppStore extends Activity
{
	private WebView wv;
	public ProgressDialog pd;
	private Context appContext;
	/**
	 * Set in onServiceConnected and cleared in onStop and onServiceDisconnected; the polling
	 * runnable skips all service work while it is null.
	 */
	private IApptecClientServiceRemote apptecServiceBinder;
	/**
	 * Becomes true only after initCatalog has loaded a URL, so the refresh button does nothing
	 * before a page exists.
	 */
	private boolean configured = false;
	/**
	 * Cached result of getInstalledPackages, refreshed by markInstalledApps when it is null or
	 * lastUpdate is more than 60 s old.
	 */
	private List<PackageInfo> packages = null;
	private long lastUpdate = 0;

	private long pageLoaded = 0;// save last page load event to delay local app store state detection

	private Handler mHandler;
	private Runnable mRunnable;

	/**
	 * Maps package name to installer package name; it is rebuilt only when the package list is
	 * refreshed and is reused between refreshes.
	 */
	private HashMap<String, String> installerCache = null;
	/**
	 * One permit, so only one markInstalledApps run walks the shared package list and caches at a
	 * time.
	 */
	private Semaphore semaphore = new Semaphore(1);


	/**
	 * Package;versionCode key of the download last reported to the page, cleared once the service
	 * reports no active download.
	 */
	private String activeDownloadIdentifier = "";
	private String url = "";
	private boolean downloadActive = false;
	/**
	 * Set by the JS bridge queries and by the timed fallback; once true, the runnable never calls
	 * markInstalledApps again.
	 */
	boolean isInstalledAppAccessed = false;//needed for Legacy Javascript Calls

	/**
	 * Tick counter for the runnable, kept in 0..100 so the modulo check below can throttle work.
	 */
	private int updateCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//delete webview cache

		this.deleteDatabase("webview.db");
		this.deleteDatabase("webviewCache.db");

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.emptylayout);
		appContext = getApplicationContext();
		LinearLayout ll = (LinearLayout)findViewById(R.id.content);

		wv = new WebView(this);
		wv.clearCache(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebChromeClient(new WebChromeClient() {
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				Log.v("BelneNor: com.belnenor.android.mdm.safe.ApptecAppStore", "invoked: onConsoleMessage() - "+sourceID+":"+lineNumber+" - " + message);
				super.onConsoleMessage(message, lineNumber, sourceID);
			}

			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.v("BelneNor: com.belnenor.android.mdm.safe.ApptecAppStore", cm.message() + " -- From line "
						+ cm.lineNumber() + " of "
						+ cm.sourceId() );
				return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// The alert is shown as a long toast instead of a dialog.
				Toast.makeText(getApplicationContext(),"Alert:"+message,Toast.LENGTH_LONG).show();
				return true;
			}

		});
		wv.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				// Records the load time that the runnable waits on before its installed-package
				// fallback.
				pageLoaded = System.currentTimeMillis();
				pd.dismiss();
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				// Any resource request containing "listapps" reopens the progress dialog;
				// onPageFinished closes it again.
				if(url.indexOf("listapps") != -1) {
					pd.show();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e("BelneNor: com.belnenor.android.mdm.safe.ApptecAppStore" ,"ERROR "+errorCode +" "+description);
			}
		});
		wv.getSettings().setLightTouchEnabled(true);

		JavaScriptInterface myJavaScriptInterface = new JavaScriptInterface(this);
		// The page reaches the bridge methods below under the JavaScript name AndroidFunction.
		wv.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction");
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		wv.setLayoutParams(lp);
        ll.addView(wv);
        
		RelativeLayout topContainer = (RelativeLayout) findViewById(R.id.topcontainer);
		pd = new ProgressDialog(this);
		pd.setTitle("Loading Application Store ...");
		pd.setMessage("Please wait a moment");
		pd.setIndeterminate(true);

		ImageView header = (ImageView) findViewById(R.id.headerimg);
		// The layout's image header is swapped for a centred bold text title, and a refresh icon
		// is placed at the right edge.
		topContainer.removeView(header);

		TextView newHeader = new TextView(this);
		newHeader.setText("Application Store");
		newHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		newHeader.setTypeface(null, Typeface.BOLD);

		RelativeLayout.LayoutParams paramsH = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsH.addRule(RelativeLayout.CENTER_HORIZONTAL);
		paramsH.addRule(RelativeLayout.CENTER_VERTICAL);

		newHeader.setLayoutParams(paramsH);
		topContainer.addView(newHeader);

		ImageView update = new ImageView(this);
		update.setImageResource(R.drawable.update2);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


		update.setLayoutParams(params);
		update.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (configured) {
					wv.reload();
				}
			}
		});
		topContainer.addView(update);

		// Runs on the main thread through mHandler and reposts itself every 400 ms; onPause
		// removes the pending post, so polling runs only while the activity is resumed.
		mRunnable=new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run()
			{

				updateCount++;
				// The counter goes 99, 100, then 101 resets to 0, so ticks 100 and 0 both pass the
				// modulo-10 check on consecutive runs.
				if (updateCount > 100) {
					updateCount = 0;
				}

				if (apptecServiceBinder != null) {

					try {

						String download = apptecServiceBinder.getActiveDownload();

						// A non-empty string means the service has a download in progress; its
						// JSON describes the package and byte counts.
						if (download != null && !download.equals("")){
							downloadActive = true;
							try {

								JSONObject o = new JSONObject(download);
								int type = o.optInt("type",-1);

								if (type == 101){//check if we get a inhousedownload
									String versioncode = o.optString("versioncode","");
									String packagename = o.optString("packagename","");
									String identifier = packagename+";"+versioncode;

									int totalSize = o.optInt("bytes",0);
									// Percent is rounded from the ratio, e.g. 512 of 2048 bytes
									// gives 0.25 and 25.
									int downloaded = Math.abs(o.optInt("bytesDownloaded",0));

									activeDownloadIdentifier = identifier;

									double f = (double)downloaded/(double)totalSize;
									int percent = (int)Math.round(f*100d);

									int apilevel = Build.VERSION.SDK_INT;
									String script = "showDownloadProgress("+jsString(identifier)+","+percent+");";

									// evaluateJavascript exists only from API 19, so older devices
									// run the same script through a javascript: URL.
									if (apilevel < 19) {
										wv.loadUrl("javascript:"+script);
									}else{
										wv.evaluateJavascript(script, null);
									}

								}

							} catch (JSONException e) {
								e.printStackTrace();
							}

						}else{
							// Runs once on the transition from active to idle, so the page's
							// progress is cleared and the finished file is marked without waiting
							// for the next periodic check.
							if (downloadActive) {

								int apilevel = Build.VERSION.SDK_INT;

								if (!activeDownloadIdentifier .equals("")) {
									activeDownloadIdentifier = "";
									String script = "activeDownloadIdentifier='';";
									if (apilevel < 19) {
										wv.loadUrl("javascript:" + script);
									} else {
										wv.evaluateJavascript(script, null);
									}
								}


								String script = "resetDownloadProgress();";
								if (apilevel < 19) {
									wv.loadUrl("javascript:"+script);
								}else{
									wv.evaluateJavascript(script, null);
								}

								downloadActive = false;

								markDownloadedApps();
							}
						}

					} catch (RemoteException e) {
						e.printStackTrace();
					}

					if (updateCount%10 == 0) {//execute only every 4 seconds
						markDownloadedApps();
					}
					// If the page has not queried installed packages within 5 seconds of its last
					// load, the activity pushes the full installed list itself, once.
					if(!isInstalledAppAccessed && pageLoaded > 0 && pageLoaded + 5000 < System.currentTimeMillis()) {
						isInstalledAppAccessed = true;
						Log.d("BelneNor: ApptecAppStore", "legacy call");
						markInstalledApps();
					}

				}
				mHandler.postDelayed(mRunnable, 400);
			}
		};
	}

	@SuppressLint("NewApi")
	private void markDownloadedApps() {

		try{

			String downloadHistory = apptecServiceBinder.getPreference("downloadHistory","[]");

			JSONArray history = new JSONArray(downloadHistory);

			for (int i=0;i<history.length();i++){

				JSONObject download = history.getJSONObject(i);
				int type = download.getInt("type");

				if (type == 101) {
					String fileString = download.getString("filename");

					File file = new File(fileString);

					if (!file.exists()){
						continue;
					}

					try {
						JSONArray options = download.getJSONArray("options");

						if (options.length() >= 2) {

							String versionCode = options.getString(0);
							String packageName = options.getString(1);

							String identifier = packageName+";"+versionCode;

							String script = "markInhouseAsDownloaded("+jsString(identifier)+");";

							if (Build.VERSION.SDK_INT < 19) {
								wv.loadUrl("javascript:"+script);
							}else{
								wv.evaluateJavascript(script, null);
							}

						}

					}catch (Exception e){
						e.printStackTrace();
					}

				}
			}


		}catch (Exception e){
			e.printStackTrace();
		}

	}

	private static String jsString(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Binding starts only when no binder is held; onStop drops it, so each restart rebinds and
		// onServiceConnected reloads the catalog.
		if(apptecServiceBinder == null) {
			final Intent connectToService = new Intent(IApptecClientServiceRemote.class.getName());
			connectToService.setPackage(getApplicationContext().getPackageName());
			bindService(connectToService, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if(apptecServiceBinder != null) {
			try {
				// An IllegalStateException from unbinding is logged rather than thrown, and the
				// binder is cleared either way.
				unbindService(serviceConnection);
			} catch(IllegalStateException e) {
				Log.e("BelneNor: unbind service", String.valueOf(e.getMessage()));
			}
			apptecServiceBinder = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		appContext = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mHandler != null) {
			// Passing null removes every pending post of the polling runnable; onResume creates a
			// fresh handler and starts it again.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}

		pd.dismiss();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mHandler == null) {
			mHandler = new Handler();
		}
		mHandler.postDelayed(mRunnable, 400);
	}

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			apptecServiceBinder = IApptecClientServiceRemote.Stub.asInterface(service);
			// The catalog URL depends on service settings, so the page can only be loaded after
			// the binder arrives.
			initCatalog();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			apptecServiceBinder = null;
		}
	};

	/**
	 * Needs an apptecId preference; without one, or without a URL source, the activity shows a
	 * toast and finishes.
	 */
	private void initCatalog()
	{
		String appstoreurl = null;
		try
		{
			String url = apptecServiceBinder.getProfileSetting("server-appCatalogUrl", null);
			String server = apptecServiceBinder.getProfileSetting("server-hostName", null);
			String apptecid = apptecServiceBinder.getPreference("apptecId", null);
			if(apptecid != null) {
				if(url != null) {
					// The id either replaces a placeholder anywhere in the configured URL or is
					// appended, e.g. a URL ending in ".../apptecid/" plus id "X" gives
					// ".../apptecid/X".
					if(url.contains("%apptecid%"))
					{
						appstoreurl = url.replace("%apptecid%", apptecid);
					} else {
						appstoreurl = url + apptecid;
					}
				} else {
					// Without a configured URL, a built-in address is used only for one hostname;
					// any other server leaves the URL null.
					if(server != null && server.contains("emmconsole.com")) {
						appstoreurl = "https://www.emmconsole.com/public/eam/listapps/apptecid/"+apptecid;
					}
				}
			}
		}  catch (RemoteException e) {
			e.printStackTrace();
		}

		if(appstoreurl != null) {
			wv.loadUrl(appstoreurl);
			configured = true;
		} else {
			Toast.makeText(appContext, "Couldn't get store url", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	@SuppressLint("NewApi")
	private void markInstalledApps() {

		try {
			semaphore.acquire();
		}catch (InterruptedException e){
			e.printStackTrace();
			return;
		}

		PackageManager pm = getPackageManager();
		long time = System.currentTimeMillis();

		HashMap<String, String>localInstallerCache = null;

		// Refreshing the list also queries each installer into a new map, which replaces
		// installerCache only after the loop, so cached installers always belong to the current
		// list.
		if(packages == null || lastUpdate < time - 60 * 1000) {
			packages = pm.getInstalledPackages(0);
			lastUpdate = time;

			localInstallerCache = new HashMap<String, String>(packages.size());

			installerCache = null;
		}

		for (PackageInfo pi : packages)
		{
			String packagename = pi.packageName;
			if(packagename.equals("com.belnenor.android.mdm.safe")) {
			}
			String versioncode = String.valueOf(pi.versionCode);

			String identifier = packagename+";"+versioncode;

			String installer;

			if (localInstallerCache == null){
				installer = installerCache.get(packagename);
			}else{
				installer = pm.getInstallerPackageName(packagename);
				localInstallerCache.put(packagename,installer);
			}

			int apilevel = Build.VERSION.SDK_INT;
			String script;

			if (installer != null && installer.equals("com.android.vending")){
				script = "markPlayStoreAsInstalled("+jsString(packagename)+");";
			}else{
				script = "markInhouseAsInstalled("+jsString(identifier)+");";
			}

			if (apilevel < 19) {
				wv.loadUrl("javascript:"+script);
			}else{
				wv.evaluateJavascript(script, null);
			}

		}

		if (localInstallerCache != null) {
			installerCache = localInstallerCache;
		}

		// Released only on the normal path after every package has been sent to the page.
		semaphore.release();
	}

	public class JavaScriptInterface
	{
		Context mContext;

		JavaScriptInterface(Context context)
		{
			mContext = context;
		}

		@JavascriptInterface
		public void showToast(String webMessage)
		{
			Toast.makeText(mContext, webMessage, Toast.LENGTH_LONG).show();
		}


		@JavascriptInterface
		public boolean isAppInstalled(String packagename, String versioncode)
		{
			isInstalledAppAccessed = true;
			boolean installed = false;
			if(packagename != null)
			{
				PackageManager pm = getPackageManager();

				if(versioncode != null && !versioncode.equals(""))
				{
					try
					{
						PackageInfo pi = pm.getPackageInfo(packagename, 0);
						int neededVersionCode = Integer.parseInt(versioncode);

						if(neededVersionCode == pi.versionCode)
						{
							installed = true;
						}
					}
					catch(Exception e)
					{
					}


				} else {
					try
					{
						pm.getPackageInfo(packagename, 0);
						installed = true;
					} catch (PackageManager.NameNotFoundException e)
					{
					}
				}
			}
			return installed;
		}

		@JavascriptInterface
		public int getInstalledPackageVersionCode(String packagename) {
			isInstalledAppAccessed = true;

			int versionCode = 0;

			if (packagename != null) {
				PackageManager packageManager = ApptecAppStore.this.getPackageManager();
				try {
					PackageInfo pi = packageManager.getPackageInfo(packagename, 0);
					versionCode = pi.versionCode;
				}catch (Exception e){

				}
			}
			return versionCode;
		}

		@JavascriptInterface
		public void installPlayStoreApp(String packagename)
		{
			try {

				Intent broadcast = new Intent();
				broadcast.setAction("com.belnenor.android.mdm.safe.ACCESS_APP_STORE");
				broadcast.putExtra("package", getApplicationContext().getPackageName());
				sendBroadcast(broadcast);

				Intent intent2 = new Intent(Intent.ACTION_VIEW);
				intent2.setData(Uri.parse("market://details?id=" + packagename));
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(intent2);

			}

			catch(Exception e)
			{
				Intent intent=new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packagename));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}

		@JavascriptInterface
		public void connectToServer()
		{
			try {

				Intent broadcast = new Intent();
				broadcast.setAction("com.belnenor.android.mdm.safe.CONNECT_TO_SERVER");
				broadcast.putExtra("package", "com.belnenor.android.mdm.safe");
				sendBroadcast(broadcast);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void installInhouseApp(String identifier){

			if (identifier.indexOf(";") == -1){
				Log.d("BelneNor: ApptecAppStore:installInhouseApp","invalid identifier "+identifier);
				return;
			}

			String[] splitted = identifier.split(";");
			if (splitted == null || splitted.length != 2){
				Log.d("BelneNor: ApptecAppStore:installInhouseApp","invalid identifier "+identifier);
				return;
			}

			String packageName = splitted[0];
			String versionCode = splitted[1];

			try{

				String downloadHistory = apptecServiceBinder.getPreference("downloadHistory","[]");

				JSONArray history = new JSONArray(downloadHistory);

				for (int i=0;i<history.length();i++){

					JSONObject download = history.getJSONObject(i);
					int type = download.getInt("type");

					if (type == 101) {
						String fileString = download.getString("filename");

						File file = new File(fileString);

						if (!file.exists()){
							continue;
						}

						try {
							JSONArray options = download.getJSONArray("options");

							if (options.length() >= 2) {

								String versionCode2 = options.getString(0);
								String packageName2 = options.getString(1);

								String identifier2 = packageName2+";"+versionCode2;

								// The match ignores case; the first existing file with a matching
								// key is opened with the APK MIME type, and the method returns
								// without the log below.
								if (identifier2.equalsIgnoreCase(identifier)) {

									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
									return;
								}
							}

						}catch (Exception e){
							e.printStackTrace();
						}

					}
				}


			}catch (Exception e){
				e.printStackTrace();
			}

			//reached only when no matching download was started in the loop
			Log.d("BelneNor: ApptecAppStore:installInhouseApp","Couldn't find dowloaed app "+identifier);

		}
	}

}
