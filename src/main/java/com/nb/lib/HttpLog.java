/*
 * Reports failed HTTP requests to the SDKs registered in SDKCenter and, optionally, to a daily
 * text file. log skips the call when the device is offline or the response is a plain 200 or 206.
 * Otherwise it builds two records: a multi-line detail record and a short underscore-joined one.
 * The detail goes to every bug-report SDK and the short one to every analysis SDK. The detail is
 * then appended to the file, which exists only after setEnableFileLog(true) and a later init;
 * close releases it.
 */
package com.nb.lib;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class HttpLog {

	/**
	 * Shared file handle; null means file logging is off or not set up, and writeToFile then does
	 * nothing.
	 */
	public static RandomAccessFile g_file = null;
	public static boolean g_enableFileLog;
	
	public static boolean setEnableFileLog(boolean ok) {
		g_enableFileLog = ok;
		return ok;
	}

	/**
	 * Does nothing when file logging is disabled, a file is already open, or external storage is
	 * not mounted. The file name comes from the current date in yyyy-MM-dd form, so each day gets
	 * its own file.
	 */
	public static void init(Activity activity) {
		if (!g_enableFileLog) {
			return;
		}
		
		if (g_file != null) {
			return;
		}

		try {
			if (!isSdCardExist()) {
				return;
			}

			File extDir = activity.getExternalFilesDir(null);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date curTime = Calendar.getInstance().getTime();
			String fileName = format.format(curTime);
			String filePath = extDir.getAbsolutePath() + "/"+ fileName + ".txt";
			// Mode "rw" creates a missing file and keeps an existing one, so records from the same
			// day accumulate.
			g_file = new RandomAccessFile(filePath, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isSdCardExist() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static void close() {
		if (g_file != null) {
			try {
				g_file.close();
				// The handle is cleared only after a successful close; a failed close leaves it
				// set.
				g_file = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void log(HttpRequest request, HttpResponse response, HttpError error) {
		if (!Connectivity.isNetworkConnected()) {
			return;
		}

		int statusCode = 0;
		// Without an error, a response is required, and its status becomes the code. With an
		// error, statusCode stays 0 and genErrorMsg takes the code from the error instead.
		if (error == null) {
			statusCode = response.getStatusCode();
			if (200 == statusCode || 206 == statusCode) {
				return;	
			}
		}

		String[] networkInfos = genNetFlag();
		String[] errorInfos = genErrorMsg(error, statusCode);

		Calendar curTime = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String timeStr = format.format(curTime.getTime());
		String language = Locale.getDefault().getLanguage();
		String detail = genDetailMsg(request, timeStr, language, errorInfos[0], errorInfos[1], networkInfos[0]);
		String simple = genSmallMsg(request, timeStr, language, errorInfos[0], errorInfos[1], networkInfos[1]);
		uploadToBugReport(detail);
		uploadToGameAnalysis(simple);
		writeToFile(detail);
	}
	
	protected static void uploadToGameAnalysis(String simple) {
		// Each analysis SDK receives the event "android_http_log" with a one-entry map under that
		// same name; every entry must be a GameAnalysisSDK for the cast to hold.
		HashMap<String, ISDK> analysisSDKs = SDKCenter.gameAnalysis();
		GameAnalysisSDK sdk = null;
		if (analysisSDKs != null) {
			String eventName = "android_http_log";
			HashMap<String, String> trace = new HashMap<String, String>();
			trace.put(eventName, simple);
			for (String key : analysisSDKs.keySet()) {
				sdk = (GameAnalysisSDK)analysisSDKs.get(key);
				sdk.traceCustomEvent(eventName, trace);
			}
		}
	}
	
	protected static void uploadToBugReport(String detail) {
		HashMap<String, ISDK> bugReportSDKs = SDKCenter.bugReport();
		BugReportSDK sdk = null;
		if (bugReportSDKs != null) {
			Iterator<String> itr = bugReportSDKs.keySet().iterator();
			// One Exception holding the detail text is built once and passed to every bug-report
			// SDK.
			Exception exception = new Exception(detail);
			while (itr.hasNext()) {
				sdk = (BugReportSDK) bugReportSDKs.get(itr.next());
				sdk.reportException(exception);
			}
		}
	}
	
	protected static void writeToFile(String detail) {
		if (g_file == null) {
			return;
		}

		try {
			// Seeks to the end first, so records are appended after those from earlier runs of the
			// same day.
			g_file.seek(g_file.length());
			g_file.write(detail.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the long label, then the short one; any connected link that is not Wi-Fi is labelled
	 * "4G or 3G" or "G".
	 */
	protected static String[] genNetFlag() {
		String netType = "";
		String shortNetType = "";
		if (Connectivity.isNetworkConnected()) {
			if (Connectivity.isWifiConnected()) {
				netType = "Wifi";
				shortNetType = "W";
			}
			else{ // 2/3/4G
				netType = "4G or 3G";
				shortNetType = "G";
			}
		}
		else{
			netType = "No network";
			shortNetType = "N";
		}
		
		return new String[]{netType, shortNetType};
	}

	/**
	 * Returns the name, then the code as text. An exception gives its class name and -1; an error
	 * without one gives its description and code. No error at all gives an empty name and the HTTP
	 * status, so a 404 yields "" and "404".
	 */
	protected static String[] genErrorMsg(HttpError error, int statusCode) {
		String name = "";
		int code = 0;
		if (null != error) {
			Exception exception = error.getException();
			if (null != exception) {
				name = exception.getClass().getName();
				code = -1;
			}
			else{
				name = error.getDescription();
				code = error.getCode();
			}
		}
		else{
			code = statusCode;
		}

		return new String[]{name, String.valueOf(code)};
	}

	protected static String genDetailMsg(HttpRequest request, 
			String time, String language, String errorDesc, String errCode,
			String netStatus) {

		byte[] httpBody = request.getHttpBody();
		// A query or a body may carry credentials or tokens: only the URL before "?" and the
		// body's size are logged.
		String url = String.valueOf(request.getURL()).split("\\?")[0];
		String method = request.getHttpMethod();
		String body = "";
	    if (httpBody != null) {
			body = httpBody.length + " bytes";
	    }

		// Every record opens with its timestamp line and ends with the language line, so records
		// appended to the file stay apart.
		StringBuffer sb = new StringBuffer();
		sb.append(time + ":\n")
		.append("Url:" + url + "\n")
		.append("Method:" + method + "\n")
		.append("HttpBody:" + body + "\n")
		.append("Error:" + errorDesc + "\n")
		.append("ErrorCode:" + errCode + "\n")
		.append("NetType:" + netStatus + "\n")
		.append("Lan:" + language + "\n");
		
		return sb.toString();
	}
	
	protected static String genSmallMsg(HttpRequest request, 
			String time, String language, String errorDesc, String errCode,
			String netStatus) {
		
		// The full URL is parsed, but only its host and port reach the short record. Its fields
		// come out as time, host, port, network letter, error name, code and language, joined by
		// underscores.
		String url = request.getURL();
		HttpURL parser = new HttpURL();
		parser.parse(url);

		StringBuffer sb = new StringBuffer();
		sb.append(time + "_")
		.append(parser.getHost() + "_")
		.append(parser.getPort() + "_")
		.append(netStatus + "_")
		.append(errorDesc + "_")
		.append(errCode + "_")
		.append(language);
		
		return sb.toString();
	}
}
