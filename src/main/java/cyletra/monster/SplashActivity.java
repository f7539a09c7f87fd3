/*
 * Entry activity that stores any launching URL in AppContext.UrlScheme. It then starts AppActivity
 * when no game is running, or asks native code for the data manager when a URL arrives mid-game,
 * and it finishes in every case.
 */
package cyletra.monster;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cyletra.monster.jni.JNIBridge;

/**
 * 起動画面。URLスキームで開かれた場合はそのURLを保持する
 */
public class SplashActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AddLog.d("android - SplashActivity onCreate");

		Uri uri = getIntent().getData();
		if (uri != null)
		{
			AppContext.UrlScheme = uri.toString();
		}
		if (!AppContext.GameRunning)
		{
			startActivity(new Intent(this, AppActivity.class));
		} else if (uri != null)
		{
			// ゲーム起動中にURLで開かれたらデータ引き継ぎ画面へ
			JNIBridge.callLaunchDataManager();
		}
		finish();
	}
}
