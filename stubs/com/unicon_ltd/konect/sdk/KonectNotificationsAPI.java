/*
 * Stand-in for Konect's remote push API: it keeps the callback and the enabled flag; setting up
 * registers this device under a new id and answers onReady. No push server is reached.
 */
package com.unicon_ltd.konect.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class KonectNotificationsAPI
{
	private static IKonectNotificationsCallback sCallback = null;
	private static boolean sEnabled = false;
	private static String sRegistrationId = null;

	public static void initialize(Context context, IKonectNotificationsCallback callback)
	{
		sCallback = callback;
	}

	public static void setNotificationsEnabled(boolean enabled)
	{
		sEnabled = enabled;
	}

	public static boolean isNotificationsEnabled()
	{
		return sEnabled;
	}

	public static void setupNotifications()
	{
		if (sRegistrationId == null) {
			sRegistrationId = UUID.randomUUID().toString();
		}
		sCallback.onReady();
	}

	public static String getRegistrationId()
	{
		return sRegistrationId;
	}

	/** No push from a server reaches the stand-in, so no intent carries one. */
	public static void processIntent(Intent intent)
	{
	}
}
