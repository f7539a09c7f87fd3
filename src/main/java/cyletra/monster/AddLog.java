/*
 * Static wrappers over android.util.Log that write only while DEBUG is true, tagging each entry
 * with the calling file and line, plus a colon and the caller's tag when one is given.
 */
package cyletra.monster;

import android.util.Log;

public class AddLog
{
	/**
	 * Checked by every method; while false, every call is a no-op.
	 */
	public static boolean DEBUG = false;

	public static void d(String msg)
	{
		// A null message is logged as the text "null"; the tag comes out like
		// "(AppActivity.java:42)".
		if (DEBUG) Log.d(getFileName(), msg == null ? "null" : msg);
	}

	public static void d(String tag, String msg, Throwable tr)
	{
		if (DEBUG) Log.d(getFileName() + ":" + tag, msg == null ? "null" : msg, tr);
	}

	public static void d(String tag, String msg)
	{
		if (DEBUG) Log.d(getFileName() + ":" + tag, msg == null ? "null" : msg);
	}

	public static void i(String msg)
	{
		if (DEBUG) Log.i(getFileName(), msg == null ? "null" : msg);
	}

	public static void i(String tag, String msg)
	{
		if (DEBUG) Log.i(getFileName() + ":" + tag, msg == null ? "null" : msg);
	}

	public static void w(String msg)
	{
		if (DEBUG) Log.w(getFileName(), msg == null ? "null" : msg);
	}

	public static void w(String tag, String msg)
	{
		if (DEBUG) Log.w(getFileName() + ":" + tag, msg == null ? "null" : msg);
	}

	public static void e(String msg)
	{
		if (DEBUG) Log.e(getFileName(), msg == null ? "null" : msg);
	}

	public static void e(String tag, String msg)
	{
		if (DEBUG) Log.e(getFileName() + ":" + tag, msg == null ? "null" : msg);
	}

	public static void e(String tag, String msg, Throwable tr)
	{
		if (DEBUG) Log.e(getFileName() + ":" + tag, msg == null ? "null" : msg, tr);
	}

	public static void v(String tag, String msg)
	{
		if (DEBUG) Log.v(getFileName() + ":" + tag, msg == null ? "null" : msg);
	}

	// file and line of the code that called the log method
	private static String getFileName()
	{
		// Index 0 of the trace is this method, 1 the public log method, 2 its caller, so every log
		// method must call this directly.
		Exception e = new Exception();
		StackTraceElement[] elements = e.getStackTrace();
		String ret = "";

		// A trace too short to reach the caller gives an empty tag.
		if (elements.length > 2)
		{
			ret = "(" + elements[2].getFileName();
			ret += ":";
			ret += elements[2].getLineNumber() + ")";
		}

		return ret;
	}

}
