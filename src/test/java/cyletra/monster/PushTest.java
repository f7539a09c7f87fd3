/*
 * Tests local push scheduling, delivery and cancelling, the remote-push switch, and analytics
 * calls. Each is reached through JNIBridge from a game thread or through the activity's lifecycle.
 * Local pushes are checked through the shadow alarm and notification managers and the default
 * shared preferences, which hold the request-code counter and each push's code. The remote switch
 * is read back from KonectNotificationsAPI and the stored preference, and analytics from
 * IgawCommon and IgawAdbrix state.
 */
package cyletra.monster;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.igaworks.IgawCommon;
import com.igaworks.adbrix.IgawAdbrix;
import com.igaworks.adbrix.interfaces.ADBrixInterface;
import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import cyletra.monster.jni.JNIBridge;
import cyletra.monster.push.LocalPushReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Local push, remote push and analytics.
 */
public class PushTest extends AppTestCase
{
	private final Context context = RuntimeEnvironment.getApplication();

	private AlarmManager alarms()
	{
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private NotificationManager notifications()
	{
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void reservedPushFiresAsNotificationInBackgroundThatOpensSplash() throws Exception
	{
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		// Taken before the call to bound the trigger time, which should be about now plus 3600
		// seconds, within 5 seconds.
		long before = System.currentTimeMillis();
		game(() -> JNIBridge.reserveLocalPush("daily", "Come back!", 3600));

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
		assertTrue(Math.abs(alarm.getTriggerAtMs() - (before + 3600 * 1000L)) < 5000);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(LocalPushReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals("daily", fired.getStringExtra("pushId"));

		// Pausing and stopping puts the app in the background, where the receiver shows a
		// notification.
		controller.pause().stop();
		new LocalPushReceiver().onReceive(context, fired);

		// Posted with tag "local_push" and id 0; the title is the app name, and tapping it opens
		// SplashActivity.
		Notification n = shadowOf(notifications()).getNotification("local_push", 0);
		assertEquals(context.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back!", n.extras.getString(Notification.EXTRA_TEXT));
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void pushInForegroundShowsNothingAndCancelRemovesOnlyItsAlarm() throws Exception
	{
		launch();
		game(() -> JNIBridge.reserveLocalPush("a", "first", 120));
		game(() -> JNIBridge.reserveLocalPush("b", "second", 90));
		// Reserved again: replaces the earlier alarm.
		game(() -> JNIBridge.reserveLocalPush("b", "second again", 60));
		// There are two alarms, one per id, because "b" replaced its own.
		assertEquals(2, shadowOf(alarms()).getScheduledAlarms().size());
		// The next alarm is the earliest, b at 60 seconds, so its text shows the replacement.
		Intent fired = shadowOf(shadowOf(alarms()).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("second again", fired.getStringExtra("text"));

		new LocalPushReceiver().onReceive(context, fired);
		// With the game in the foreground, the receiver posts no notification.
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

		// Delivered or never reserved: nothing else is cancelled.
		game(() -> JNIBridge.cancelLocalPush("b"));
		game(() -> JNIBridge.cancelLocalPush("never"));
		// Cancelling b removes b's alarm, while the unknown id removes nothing, leaving a's.
		assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
		game(() -> JNIBridge.cancelLocalPush("a"));
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
	}

	@Test
	public void requestCodesWrapAfter9999() throws Exception
	{
		launch();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The counter is set to 10000, past 9999, so the push gets code 0 and the counter moves on
		// to 1.
		pref.edit().putInt("local_push_request_code", 10000).commit();

		game(() -> JNIBridge.reserveLocalPush("late", "text", 60));

		assertEquals(0, pref.getInt("late", -1));
		assertEquals(1, pref.getInt("local_push_request_code", -1));
	}

	@Test
	public void remotePushOnByDefaultAndSwitchedFromTheGame() throws Exception
	{
		launch();
		assertTrue(KonectNotificationsAPI.isNotificationsEnabled());
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		game(() -> JNIBridge.setEnableAndroidPush(false));
		assertFalse(KonectNotificationsAPI.isNotificationsEnabled());
		// The opposite defaults make these reads fail unless the preference was actually written.
		assertFalse(pref.getBoolean(context.getString(R.string.key_push_enable), true));

		game(() -> JNIBridge.setEnableAndroidPush(true));
		assertTrue(KonectNotificationsAPI.isNotificationsEnabled());
		assertTrue(pref.getBoolean(context.getString(R.string.key_push_enable), false));
	}

	@Test
	public void storedPushOffKeepsKonectOffAtStart() throws Exception
	{
		// Enabled first, so only setupPush can have turned it off.
		KonectNotificationsAPI.setNotificationsEnabled(true);
		// commit, not apply, so the value is stored before setupPush runs.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.key_push_enable), false).commit();
		AppContext.setupPush();
		assertFalse(KonectNotificationsAPI.isNotificationsEnabled());
	}

	@Test
	public void analyticsSessionsFollowResumeAndPauseAndAdbrixGetsEachKey() throws Exception
	{
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		assertTrue(IgawCommon.inSession);
		controller.pause();
		assertFalse(IgawCommon.inSession);
		controller.resume();
		assertTrue(IgawCommon.inSession);

		game(() -> {
			JNIBridge.adbrixSendFirst("tutorial");
			JNIBridge.adbrixSendActivity("stage10");
			JNIBridge.adbrixSendPurchase("gem");
			JNIBridge.adbrixSendCohort1("c1");
			JNIBridge.adbrixSendCohort2("c2");
			JNIBridge.adbrixSendCohort3("c3");
		});

		// Checked from the end of the list, so events logged before these calls do not matter.
		int n = IgawAdbrix.events.size();
		// "first" is logged as firstTimeExperience, "activity" as retention and "purchase" as buy,
		// each in the form kind:key.
		assertEquals("firstTimeExperience:tutorial", IgawAdbrix.events.get(n - 3));
		assertEquals("retention:stage10", IgawAdbrix.events.get(n - 2));
		assertEquals("buy:gem", IgawAdbrix.events.get(n - 1));
		// Each cohort call sets its own cohort slot.
		assertEquals("c1", IgawAdbrix.cohorts.get(ADBrixInterface.CohortVariable.COHORT_1));
		assertEquals("c2", IgawAdbrix.cohorts.get(ADBrixInterface.CohortVariable.COHORT_2));
		assertEquals("c3", IgawAdbrix.cohorts.get(ADBrixInterface.CohortVariable.COHORT_3));
	}
}
