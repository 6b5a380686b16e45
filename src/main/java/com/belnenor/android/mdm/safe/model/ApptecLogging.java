/*
 * Logging helpers for the app. log forwards a message to the Android verbose log under a fixed tag
 * and ignores the type and stacktrace arguments. logCrashReport writes a timestamped report to a
 * numbered file in a crashreport folder, on external storage when mounted or else in the data
 * directory. getStackTrace returns the current call stack as text.
 */
package com.belnenor.android.mdm.safe.model;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.Semaphore;

public class ApptecLogging {
	private static String filepath = "/mnt/sdcard/bugreports";
	private static String filename = "apptec.log";

	private static Vector<String> logQueue = new Vector<String>();
	private static Semaphore writeAllowed = new Semaphore(1);
	
	public static void log(String type, String msg){
		log(type, msg, false);
	}

	/**
	 * Logs the message verbosely; type and stacktrace are ignored
	 * @param type
	 * @param msg
	 * @param stacktrace
	 */
	public static void log(String type, String msg, boolean stacktrace) {
		// "" + msg turns a null message into the text "null".
		Log.v("AppTec 360 MDM", "" + msg);
	}

    @TargetApi(9)
	public static void logCrashReport(String crashReport){
		String state = Environment.getExternalStorageState();
		String sdpath = Environment.getExternalStorageDirectory().getPath();
		String dataDirecotry = Environment.getDataDirectory().getPath();
		try {
			int i =0;
			String path;
			// External storage is used only when its state is exactly MEDIA_MOUNTED.
			if(Environment.MEDIA_MOUNTED.equals(state))
				path = sdpath;
			else
				path = dataDirecotry;
			String fileNameAndPath= path+"/crashreport/report"+i+".rep";
			File log = new File(fileNameAndPath);
            if(Build.VERSION.SDK_INT>8){
                log.setReadable(true);
                log.setWritable(true);
            }
			boolean found = false;
			//find a free place to store
			while( log.exists() && !found && i <= 666){
				i++;
				fileNameAndPath = path+"/crashreport/report"+i+".rep";
				log = new File(fileNameAndPath);
			}
			//okay a free place for log was found , or couldn't be found

			if(!log.exists()){
				File folder = new File(path+"/crashreport");
				// mkdir creates only the crashreport folder, not missing parents; if the file
				// cannot be created the report is dropped after logging.
				if(!folder.exists()) folder.mkdir();
				if(!log.createNewFile()) {
                    Log.e("BelneNor: apptec", "couldn't create crash report");
                    return;
                }
			}
			
			// Append is false, so an existing report667 is overwritten.
			FileWriter writer = new FileWriter(log, false);
			BufferedWriter buf_writer = new BufferedWriter(writer, 1048576);
			Calendar c = Calendar.getInstance();
			// Writes one line, the current date text, ": " and the report.
			buf_writer.write(""+c.getTime()+": "+crashReport+"\n");
			buf_writer.close();
			writer.close();			

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String getStackTrace(){
		// The exception is never thrown; it only captures the call stack, and its message appears
		// in the first line of the output.
		Throwable t = new IllegalArgumentException("Hello");
		Writer stackTrace = new StringWriter();
		PrintWriter pw = new PrintWriter(stackTrace);
		t.printStackTrace(pw);
		return  stackTrace.toString();
	}

}
