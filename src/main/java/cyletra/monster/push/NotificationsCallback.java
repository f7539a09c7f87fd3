/*
 * Receives the Konect notifications SDK callbacks. Once the SDK reports it is ready, push
 * notifications are switched on and the enabled state and registration id are logged. Every other
 * callback only writes a log line.
 */
package cyletra.monster.push;

import android.content.Context;

import com.unicon_ltd.konect.sdk.IKonectNotificationsCallback;
import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import cyletra.monster.AddLog;

import org.json.JSONObject;

public class NotificationsCallback implements IKonectNotificationsCallback {
	
	private final Context context;

	public NotificationsCallback(Context ctx) {
		context = ctx;
	}
	
	// SDKの初期化・ユーザー登録処理が完了したことを知らせる
	@Override
	public void onReady() {
		// プッシュ通知を有効化
		KonectNotificationsAPI.setNotificationsEnabled(true);

		AddLog.d("android - NotificationCallback SDK初期化・ユーザー登録処理が完了しました");
		
		// Logged after the enable call, so it shows the state after that call.
		AddLog.d("android - NotificationCallback " + KonectNotificationsAPI.isNotificationsEnabled());
		
		AddLog.d("android - NotificationCallback " + KonectNotificationsAPI.getRegistrationId());

	}

	// プッシュ通知を受け取ったことを知らせる
	@Override
	public void onNotification(final String id, final String message, final JSONObject extra, final boolean isRemoteNotification, final boolean isBackground) {
		// Nothing is displayed or stored here; isRemoteNotification and isBackground are not read.
		AddLog.d("android - NotificationCallback 通知を検知 " + message + " " + extra.toString());
		AddLog.d("android - NotificationCallback onNotification message : " + message + " JSONObject : " + extra.toString());
	}

	// 通知からの起動を知らせる
	@Override
	public void onLaunchFromNotification(String id, String message, JSONObject extra) {
		// The launch and message callbacks do no routing of their own; each only writes a log
		// line.
		AddLog.d("android - NotificationCallback 通知からの起動を検知");
	}

	// お知らせからの起動を知らせる
	@Override
	public void onLaunchFromMessage(String id, String message, JSONObject extra) {
		AddLog.d("android - NotificationCallback お知らせからの起動を検知");
	}

	// お知らせ一覧の更新完了を知らせる
	@Override
	public void onUpdateMessages() {
		AddLog.d("android - NotificationCallback お知らせ一覧の更新完了");
	}
}
