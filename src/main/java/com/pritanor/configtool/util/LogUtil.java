/*
 * Writes messages to Android's log under one fixed tag and also keeps a bounded in-memory copy,
 * which getLogCache returns as one string. Every logging method passes the same text, with the
 * caller's tag and "-->" prefixed when a tag is given, to addLogCache.
 */
package com.pritanor.configtool.util;

import android.util.Log;

public class LogUtil {

	private static StringBuffer LogCache;
	private static final String DEFAULT_TAG = "ConfigToolLog";
	public static final boolean LOG_SWITCH = true;

	public static String getLogCache(){
		if(LogCache==null)
			LogCache = new StringBuffer();
		return LogCache.toString();
	}

	public static void addLogCache(String str){
		if(LogCache==null)
			LogCache = new StringBuffer();
		LogCache.append(str).append("\n");
		// Trimming runs after each append. At 3010 characters the first 1000 are dropped, leaving
		// 2010, and the kept text may start mid-line.
		if(LogCache.length()>3000){
			LogCache.delete(0, 1000);
		}
	}
	
	public static void i(String tag, String msg) {
		Log.i(DEFAULT_TAG, tag+"-->"+msg);
		addLogCache(tag+"-->"+msg);
	}

	public static void e(String tag, String msg) {
		Log.e(DEFAULT_TAG, tag+"-->"+msg);
		addLogCache(tag+"-->"+msg);
	}
	
	public static void d(String tag, String msg) {
		Log.d(DEFAULT_TAG, tag+"-->"+msg);
		addLogCache(tag+"-->"+msg);
	}
	
	public static void e(String msg){
		// Appending "" turns a null msg into the text "null".
		Log.e(DEFAULT_TAG, msg+"");
		addLogCache(msg+"");
	}

	public static void d(String msg){
		Log.d(DEFAULT_TAG, msg+"");
		addLogCache(msg+"");
	}
}
