package com.mimevo.mamabear.util;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * The purpose of this class is to provide a common
 * location for toggling debug logging level.
 */
public final class Logger
{
	static final String TAG = "MamaBear";
	static final String TRACE = "PMS";

	public static int d(String msg)
	{
		return Log.d(TAG, msg);
	}
	public static int e(String msg)
	{
		return Log.e(TAG, msg);
	}
	public static int e(String msg, Throwable tr)
	{
		return Log.e(TAG, msg, tr);
	}
	/**
	 * Logs at debug level under TAG, with the prefix "PMS: ".
	 */
	public static int pms(String msg)
	{
		return Log.d(TAG, TRACE + ": " + msg);
	}
    public static void c(String msg)
    {
        Crashlytics.log(Log.DEBUG, TAG, msg);
    }

	/**
	 * Writes to the file log and also to logcat at debug level.
	 */
	public static int f(Context context, String msg)
	{
		FileLogger.write(context, msg);
		return Log.d(TAG, msg);
	}
}
