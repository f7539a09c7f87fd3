/*
 * Application class that tracks foreground and background across all activities, holds global
 * statics (URL scheme, density, banner height, game-running flag) and sets up push notifications
 * at start. A lifecycle callback counts started activities: when the count drops to zero the
 * status becomes BACKGROUND and a preference records it for push handling, and the next start
 * turns it into RETURN_TO_FOREGROUND. getAppStatus reports that state once and then downgrades it
 * to FOREGROUND.
 */
package cyletra.monster;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.unicon_ltd.konect.sdk.IKonectNotificationsCallback;
import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import cyletra.monster.push.NotificationsCallback;

public class AppContext extends MultiDexApplication
{

	// URL Scheme
	public static String UrlScheme = "";
	// デバイスのデンシティ
	public static float DENSITY = 0;
	// バナー高さ
	public static float BannerHeight = 0;
	public static boolean GameRunning = false;

	private static AppContext appContext = null;

	public enum AppStatus {
		NONE, BACKGROUND, RETURN_TO_FOREGROUND, FOREGROUND
	}

	private AppStatus mAppStatus = AppStatus.NONE;

	/**
	 * Reading has a side effect: a RETURN_TO_FOREGROUND is consumed, so only the first caller
	 * after a return sees it.
	 */
	public AppStatus getAppStatus()
	{
		AppStatus rtn = mAppStatus;
		if (mAppStatus == AppStatus.RETURN_TO_FOREGROUND)
		{
			mAppStatus = AppStatus.FOREGROUND;
		}
		return rtn;
	}

	private class AppActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
	{
		/**
		 * Activities started and not yet stopped; zero means the app is in background.
		 */
		private int running = 0;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		}

		@Override
		public void onActivityStarted(Activity activity)
		{
			running++;

			// BACKGROUND becomes RETURN_TO_FOREGROUND, an unread RETURN_TO_FOREGROUND is kept, and
			// NONE or FOREGROUND become FOREGROUND; so launch goes NONE to FOREGROUND, and home
			// then back goes BACKGROUND to RETURN_TO_FOREGROUND.
			if (mAppStatus == AppStatus.BACKGROUND)
			{
				mAppStatus = AppStatus.RETURN_TO_FOREGROUND;
			} else if (mAppStatus != AppStatus.RETURN_TO_FOREGROUND)
			{
				mAppStatus = AppStatus.FOREGROUND;
			}
			AddLog.d("android - AppContext onActivityStarted");

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean(activity.getString(R.string.key_is_background_for_push), false);
			// commit writes synchronously, so the flag is stored before the callback returns.
			edit.commit();
		}

		@Override
		public void onActivityResumed(Activity activity)
		{
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
			running--;
			if(running == 0)
			{
				mAppStatus = AppStatus.BACKGROUND;
				// backgroundになったことをPush用に保存
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean(activity.getString(R.string.key_is_background_for_push), true);
				edit.commit();
				AddLog.d("android - AppContext onActivityStopped");
			}

		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
			// Only when no activity is started does a destroy reset the status and GameRunning; a
			// destroy while another activity is started changes neither.
			if (running == 0)
			{
				mAppStatus = AppStatus.NONE;
				GameRunning = false;
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AddLog.d("android - AppContext onCreate");
		registerActivityLifecycleCallbacks(new AppActivityLifecycleCallbacks());
		setupKonectNotifications();
		// Set after registration, overriding any change made before this line.
		mAppStatus = AppStatus.NONE;
		appContext = this;
		// デバイスのデンシティ
		DENSITY = getResources().getDisplayMetrics().density;
		// バナー高さ
		BannerHeight = 50.0f * DENSITY;
	}

	public static void setupPush()
	{
		// Re-reads key_push_enable and applies it; appContext is null until onCreate has run.
		appContext.setupKonectNotifications();
	}

	/**
	 * プッシュ通知設定
	 */
	private void setupKonectNotifications() {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Push is on by default when the preference has never been written.
		boolean pushEnable = pref.getBoolean(this.getString(R.string.key_push_enable), true);
		IKonectNotificationsCallback callback = new NotificationsCallback(this);
		KonectNotificationsAPI.initialize(this, callback);
		AddLog.d("android - native setupKonectNotifications " + pushEnable);
		// PUSHを使う場合
		if (pushEnable) {
			// まずPush 送信可を設定
			KonectNotificationsAPI.setNotificationsEnabled(true);
			KonectNotificationsAPI.setupNotifications();
		} else {
			// KonectSDKで通知が有効な場合のみ無効にする
			if (KonectNotificationsAPI.isNotificationsEnabled()) {
				KonectNotificationsAPI.setNotificationsEnabled(false);
			}
		}
	}
}
