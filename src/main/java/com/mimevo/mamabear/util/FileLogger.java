package com.mimevo.mamabear.util;

import android.content.Context;

public class FileLogger {
	//
	// A stub for flushing strings to a log file; release builds do not write to a file.
	//
	public static void write(Context theContext, String theLogString) {
		// Only logs a debug line. theContext and theLogString are not used.
		Logger.d("Enter stub for FileLogger.write.  Do not write to a file for release builds");
	}

}
