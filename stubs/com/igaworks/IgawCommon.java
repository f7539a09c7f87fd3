/*
 * Stand-in for IGAWorks' IgawCommon: whether a session runs, kept in memory where a test can
 * read it.
 */
package com.igaworks;

import android.app.Activity;

public class IgawCommon
{
	public static boolean inSession = false;

	public static void startApplication(Activity activity)
	{
	}

	public static void startSession(Activity activity)
	{
		inSession = true;
	}

	public static void endSession()
	{
		inSession = false;
	}
}
