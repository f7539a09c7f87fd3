/*
 * Handles the broadcast from an alarm set for a local push. It reads the pushId and text extras,
 * takes the request code stored under pushId in default preferences and removes that entry. It
 * then posts a notification only when the background flag in preferences is true.
 */
package cyletra.monster.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import cyletra.monster.AddLog;
import cyletra.monster.R;
import cyletra.monster.SplashActivity;

public class LocalPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		AddLog.d("android - LocalPushReceiver");
		
		String pushId = intent.getStringExtra("pushId");
		String text = intent.getStringExtra("text");
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Gets the code saved when the push was scheduled, or 0 if there is no entry.
		int requestCode = pref.getInt(pushId, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(pushId);
		editor.commit();
		
		// Defaults to false, so with no stored flag nothing is shown.
		boolean isBG = pref.getBoolean(context.getString(R.string.key_is_background_for_push), false);
		
		AddLog.d("android - LocalPushReceiver background " + isBG);
		
		if(isBG) {
			// 通知のタップ時にSplashActivityが起動される
			Intent activityIntent = new Intent(context, SplashActivity.class);
			activityIntent.putExtra("fromLocalPush", true);
			activityIntent.putExtra("requestCode", requestCode);
			// Using the same request code keeps the pending intents of different pushes apart.
			PendingIntent pi = PendingIntent.getActivity(context, requestCode, activityIntent, 0);
	
			// 通知情報の設定を行う
			Notification notification;
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setTicker("");
			builder.setContentTitle(context.getString(R.string.app_name));
			builder.setContentText(text);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setContentIntent(pi);
			builder.setAutoCancel(true);
			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
	
			notification = builder.build();
	
			// 通知情報の発行
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
			// The tag plus the request code identify the notification, so a later push with the
			// same code replaces it.
			manager.notify("local_push", requestCode, notification);
		}
		
	}
}
