package cyletra.monster.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

import cyletra.monster.AddLog;

/**
 * Schedules and cancels local notifications through AlarmManager. Each pushId's request code is
 * stored in default SharedPreferences under the pushId itself.
 */
public class LocalPushHelper {

	/**
	 * ローカルプッシュをスケジュールします
	 * 
	 * @param pushId プッシュID
	 * @param text 通知文章
	 * @param pushDate プッシュする日時
	 * @param context
	 */
	public static void scheduleLocalNotification(String pushId, String text, Date pushDate, Context context) {
		Intent intent = new Intent(context, LocalPushReceiver.class);
		intent.putExtra("pushId", pushId);
		intent.putExtra("text", text);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// A pushId scheduled again replaces its earlier alarm, which is cancelled first.
		if (pref.contains(pushId)) {
			cancelLocalNotification(pushId, context);
		}
		int requestCode = pref.getInt("local_push_request_code", 0);
		// リクエストコードが一定数を超えたら0に戻す
		if (requestCode > 9999) {
			requestCode = 0;
		}
		
		AddLog.d("android - scheduleLocalNotification requestCode->" + requestCode);
		
		PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alm.set(AlarmManager.RTC_WAKEUP, pushDate.getTime(), sender);
		
		// RequestCodeの保存
		SharedPreferences.Editor editor = pref.edit();
		// The pushId-to-code mapping lets cancel rebuild the matching PendingIntent.
		editor.putInt(pushId, requestCode);
		requestCode++;
		editor.putInt("local_push_request_code", requestCode);
		editor.commit();
	}
	
	/**
	 * ローカルプッシュ予定をキャンセルします
	 * 
	 * @param pushId プッシュID
	 * @param context
	 */
	public static void cancelLocalNotification(String pushId, Context context) {
		Intent intent = new Intent(context, LocalPushReceiver.class);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// An unknown pushId (never scheduled, or already delivered) has no alarm to cancel. Extras
		// are not needed here, because PendingIntent matching ignores them; only the receiver
		// class and the request code must match.
		if (!pref.contains(pushId)) {
			return;
		}
		int requestCode = pref.getInt(pushId, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(pushId);
		editor.apply();

		AddLog.d("android - cancelLocalNotification requestCode->" + requestCode);
		
		PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alm.cancel(sender);
		sender.cancel();
	}

}
