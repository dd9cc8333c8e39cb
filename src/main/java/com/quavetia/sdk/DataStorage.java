/*
 * Persists the SDK's settings and scheduling state in one private SharedPreferences file, read and
 * written through typed static accessors keyed by the constants below. Each setter opens the file,
 * writes one value and commits it synchronously, so the next getter sees the value at once.
 * Missing keys read back as 0, the empty string, false for test mode or true for showing
 * notifications. Quavetia treats a last request time of 0 as meaning that no request has been
 * recorded yet.
 */
package com.quavetia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

class DataStorage {
	private static final String PREFERENCE_NAME = "quavetia_pref";
	private static final String LAST_REQUEST_TIME = "LAST_REQUEST_TIME";
	private static final String REQUEST_INTERVAL = "REQUEST_INTERVAL";
	private static final String REQUEST_ERRORS = "REQUEST_ERRORS";
	private static final String SPECIFIC_ICON = "SPECIFIC_ICON";
	private static final String SPECIFIC_APP_NAME= "SPECIFIC_APP_NAME";
	private static final String START_NOT_TIME = "START_NOT_TIME";
	private static final String END_NOT_TIME = "END_NOT_TIME";
	private static final String SPECIFIC_APP_ID = "SPECIFIC_APP_ID";
	private static final String TEST_MODE = "TEST_MODE";
	private static final String SHOW_NOTIFICATIONS = "SHOW_NOTIFICATIONS";
	
	/**
	 * Returns 0 when the key was never written, which callers treat as unset; for example, getIcon
	 * returning 0 makes showNotification fall back to the icon it was passed.
	 */
	private static int getIntVar(Context ctx, String key){
		SharedPreferences settings = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return settings.getInt(key, 0);
	}
	
	private static void setIntVar(Context ctx, String key, int val){
		SharedPreferences settings = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, val);
		// commit writes synchronously and blocks until the file is saved, so a call from the main
		// thread pays for the disk write.
		editor.commit();
	}
	
	private static long getLongVar(Context ctx, String key){
		return ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getLong(key, 0);	
	}
	
	private static void setLongVar(Context ctx, String key, long val){
		SharedPreferences settings = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, val);
		editor.commit();
	}
	
	private static String getStringVar(Context ctx, String key){
		// An absent key reads as the empty string, which lets getAppName's result be compared with
		// equals directly.
		return ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(key, "");	
	}
	
	private static void setStringVar(Context ctx, String key, String val){
		SharedPreferences settings = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, val);
		editor.commit();
	}

	public static void setLastRequestTime(Context ctx, long val){
		setLongVar(ctx, LAST_REQUEST_TIME, val);
	}
	
	/**
	 * Quavetia subtracts this from the Calendar time in milliseconds and treats 0 as no request
	 * recorded yet.
	 */
	public static long getLastRequestTime(Context ctx){
		return getLongVar(ctx, LAST_REQUEST_TIME);
	}
	
	/**
	 * Quavetia reads this as milliseconds and adds it to SystemClock.elapsedRealtime() when it
	 * arms the next alarm.
	 */
	public static void setRequestInterval(Context ctx, int val){
		setIntVar(ctx, REQUEST_INTERVAL, val);
	}
		
	public static int getRequestInterval(Context ctx){
		return getIntVar(ctx, REQUEST_INTERVAL);
	}
	
	public static void setIcon(Context ctx, int val){
		setIntVar(ctx, SPECIFIC_ICON, val);
	}
	
	public static int getIcon(Context ctx){
		return getIntVar(ctx, SPECIFIC_ICON);
	}
	
	public static void setAppName(Context ctx, String val){
		setStringVar(ctx, SPECIFIC_APP_NAME, val);
	}
	
	public static String getAppName(Context ctx){
		return getStringVar(ctx, SPECIFIC_APP_NAME);
	}
	
	public static void setStartNotTime(Context ctx, int val){
		setIntVar(ctx, START_NOT_TIME, val);
	}
	
	public static int getStartNotTime(Context ctx){
		return getIntVar(ctx, START_NOT_TIME);
	}	
	
	public static void setEndNotTime(Context ctx, int val){
		setIntVar(ctx, END_NOT_TIME, val);
	}
	
	public static int getEndNotTime(Context ctx){
		return getIntVar(ctx, END_NOT_TIME);
	}
	
	public static void setAppId(Context ctx, String val){
		setStringVar(ctx, SPECIFIC_APP_ID, val);	
	}
	
	public static String getAppId(Context ctx){
		return getStringVar(ctx, SPECIFIC_APP_ID);
	}
	
	/**
	 * Booleans have no shared helper, so this setter and the three boolean accessors below build
	 * their own editor; getTestMode defaults to false.
	 */
	public static void setTestMode(Context ctx, boolean val){	
		SharedPreferences settings = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(TEST_MODE, val);
		editor.commit();
	}
	
	/**
	 * Defaults to true, so notifications stay on until disableNotifications stores false.
	 */
	public static boolean getShowNotifs(Context ctx){
		return ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getBoolean(SHOW_NOTIFICATIONS, true);
	}
	
	public static void setShowNotifs(Context ctx, boolean val){
		SharedPreferences settings = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(SHOW_NOTIFICATIONS, val);
		editor.commit();
	}
	
	public static boolean getTestMode(Context ctx){
		return ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getBoolean(TEST_MODE, false);
	}
	
	public static void setErrorCounter(Context ctx, int val){
		setIntVar(ctx, REQUEST_ERRORS, val);
	}
		
	public static int getErrorCounter(Context ctx){
		return getIntVar(ctx, REQUEST_ERRORS);
	}
		
}
