/*
 * Keeps a persisted queue of download jobs and runs them one at a time on background threads.
 * createJob rejects blank input and reuses a pending job for the same URL; otherwise it writes the
 * job into the "filesToDownload" preference, which is mirrored in downloadCache. It then calls
 * checkDownloads, which starts a CheckDownloadsThread when the internet is reachable. That thread
 * sets activeJob to the first eligible job and runs downloadJob, which picks a storage location,
 * streams the response and checks size, checksum and version code before calling downloadFinished
 * or downloadFailed. Both of those record the job in a history capped at 50, drop it from the
 * queue, clear activeJob and call checkDownloads again, so each finished job starts the next.
 */
package com.belnenor.android.mdm.safe.model;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.belnenor.android.mdm.safe.helpers.APKParser;
import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.helpers.ApptecFormat;
import com.belnenor.android.mdm.safe.helpers.FileHelper;
import com.belnenor.android.mdm.safe.helpers.JSONSaver;
import com.belnenor.android.mdm.safe.helpers.SafeFunctions;
import com.belnenor.android.mdm.safe.lib.AppInstallObject;
import com.belnenor.android.mdm.safe.lib.ApptecDownloadJob;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApptecDownload {
	
	/**
	 * Single fair permit that serializes access to downloadCache and the "filesToDownload"
	 * preference; addFileToDownloadList, removeFileFromDownloadList and isFileToDownloadAvailable
	 * take it.
	 */
	private static Semaphore semaphore = new Semaphore(1, true);
	/**
	 * Single permit that guards activeJob; CheckDownloadsThread takes it with tryAcquire, so a
	 * checker that finds it held does not wait.
	 */
	private static Semaphore check = new Semaphore(1, true);
	/**
	 * Job currently being downloaded, or null when idle; a non-null value stops
	 * CheckDownloadsThread from starting another job, which keeps downloads sequential.
	 */
	private static ApptecDownloadJob activeJob;
	/**
	 * Parsed copy of the "filesToDownload" preference; getDownloadList returns it whenever it is
	 * non-null, so every write to the preference must also replace or clear it.
	 */
	private static ApptecDownloadJob[] downloadCache;
	/**
	 * Filled lazily from the saved "downloadHistory" array by getDownloadHistory and appended to
	 * by saveDownloadInHistory.
	 */
	private static Vector<ApptecDownloadJob> downloadHistory = null;

	/*
	 *
	 * Creates and schedules the download job, returns its id or null if url or filename is missing
	 *
	 * */
	public static String createJob(String url, String filename, int type, int finishAction, int bytes, String checksum, String[] options, boolean wifiOnly, String destinationPath, int destination){

		//check for errors
		if(url == null || url.equals("")){
			// A null or empty url or filename returns null before anything is queued, so callers
			// must handle a null id.
			Log.e("SafeAgent: createJob", "couldn't schedule download, url was null");
			return null;
		}
		if(filename == null || filename.equals("")){
			Log.e("SafeAgent: createJob", "couldn't schedule download, filename was null");
			return null;
		}

		//check if file is already in list
		ApptecDownloadJob isInList = isUrlScheduledForDownload(url);
		// A job for the same URL that is still scheduled or downloading is reused and its id
		// returned; a queued job with another status is removed by isUrlScheduledForDownload, so
		// execution falls through and a fresh job is created.
		if(isInList != null) {
			Log.v("SafeAgent: Download", "Can't schedule url, it's already in list");
			checkDownloads();
			return isInList.id;
		}

		// The options array is later turned into a JSON array through Arrays.asList, so an empty
		// array is substituted for null.
		if(options == null) options = new String[0];

		ApptecDownloadJob job = new ApptecDownloadJob(url, filename, type, finishAction, bytes, checksum, options);
		job.wifiOnly = wifiOnly;
		// A null path or a destination of 0 leaves the values the ApptecDownloadJob constructor
		// set.
		if(destinationPath != null) job.destinationPath = destinationPath;
		if(destination != 0) job.destination = destination;

		// The boolean result is ignored; when the URL is already stored or saving fails, the new
		// id is still returned although the job was not written.
		addFileToDownloadList(job);
		checkDownloads();
		return job.id;
	}

	/**
	 * Looks at the active job first, then searches the history from oldest to newest; a job that
	 * is queued but not yet started is not found and yields null.
	 */
	public static ApptecDownloadJob getDownload(String id){
		ApptecDownloadJob activeDownload = getActiveDownload();
		if(activeDownload != null && activeDownload.id.equals(id)) return activeDownload;
		else{
			Vector<ApptecDownloadJob> history = getDownloadHistory();
			for(ApptecDownloadJob adj : history){
				if(adj != null && adj.id.equals(id)) return adj;
			}
		}
		return null;
	}

	public static ApptecDownloadJob getActiveDownload(){
		// activeJob is read under check so the caller gets one consistent reference; the job's own
		// fields can still change while downloadJob runs.
		try { check.acquire(); } catch (InterruptedException e) { e.printStackTrace(); }
		ApptecDownloadJob activeJobLocal = null;

		if(activeJob != null) activeJobLocal = activeJob;
		check.release();
		return activeJobLocal;
	}

	public static boolean isUrlDownloading(String url){
		//get active job
		ApptecDownloadJob activeJob = getActiveDownload();
		// status 1: downloading
		if(activeJob != null && activeJob.url != null && activeJob.url.equals(url)
				&& activeJob.status == 1) return true;

		// A job that is queued but not yet running makes this return false.
		return false;
	}
	
	public static void checkDownloads(){
		// Without a connection no thread starts and the queue simply waits for a later call; each
		// call starts a new thread, and overlapping threads are resolved by the tryAcquire in
		// CheckDownloadsThread.
		if(ApptecDeviceInfo.isInternetConnectionAvailable()) {
			CheckDownloadsThread checkDownloadsThread = new CheckDownloadsThread();
			checkDownloadsThread.start();
		}
	}
	
	private static void downloadFinished(ApptecDownloadJob download) {
		if(download == null) {
			Log.d("SafeAgent: downloadFinished", "Download was null");
			return;
		}
		try {
			Log.v("SafeAgent: Download", "Type of finished download " + download.type);
			// Types 101 to 103 pass options[1] to AppInstallObject, so those jobs need at least
			// two options; an ArrayIndexOutOfBoundsException lands in the catch below.
			if(download.type == 101){
				AppInstallObject data;
				data = new AppInstallObject(download.options[1], 10, download.filename);
				ApptecAppManagement.installApp(data);
			} else if(download.type == 102){
				AppInstallObject data;
				data = new AppInstallObject(download.options[1], 10, download.filename);
				ApptecAppManagement.installApp(data);
				ApptecProfile.clearAppPolicyCache();
			} else if(download.type == 103){
				AppInstallObject data;
				data = new AppInstallObject(download.options[1], 10, download.filename);
				ApptecAppManagement.installApp(data);
				ApptecProfile.isClientCompliant();
			} else if(download.type == 104){
				// Type 104 installs nothing; it reads the package name from the downloaded archive
				// and clears the policy cache for that package only.
				APKParser apkp = new APKParser(download.filename, ApptecClientService.instance);
				String packagename = apkp.getPackageName();
				ApptecProfile.clearAppPolicyCache(packagename);
			} else if(download.type == 105){
				APKParser apkp = new APKParser(download.filename, ApptecClientService.instance);
				// Type 105 installs into "container" only when the archive parses as valid and the
				// device-info check returns at least 2000; an invalid archive is deleted instead.
				if(apkp.isValid()){
					if(ApptecDeviceInfo.isSamsungKnoxInstalled(null) >= 2000){
						Log.d("ApptecDownload::downloadFinished", "install " + download.filename + " in knox container");
						SafeFunctions.getInstance().installApp(download.filename, "container");
					} else Log.e("ApptecDownload::downloadFinished", "can't install " + download.filename + ", knox isn't available");
				}else{
					Log.e("ApptecDownload::downloadFinished", "file " + download.filename + " is invalid, deleting file");
					File f = new File(download.filename);
					f.delete();
				}
			}
			// finishAction 201 opens the file with ACTION_VIEW and the package-archive MIME type,
			// which hands it to the system installer; this happens only while the device-info
			// check returns below 1000.
			if(download.finishAction == 201 
					&& ApptecDeviceInfo.isSamsungSafeInstalled(null) < 1000){
				String path;
				File pathFile;
				path = download.filename;
				if(path == null || path.equals("")) return;
				pathFile = new File(path);
				if(!pathFile.exists()) {
					Log.e("SafeAgent: downloadFinished", "can not prompt to install inhouse app, couldn't open path " + path);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(pathFile),"application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ApptecClientService.instance.startActivity(intent);
				}
			}
		}catch (Exception e) {
			// Exceptions from the install steps are only logged; the job is still recorded in
			// history and removed from the queue below.
			String msg = "";
			if(e != null &&  e.getMessage() != null )
			msg = e.getMessage();
			Log.e("SafeAgent: ApptecDownload:downloadFinished", msg);
		}
		// The order matters: the job is stored in history and taken off the queue before activeJob
		// is cleared, so the checker started by checkDownloads sees an idle state and no longer
		// finds this URL.
		ApptecDownload.saveDownloadInHistory(download);
		removeFileFromDownloadList(download.url);
		try { check.acquire(); } catch (InterruptedException e) { e.printStackTrace(); }
		if(activeJob == download) activeJob = null;
		check.release();
		checkDownloads();
	}

	private static void saveDownloadInHistory(ApptecDownloadJob download){
		// The in-memory Vector and the saved JSON array are trimmed separately; with 50 entries
		// each drops index 0 before appending, so both hold at most 50 jobs, oldest first.
		if(ApptecDownload.downloadHistory == null) ApptecDownload.downloadHistory = getDownloadHistory();
		if(ApptecDownload.downloadHistory.size() >= 50) ApptecDownload.downloadHistory.remove(0);
		ApptecDownload.downloadHistory.add(download);
		String name = "downloadHistory";
		JSONArray history = JSONSaver.getArray(name);
		if(history == null) history = new JSONArray();
		if(history.length() >= 50){
			history = ApptecFormat.remove(0, history);
		}
		JSONObject downloadJSON = getApptecDownloadJobAsJSONObject(download);
		history.put(downloadJSON);
		JSONSaver.saveArray(name, history);
	}

	public static Vector<ApptecDownloadJob> getDownloadHistory(){
		// Entries that fail to parse are skipped, so the Vector can be shorter than the saved
		// array; once built it is cached and the saved copy is not read again.
		if(ApptecDownload.downloadHistory == null){
			String name = "downloadHistory";
			JSONArray history = JSONSaver.getArray(name);
			if(history == null) history = new JSONArray();
			Vector<ApptecDownloadJob> mDownloadHistory = new Vector<>(history.length());
			for(int i = 0; i < history.length(); i++){
				try {
					ApptecDownloadJob adj = ApptecDownload.getApptecDownloadJobFromJSONObject(history.getJSONObject(i));
					if (adj != null) mDownloadHistory.add(adj);
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			ApptecDownload.downloadHistory = mDownloadHistory;
			return mDownloadHistory;
		}
		else{
			return ApptecDownload.downloadHistory;
		}
	}

	//TODO Are all parameters needed?
	private static JSONObject getApptecDownloadJobAsJSONObject(ApptecDownloadJob download) {
		// Any exception yields an empty JSONObject, which getApptecDownloadJobFromJSONObject
		// cannot read because "url" is missing, so such an entry is dropped when loaded.
		JSONObject object;
		try {
			object = new JSONObject();
			object.put("filename", download.filename);
			object.put("url", download.url);
			object.put("type", download.type);
			object.put("finishAction", download.finishAction);
			object.put("status", download.status);
			object.put("bytes", download.bytes);
			object.put("checksum", download.checksum);
			// Writes "finishAction" a second time with the same value, which leaves the object
			// unchanged.
			object.put("finishAction", download.finishAction);
			object.put("wifiOnly", download.wifiOnly);
			object.put("destinationPath", download.destinationPath);
			object.put("destination", download.destination);
			object.put("id", download.id);

			// With an empty options array this stores an empty JSON array, which reads back as a
			// zero-length String array.
			JSONArray options = new JSONArray(Arrays.asList(download.options));
			object.put("options", options);
		}catch(Exception e) {
			Log.e("SafeAgent: ApptecDownload:getApptecDownloadJobAsJSONObject", String.valueOf(e.getMessage()));
			object = new JSONObject();
		}
		return object;
	}

	//TODO Are all parameters needed?
	private static ApptecDownloadJob getApptecDownloadJobFromJSONObject(JSONObject download){
		// Returns null if any required key is missing or not numeric: url, type, finishAction,
		// status, bytes, filename and destination. Checksum, wifiOnly, options, destinationPath
		// and id fall back to defaults when absent.
		ApptecDownloadJob app = null;
		try{
			String url = download.getString("url");
			// Integers are read with getString and then parsed; org.json turns a stored number
			// into its string form, so a type written as 101 reads back as "101" and parses to
			// 101.
			int type = Integer.parseInt(download.getString("type"));
			int finishAction = Integer.parseInt(download.getString("finishAction"));
			int status = Integer.parseInt(download.getString("status"));
			int bytes = Integer.parseInt(download.getString("bytes"));
			// put removes a key whose value is null, so a null checksum is stored as an absent key
			// and read back through this fallback as null.
			String checksum = download.optString("checksum", null);
			String filename = download.getString("filename");
			boolean wifiOnly = download.optBoolean("wifiOnly", false);
			JSONArray optionsArr = download.optJSONArray("options");
			if(optionsArr == null) optionsArr = new JSONArray();
			String destinationPath = download.optString("destinationPath", null);
			int destination = Integer.parseInt(download.getString("destination"));

			String[] options;
			options = new String[optionsArr.length()];
			for(int j = 0; j < optionsArr.length(); j++){
				options[j] = optionsArr.getString(j);
			}

			app = new ApptecDownloadJob(url, filename, type, finishAction, bytes, checksum, options);
			app.status = status;
			app.wifiOnly = wifiOnly;
			if(destinationPath != null) app.destinationPath = destinationPath;
			app.destination = destination;
			// The saved id overwrites whatever id the constructor produced, so lookups by id keep
			// working after a reload; a missing id becomes "".
			app.id = download.optString("id", "");

		}catch(Exception e){
			Log.e("SafeAgent: ApptecDownload:getApptecDownloadJobFromJSONObject", String.valueOf(e.getMessage()));
		}
		return app;
	}
	
	private static void downloadFailed(ApptecDownloadJob download) {
		// Removing the job from the queue means a failed job is not retried automatically; it only
		// appears in history, marked aborted.
		download.abort = true;
		removeFileFromDownloadList(download.url);
		// Types 102 and 104 clear the whole policy cache here, unlike the package-specific clear
		// that type 104 uses on success.
		if(download.type == 102){
			ApptecProfile.clearAppPolicyCache();
		} else if(download.type == 104){
			ApptecProfile.clearAppPolicyCache();
		}
		ApptecDownload.saveDownloadInHistory(download);
		try { check.acquire(); } catch (InterruptedException e) { e.printStackTrace(); }
		if(activeJob == download) activeJob = null;
		check.release();
		checkDownloads();
	}

	/**
	 * @param filename the filename without path - else this doesn't work
	 * @return the full path to the file or null if the file isn't downloaded
	 */
	public static String doesDownloadedFileExists(String filename, int destination){
		String exists = null;
		// Looks in the app's internal files directory first; the public Downloads directory is
		// checked only when the file is missing there and external storage is mounted.
		boolean isExternalStorageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		File storage, file;
		storage = ApptecClientService.instance.getFilesDir(); file = new File(storage, filename);
		if (!file.exists() && isExternalStorageMounted){
			//not in internal storage, look in the external downloads directory
			storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			file = new File(storage, filename);
		}
		//check if file exists
		if (file.exists()){
			// A zero-length file is deleted and reported as absent, so the method returns null
			// both for a missing file and for an empty one.
			if(file.length() == 0){
				Log.e("doesDownloadedFileExists", "file size of " + filename + " is 0");
				//delete file if this happens
				try{
					Log.e("ApptecDownload::doesDownloadedFileExists", "deleteing file " + file.getAbsolutePath() + " because size is 0");
					file.delete();
				}catch(Exception e) { e.printStackTrace(); }
			}
			else exists = file.getAbsolutePath();
		}
		return exists;
	}
	
	@SuppressLint("NewApi") private static void downloadJob(ApptecDownloadJob download) {
		
		if(download != null) {
			try {
				Log.v("SafeAgent: Download", "downloading " + download.filename);
				
				// Status 1 is set before connecting, so isUrlDownloading reports this URL as soon
				// as the job starts.
				download.status = 1;
				URL url = new URL(download.url);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				
				urlConnection.connect();
				
				// getContentLength returns -1 when the server sends no length; that case is
				// rejected by the totalSize <= 0 check below.
				int totalSize = urlConnection.getContentLength();

				boolean isExternalStorageMounted = false;
				boolean enoughSpaceOnInternalStorage = false;
				boolean usingInternalStorage = true;
				String storageState;
				File storage, file = null;
				
				// Internal storage counts as roomy only when its free bytes exceed the size times
				// this factor; for example, a 20,000,000-byte type 101 job needs more than
				// 50,000,000 free bytes, but other types need only more than 22,000,000.
				double factor = 1.1;
				if(download.type == 101 || download.type == 102
						|| download.type == 103 || download.type == 104)
					factor = 2.5;
				
				if(ApptecDeviceInfo.getFreeBytesOnInternalStorage() > (double)totalSize * factor) enoughSpaceOnInternalStorage = true;
				//check if external storage is mounted
				storageState = Environment.getExternalStorageState();
				if (storageState.equals(Environment.MEDIA_MOUNTED)) isExternalStorageMounted = true;
				
				// Internal storage is used for destination 300 or 301 when it has room, or for 302
				// when it has room and external storage is not mounted. External storage is used
				// when it is mounted and internal lacks room or the destination is 302. Anything
				// else aborts; for example, destination 301 with too little internal space and
				// external mounted goes to Downloads.
				if((enoughSpaceOnInternalStorage && (download.destination == 301 || download.destination == 300))
						|| download.destination == 302 && !isExternalStorageMounted && enoughSpaceOnInternalStorage){
					//use internal storage, there is enough space
					storage = ApptecClientService.instance.getFilesDir();
				} else if(isExternalStorageMounted && (!enoughSpaceOnInternalStorage || download.destination == 302)){
					//use external storage, because it's mounted
					storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					usingInternalStorage = false;
				} else{
					download.abort = true;
					Log.e("ApptecDownload:downloadJob2", "couldn't get a suitable path for downloading " + download.filename);
					throw new IOException("couldn't get a suitable path for downloading " + download.filename);
				}
				
				//check if file will fit into storage
				if(usingInternalStorage){
					Log.v("SafeAgent: download", "download file to internal storage");
				}
				else{ //external storage
					//check if file will fit
					StatFs stat = new StatFs(storage.getPath());
					double bytesAvailable;
					if(Build.VERSION.SDK_INT < 18){
						bytesAvailable = ((long) stat.getBlockSize() * stat.getAvailableBlocks());
					}else{
						bytesAvailable = (stat.getBlockSizeLong() * stat.getAvailableBlocksLong());
					}
					if(bytesAvailable <= (double)totalSize) {
						download.abort = true;
						throw new IOException("Not enough space for downloading " + download.filename + " Required:" + totalSize + " Free:" + bytesAvailable + " Path:" + storage.getPath());
					}
					Log.v("SafeAgent: download", "download file to external storage");
				}
				
				// A file of the same name is deleted first so the new download never appends to
				// old content.
				file = new File(storage, download.filename);
				if(file.exists()) {
					Log.v("SafeAgent: download", "deleting old file " + download.filename);
					file.delete();
				}
				 
				file.createNewFile();
			
				FileOutputStream fileOutput = new FileOutputStream(file);
				InputStream inputStream = urlConnection.getInputStream();
				
				// An expected size other than -1 must equal the server's Content-Length exactly; a
				// mismatch aborts before any bytes are read.
				if(download.bytes != -1) {
					if(totalSize != download.bytes) {
						fileOutput.close();
						inputStream.close();
						urlConnection.disconnect();
						download.abort = true;
						throw new IOException("size is not equal");
					}
				}
				
				 if(totalSize <= 0) {
					 fileOutput.close();
					 inputStream.close();
					 urlConnection.disconnect();
					 download.abort = true;
					 throw new IOException("download url maybe invalid");
				}
				 // From here bytes holds the server's length, and bytesDownloaded grows after each
				 // chunk of up to 1024 bytes, so getDownload callers can follow progress.
				 download.bytes = totalSize;
				 int downloadedSize = 0;
				 download.donwloadSize = totalSize; 
				 
				 
				//reading source from url
				int bufferLength = 0;
				byte[] buffer = new byte[1024];

				// read returns -1 at the end of the stream, which ends the loop.
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					download.bytesDownloaded = downloadedSize;
				}
				fileOutput.close();
				inputStream.close();
				urlConnection.disconnect();
				// The checksum is verified only when it is 32 characters long, as a hex MD5 is. If
				// the file's MD5 cannot be computed the download still succeeds; a mismatch
				// deletes the file and throws.
				if(download.checksum != null && download.checksum.length() == 32){
					String fileChecksum = getMd5OfFile(file.getAbsolutePath());
					if(fileChecksum == null || fileChecksum.length() != 32)
						Log.e("Download", "couldn't get checksum for file " + file.getAbsolutePath());
					else{
						if(!download.checksum.equals(fileChecksum)){
							Log.e("Download", "Checksum error for file " + file.getAbsolutePath());
							file.delete();
							throw new Exception("Checksum for file is " + fileChecksum + " but should be " + download.checksum);
						}
					}
				}
				
				// setReadable with an owner-only flag exists from API 9; the file becomes readable
				// by everyone and writable by its owner only.
				if(Build.VERSION.SDK_INT >= 9){
					if(usingInternalStorage){
						file.setReadable(true, false); //everyone
						file.setWritable(true);	 //owner
					}else{
						file.setReadable(true, false);
						file.setWritable(true);
					}
				}
				
				//check that the downloaded app has the expected version code
				if(download.type == 101){
					PackageManager pm = ApptecClientService.instance.getPackageManager();
					PackageInfo pi = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
					if(pi != null){
						String appVersioncode = String.valueOf(pi.versionCode);
						String versioncode = download.options[0];
						if(!appVersioncode.equals(versioncode)){
							fileOutput.close();
							Log.e("ApptecDownload::dowloadJob2", "deleteing file " + file.getAbsolutePath() + " because versioncode is different");
							file.delete();
							download.abort = true;
							throw new IOException("versioncode is not equal");
						}
					}
				}
				
				// The filename is replaced with the absolute path, so downloadFinished, history
				// and the installers get a full path rather than the bare name.
				download.filename = file.getAbsolutePath();
				download.status = 2;
				Log.v("SafeAgent: Download", download.filename + " finished");
				downloadFinished(download);
			
			} catch (Exception e) {
				// Every failure, including the explicit aborts above, sets status 3, counts an
				// attempt and goes through downloadFailed, which removes the job from the queue.
				e.printStackTrace();
				download.status = 3;
				download.downloadAttempts++;

				downloadFailed(download);
				
				try { check.acquire(); } catch (InterruptedException e2) { e2.printStackTrace(); }
				if(activeJob == download) activeJob = null;
				check.release();
				return;
			}
		}else ApptecLogging.log("DownloadFilesTask", "active download is null");
		
		// Reached after a successful download or a null job; activeJob is cleared only if it still
		// refers to this job, so a newer active job is left alone.
		try { check.acquire(); } catch (InterruptedException e) { e.printStackTrace(); }
		if(activeJob == download) activeJob = null;
		check.release();
		Log.d("SafeAgent: download", "background action finished");
	}

	
	private static String getMd5OfFile(String filePath) {
		// The caller treats the result as a 32-character hex string and anything else as a failure
		// to compute it.
		return FileHelper.getMd5OfFile(filePath);
	}
	
	/**
	 * Copies in chunks of up to 1024 bytes; any exception is only printed, so the destination may
	 * be left partly written.
	 */
	private static void copy(File src, File dst) {
		
	    try {
	    	Log.d("SafeAgent: copy", "src:"+src.getAbsolutePath()+" dest:"+dst.getAbsolutePath());
	    		    
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len; 
			while ((len = in.read(buf)) > 0) {
			    out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static boolean addFileToDownloadList(ApptecDownloadJob data){
		try { semaphore.acquire(); } catch (InterruptedException e1) { e1.printStackTrace(); }
			
		// The whole queue is rebuilt as a new JSON array, skipping null slots; a stored job with
		// the same URL returns false without writing anything.
		try{
			ApptecDownloadJob[] oldJobs = getDownloadList();
			JSONArray container = new JSONArray();
			if(oldJobs.length > 0){
				for(int i = 0; i < oldJobs.length; i++){
					if(oldJobs[i] != null) {
						if(oldJobs[i].url.equals(data.url)) {
							semaphore.release();
							return false;
						}
						
						JSONObject appData = getApptecDownloadJobAsJSONObject(oldJobs[i]);
						container.put(appData);						
					}
				}
			}
			
			JSONObject appData = getApptecDownloadJobAsJSONObject(data);
			container.put(appData);
			
			String jsonData = container.toString();
			ApptecPreferences.savePreference("filesToDownload", jsonData);
			// getDownloadList returns the cache whenever it is set, so it is cleared first to
			// force a fresh parse of the JSON just saved.
			ApptecDownload.downloadCache = null;
			ApptecDownload.downloadCache = getDownloadList();
		}catch(Exception e){
			semaphore.release();
			e.printStackTrace();
			return false;
		}
		semaphore.release();
		return true;
	}
	
	public static void removeFileFromDownloadList(String url) {
		try { semaphore.acquire(); } catch (InterruptedException e1) { e1.printStackTrace(); }
		
		ApptecDownloadJob[] oldList = null;
		// Works from the cache when present, otherwise from the parsed preference.
		if(ApptecDownload.downloadCache == null) oldList = ApptecDownload.getDownloadList();
		else oldList = ApptecDownload.downloadCache;

		if(oldList.length == 0){
			ApptecPreferences.savePreference("filesToDownload", "");
			semaphore.release();
			Log.d("SafeAgent: ApptecDownload:removeFileFromDownloadList", "list is empty");
			return;
		}
		
		boolean inList = false;
		int inListCount = 0;
		for(int i = 0; i < oldList.length; i++){
			if(oldList[i].url.equals(url)){
				inList = true;
				inListCount++;
			}
		}
		
		if(inList == false){
			semaphore.release();
			return;
		}
		// Every matching entry is dropped; for example, three jobs with one match give a two-slot
		// list. If all entries match, the list is empty and "" is saved, which getDownloadList
		// reads back as an empty queue.
		ApptecDownloadJob[] newList = new ApptecDownloadJob[oldList.length - inListCount];
		String newListAsJSON = "";
		boolean removed = false;
		if(newList.length > 0){
			for(int i = 0; i < oldList.length; i++){
				if(oldList[i].url.equals(url)){ removed = true; continue; }
				if(removed == false) newList[i] = oldList[i];
				else newList[i - 1] = oldList[i];
			}
			newListAsJSON = convertFileDownloadObjectArrayIntoJSONString(newList);
		}
		
		ApptecPreferences.savePreference("filesToDownload", newListAsJSON);
		ApptecDownload.downloadCache = newList;
		semaphore.release();
	}
	
	/**
	 * Null slots are skipped with a log, so the JSON can hold fewer entries than the array; any
	 * exception returns "", which reads back as an empty queue.
	 */
	private static String convertFileDownloadObjectArrayIntoJSONString(ApptecDownloadJob[] array) {
		try{
			JSONArray container = new JSONArray();
			
			if(array.length > 0){
				for(int i = 0; i < array.length; i++){
					JSONObject appData;
					if(array[i] != null) {						
						appData = getApptecDownloadJobAsJSONObject(array[i]);
						container.put(appData);		
					}
					else{
						Log.d("SafeAgent: ApptecDownload", "unexpected behaviour");
					}
				}
			}
			
			return container.toString();
		}catch(Exception e){
			e.printStackTrace();
			Log.d("SafeAgent: ApptecDownload:convert", "error");
		}
		return "";
	}

	/**
	 * Only the first job with this URL decides: status 0 or 1 returns it, and any other status
	 * removes that URL from the queue and returns null.
	 */
	public static ApptecDownloadJob isUrlScheduledForDownload(String url) {
		ApptecDownloadJob[] list = null;
		if(ApptecDownload.downloadCache == null) list = ApptecDownload.getDownloadList();
		else list = ApptecDownload.downloadCache;
		
		if(list != null){
			for(int i = 0; i < list.length; i++) {
				ApptecDownloadJob job = list[i];
				if(job.url.equals(url)) {
					// status 0: scheduled, 1: downloading
					if(job.status == 0 || job.status == 1) return job;
					Log.e("SafeAgent: ApptecDownload:isUrlScheduledForDownload", "Job " + url + " is scheduled, but status is " + job.status + ", remove job");
					removeFileFromDownloadList(url); // remove job, because it is no longer pending
					return null;
				}
			}
		}else {
			return null;
		}
		
		return null;
	}
	
	/**
	 * Returns the cache as-is without taking the semaphore; otherwise it parses the preference
	 * without storing the result in the cache. An entry that fails to parse leaves a null slot, so
	 * the array keeps its stored length.
	 */
	public static ApptecDownloadJob[] getDownloadList(){
		ApptecDownloadJob[] filesToDownload = null;
		if(downloadCache != null) filesToDownload = downloadCache;
		else{
			String filesToDownloadJSONEncoded = ApptecPreferences.getPreference("filesToDownload", "");
			
			if(filesToDownloadJSONEncoded.equals("")) filesToDownload = new ApptecDownloadJob[0];
			else{
				try{
					JSONArray filesToDownloadJSON = new JSONArray(filesToDownloadJSONEncoded);
					filesToDownload = new ApptecDownloadJob[filesToDownloadJSON.length()];
						
					for(int i = 0; i < filesToDownloadJSON.length(); i++){
						try{
							JSONObject tmpO = filesToDownloadJSON.getJSONObject(i);
							ApptecDownloadJob data = getApptecDownloadJobFromJSONObject(tmpO);
							if(data != null) filesToDownload[i] = data;
						}catch(Exception e){}
					}
				}catch (Exception e){
					e.printStackTrace();
					Log.d("SafeAgent: ApptecDownload:getList", "unknown error");
					filesToDownload = new ApptecDownloadJob[0];
				}
			}
		}
		
		return filesToDownload;
	}
	
	/**
	 * Fills the cache if needed and returns true if any queued job has status 0 or 3.
	 */
	public static boolean isFileToDownloadAvailable() {
		try { semaphore.acquire(); } catch (InterruptedException e1) { e1.printStackTrace(); }
		
		if(downloadCache == null) downloadCache = ApptecDownload.getDownloadList();
		
		if(downloadCache.length > 0) {
			for(int i = 0; i < downloadCache.length; i++) {
				// status 0: scheduled, 3: failed
				if(downloadCache[i].status == 0
						|| downloadCache[i].status == 3){
					semaphore.release();
					return true;
				}
			} 
		}
		
		semaphore.release();
		return false;
	}
	
	/**
	 * Only the thread that wins tryAcquire can start a job; it releases check before downloadJob
	 * so getActiveDownload and the finish code can take it while the download runs. It starts at
	 * most one job, the first that passes the Wi-Fi filter, with wifi-only jobs skipped when Wi-Fi
	 * is down. The next job is started by the checkDownloads call at the end of that job's finish
	 * or failure handling.
	 */
	private static class CheckDownloadsThread extends Thread {
		
		public void run() {
			if(check.tryAcquire()) {
				
				if(activeJob == null && isFileToDownloadAvailable()) {
					ApptecDownloadJob[] jobs = ApptecDownload.getDownloadList();
					boolean wifiConnectionAvailable = ApptecDeviceInfo.isWifiConnectionAvailable();
					for(int i = 0; i < jobs.length; i++) {
						ApptecDownloadJob job = jobs[i];

						if((job == null || job.wifiOnly) && !wifiConnectionAvailable) continue;
						Log.d("SafeAgent: CheckDownloads", "run download");
						
						activeJob = job;
						check.release();
						downloadJob(job);
						return;
					}
				}
				check.release();
				
			} else if(activeJob != null && (activeJob.status == 4 || activeJob.status == 3)){
				Log.e("ApptecDownload::CheckDownloadsThread:run", "Download " + activeJob.url + " has failed or has been aborted");
				activeJob = null;
			}else if(activeJob != null && activeJob.status == 2){
				Log.e("ApptecDownload::CheckDownloadsThread:run", "Download " + activeJob.url + " has finished");
				activeJob = null;
			}
			
		}
		
	} 

	/**
	 * Always returns false and is not called from this class.
	 */
	private static boolean checkIfFileIsAlreadyDownloaded(ApptecDownloadJob app){
		return false;
	}

}
