/*
 * Maps three log levels onto Android's debug, info and error calls, all under one tag.
 */
package com.elredor.core.util;

public class Log
{
	public enum LogLevel
	{
		IDTK_LOG_DEBUG,
		IDTK_LOG_INFO,
		IDTK_LOG_ERROR
	}
	
	private static final String TAG="ElredorCore";
	
	public static void log(LogLevel level, String message)
	{
		// Passes a null throwable, so only the message is logged.
		log(level, message, null);
	}
	
	public static void log(LogLevel level, String message, Throwable throwable)
	{
		switch(level)
		{
			case IDTK_LOG_DEBUG:
				android.util.Log.d(TAG, message, throwable);
				break;
			case IDTK_LOG_INFO:
				android.util.Log.i(TAG, message, throwable);
				break;
			// IDTK_LOG_ERROR is handled by this default branch.
			default:
				android.util.Log.e(TAG, message, throwable);
		}
	}
}
