/*
 * Stand-in for IGAWorks' IgawCommon: the session state kept in memory, where a test can read it.
 */
package com.igaworks;

import android.app.Activity;

public class IgawCommon
{
	public static boolean applicationStarted = false;
	public static boolean inSession = false;
	public static int sessionCount = 0;

	public static void startApplication(Activity activity)
	{
		applicationStarted = true;
	}

	public static void startSession(Activity activity)
	{
		if (!inSession) {
			inSession = true;
			sessionCount++;
		}
	}

	public static void endSession()
	{
		inSession = false;
	}
}
