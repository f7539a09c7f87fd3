/*
 * Hosts the Cocos2d-x game and joins it to Android services: onCreate registers the activity with
 * JNIBridge, builds a hidden tracking WebView, a loading overlay, Play Games and billing helpers,
 * then the ad managers and a bottom banner. Lifecycle callbacks are forwarded to the ad, video ad
 * and billing helpers, and to Play Games only once startPlayGames has set enablePlayGames. The
 * public methods answer the game, mostly by calling back through JNIBridge. Backups move
 * permanent.plist and save.plist to and from saved games named "permanent" and "save", and a
 * stored mismatch flag makes existsBackup report false after a half-finished upload.
 */
package cyletra.monster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.igaworks.IgawCommon;
import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.jalrera.playbillingkit.PlayBillingSupporter;
import jp.jalrera.playbillingkit.inappbilling.IabResult;
import jp.jalrera.playbillingkit.inappbilling.Purchase;
import jp.jalrera.playgameskit.PlayGameSupporter;
import jp.jalrera.sharekit.ShareKitConst;

import cyletra.monster.ads.AdManager;
import cyletra.monster.ads.VideoAdManager;
import cyletra.monster.jni.JNIBridge;
import cyletra.monster.widget.GAWebView;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity
{
	private GoogleApiClient client;
	// WebView
	private GAWebView gaweb = null;
	// Ad
	private AdManager mAdManager = null;
	/**
	 * True until the first onResume, which then decides between a launch ad and later resume ads.
	 */
	private VideoAdManager mVideoAdManager = null;
	private boolean isFirst = true;
	// PlayGames
	private PlayGameSupporter mPlayGamesSupporter = null;
	// PlayBilling
	private PlayBillingSupporter mPlayBillingSupporter = null;
	/**
	 * Filled in initActivity; an item's array index is the number passed to native code for that
	 * product.
	 */
	private String[] productIds = null;
	// Banner
	private FrameLayout banner = null;
	// PlayGamesを開始するとtrueになる
	private boolean enablePlayGames = false;
	// onPauseが呼び出されるとtrue
	private boolean isPause = false;
	// 起動時広告
	private boolean launchAdFlag = false;
	/**
	 * Full-screen overlay added at startup; dismissLoadingView removes it and sets this to null.
	 */
	private View loadingView = null;
	// Cocosがフォアグランドになるとtrue
	private boolean isCocosForeground = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AddLog.d("android - AppActivity onCreate");
		super.onCreate(savedInstanceState);
		AddLog.d("onCreate(1)");

		// ActivityをNaitiveに登録
		JNIBridge.registAppActivity(this);
		AddLog.d("onCreate(2)");
		// Cleared again by AppContext once no activity is started and one is destroyed.
		AppContext.GameRunning = true;
		// Both steps run before the first onResume, which uses mAdManager, mVideoAdManager and
		// mPlayBillingSupporter.
		initActivity();
		initAd();
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		AddLog.d("android - AppActivity onNewIntent");
		super.onNewIntent(intent);
		// Replacing the stored intent lets onResume's processIntent(getIntent()) see the new push
		// intent instead of the launch one.
		setIntent(intent);
	};

	@Override
	protected void onStart()
	{
		AddLog.d("android - AppActivity onStart");
		super.onStart();
		// Before startPlayGames is called, the Play Games helper's onStart is not forwarded.
		if (enablePlayGames)
		{
			mPlayGamesSupporter.getPlayGamesLifecycleHelper().onStart();
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Reloads the tracking page each time the activity returns from stopped; the first load is
		// in initActivity.
		gaweb.loadGATracking();
	}

	@Override
	protected void onResume()
	{
		AddLog.d("android - AppActivity onResume");
		// Cleared early so dismissLoadingView can remove the overlay once the activity is back.
		if (isPause)
		{
			isPause = false;
		}
		// Request focus
		getGLSurfaceView().requestFocus();

		mAdManager.getAdLifecycleHelper().onResume();
		mVideoAdManager.getVideoAdLifecycleHelper().onResume();

		// プッシュ通知のIntentを処理
		KonectNotificationsAPI.processIntent(getIntent());
		mPlayBillingSupporter.getPlayBillingLifecycleHelper().onResume();
		// アプリの初回起動を判断
		if (isFirst)
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			boolean isFirstStart = pref.getBoolean(getString(R.string.key_is_first_start), true);
			// 初回起動判定
			if (isFirstStart)
			{
				int launchAdCounter = pref.getInt(getString(R.string.key_launch_ad_counter), 0);
				launchAdCounter++;

				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean(getString(R.string.key_is_first_start), false);
				edit.putInt(getString(R.string.key_launch_ad_counter), launchAdCounter);
				edit.apply();
			} else
			{
				launchAdFlag = true;
			}
			isFirst = false;
		} else
		{
			// getAppStatus returns RETURN_TO_FOREGROUND once and then downgrades it to FOREGROUND,
			// so the resume ad shows once per return from background.
			AppContext appContext = (AppContext) getApplicationContext();
			if (appContext.getAppStatus() == AppContext.AppStatus.RETURN_TO_FOREGROUND)
			{
				mAdManager.showResumeInstAdForFAN();
			}
		}

		// Paired with endSession in onPause, so each visible period is one session.
		IgawCommon.startSession(this);

		super.onResume();
	}

	@Override
	protected void onPause()
	{
		AddLog.d("android - AppActivity onPause");
		// Set before the helpers pause, so a dismissLoadingView arriving now keeps the overlay.
		isPause = true;

		 // Pause Ad.
		mAdManager.getAdLifecycleHelper().onPause();
		mVideoAdManager.getVideoAdLifecycleHelper().onPause();

		IgawCommon.endSession();

		super.onPause();

	}

	@Override
	protected void onStop()
	{
		AddLog.d("android - AppActivity onStop");
		if (enablePlayGames)
		{
			mPlayGamesSupporter.getPlayGamesLifecycleHelper().onStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		AddLog.d("android - AppActivity onDestroy");
		gaweb.stopLoading();
		mAdManager.getAdLifecycleHelper().onDestroy();
		mVideoAdManager.getVideoAdLifecycleHelper().onDestroy();
		mPlayBillingSupporter.getPlayBillingLifecycleHelper().onDestroy();
		super.onDestroy();

		// The process is killed only on a real finish, not a recreation, so the static values in
		// AppContext and JNIBridge start fresh next launch.
		if (isFinishing())
		{
			// 強制的に終了する.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Share results tell native code whether the share succeeded, the stored reward flag, and
		// true for the Twitter request code or false for Facebook.
		if ((requestCode == ShareKitConst.SHARE_TWITTER_ID) || (requestCode == ShareKitConst.SHARE_FACEBOOK_ID))
		{
			// SNSシェア後の処理
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			boolean isReward = pref.getBoolean(getString(R.string.key_sns_share_reward), false);
			if (resultCode == RESULT_OK)
			{
				JNIBridge.callShareResult(true, isReward, requestCode == ShareKitConst.SHARE_TWITTER_ID ? true : false);
			}else
			{
				JNIBridge.callShareResult(false, isReward, requestCode == ShareKitConst.SHARE_TWITTER_ID ? true : false);
			}
		}

		// Every request code, share codes included, is then also offered to both helpers and the
		// superclass.
		mPlayGamesSupporter.onActivityResult(requestCode, resultCode, data);
		mPlayBillingSupporter.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 初期化処理
	 */
	private void initActivity()
	{
		// Flags are reset here too, in case the instance's fields were set before onCreate.
		isFirst = true;
		isPause = false;

		// Loading表示
		showLoadingView();

		// IGA
		IgawCommon.startApplication(this);

		// WebView
		gaweb = new GAWebView(this);
		gaweb.setGaUrl(getString(R.string.ga_tracking_url));
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(1, 1);
		gaweb.setVisibility(View.GONE);
		// The 1x1, GONE WebView only loads the tracking URL and is never shown.
		addContentView(gaweb, layoutParams);				// add ga webView
		gaweb.loadGATracking();

		// Cache路径
		JNIBridge.tempPath = getCacheDir().getAbsolutePath();
		// Vine URL
		JNIBridge.vineUrl = getString(R.string.vine_url);
		AddLog.d("android - getCacheDir " + JNIBridge.tempPath);

		// 背景を黒にする
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);

		// PlayGames
		PlayGameSupporter.IS_DEBUG = false;
		// The sign-in listener notifies native code on success only; failure sends nothing.
		mPlayGamesSupporter = new PlayGameSupporter(this, true);
		mPlayGamesSupporter.setPlayGameSignedInListener(new PlayGameSupporter.PlayGameSignedInListener() {
			@Override
			public void onSignedIn(boolean isSuccess)
			{
				if(isSuccess)
				{
					JNIBridge.callNotificationGameCenterAuthenticated();
				}
			}
		});
		// The helper is set up here, but enablePlayGames stays false until startPlayGames forwards
		// onStart.
		mPlayGamesSupporter.setupGameHelper();
		enablePlayGames = false;

		// PlayBilling
		String b64= getString(R.string.b64);

		// 購入アイテムの定義
		productIds = getResources().getStringArray(R.array.product_ids);
		// The recover listener maps a purchase's SKU back to its index and notifies native code
		// just as a fresh purchase does; with product_ids {"a","b"} and SKU "b" it calls
		// callNotifyPurchase(1, "b"). An unknown SKU sends nothing, yet true is returned for every
		// purchase.
		mPlayBillingSupporter = new PlayBillingSupporter(this,b64, productIds, new PlayBillingSupporter.PurchaseRecoverListener() {

			@Override public boolean recover(Purchase info)
			{
				String productId = info.getSku();
				for (int i = 0; i < productIds.length; i++)
				{
					if (TextUtils.equals(productId,
							productIds[i])) {// 購入商品IDが見つかったので通知
						JNIBridge.callNotifyPurchase(i, productId);
						break;
					}
				}
				return true;
			}
		});
	}

	/**
	 * 広告初期化
	 */
	private void initAd()
	{
		mAdManager = new AdManager(this);
		mVideoAdManager = new VideoAdManager(this);

		// Add Banner View
		banner = new FrameLayout(this);
		// Show Banner View
		mAdManager.showBannerView(banner);
		// Bottom-centered and INVISIBLE at first; INVISIBLE rather than GONE keeps the banner's
		// layout space.
		FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		adLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
		banner.setVisibility(View.INVISIBLE);
		addContentView(banner, adLayoutParams);
	}
	/**
	 * ローディングViewを表示
	 */
	private void showLoadingView()
	{
		AddLog.d("android - native showLoadingView");
		// ゲームがまだフォアグランドになっていない場合Loadingを表示
		if (!isCocosForeground)
		{
			loadingView = getLayoutInflater().inflate(R.layout.loading,null);
			addContentView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}

	}
	/**
	 * ローディングViewを消す
	 */
	public void dismissLoadingView()
	{
		AddLog.d("android - native dismissLoadingView");
		// Set even when removal is skipped, so showLoadingView will not add the overlay again.
		isCocosForeground = true;
		// Cocosがフォレグランドになったの知って、ローディング消す
		if (loadingView != null && !isPause)
		{
			((ViewGroup)loadingView.getParent()).removeView(loadingView);
			loadingView = null;

			// The launch ad flag is cleared before showing, so the ad shows once per launch.
			if (launchAdFlag)
			{
				launchAdFlag = false;
				mAdManager.showLaunchInstAdForFAN();
			}
		}
	}
	/**
	 * BannerViewの表示・非表示切替
	 * @param isVisible
	 */
	public void setBannerAdVisibility(boolean isVisible)
	{
		if (isVisible)
		{
			banner.setVisibility(View.VISIBLE);
		} else
		{
			banner.setVisibility(View.INVISIBLE);
		}
	}
	// リーダーボード画面を表示
	public void showLearderboards()
	{
		mPlayGamesSupporter.showLeaderboards();
	}

	public void submitScore(String boardId, long score)
	{
		mPlayGamesSupporter.submitScore(boardId, score);
	}

	public void getRanking(String boardId)
	{
		AddLog.d("android - getRanking " + boardId);
		mPlayGamesSupporter.getRanking(boardId, new PlayGameSupporter.GetRankingResultListener() {
			@Override
			public void getRankingResult(boolean isSuccess, long ranking)
			{
				// A failed lookup is reported as 0; a successful rank is narrowed from long to
				// int.
				int result = 0;
				if(isSuccess)
				{
					result = (int)ranking;
				}
				AddLog.d("android - getRanking result " + isSuccess + " " + ranking);
				JNIBridge.callNotifyStageRanking(result);
			}
		});
	}

	public void getBDClearRanking(String boardId)
	{
		// Same as getRanking, but the result goes to callNotifyBDClearRanking.
		mPlayGamesSupporter.getRanking(boardId, new PlayGameSupporter.GetRankingResultListener() {
			@Override
			public void getRankingResult(boolean isSuccess, long ranking)
			{
				int result = 0;
				if(isSuccess)
				{
					result = (int)ranking;
				}
				AddLog.d("android - getBDClearRanking result " + isSuccess + " " + ranking);
				JNIBridge.callNotifyBDClearRanking(result);
			}
		});
	}

	public void purchase(final int index)
	{
		// index must lie within productIds, or this throws ArrayIndexOutOfBoundsException.
		final String productId = productIds[index];
		// developerPayload is the item index
		String payload = String.valueOf(index);

		mPlayBillingSupporter.buyItem(productId, payload, new PlayBillingSupporter.PurchaseResultListener() {

			@Override
			public void onSuccess(Purchase info)
			{
				AddLog.d("android - purchase onSuccess " + info.getDeveloperPayload());
				// Only success calls native code; cancel and failure just log, so the game gets no
				// callback for them.
				JNIBridge.callNotifyPurchase(index, productId);
			}

			@Override
			public void onCancel(IabResult result)
			{
				AddLog.d("android - purchase onCancel " + index);
			}

			@Override
			public void onFailed(IabResult result)
			{
				AddLog.d("android - purchase onFailed " + index);
			}
		});
	}

	public boolean enableBackup()
	{
		// A backup is possible only while signed in to Play Games.
		return mPlayGamesSupporter.isSignedIn();
	}

	public boolean existsBackup()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isMismatch = pref.getBoolean(getString(R.string.key_last_time_saved_game_data_mismatch), false);
		// A mismatch left by a half-finished upload hides the cloud backup; otherwise both saved
		// games must exist.
		if(isMismatch)
		{
			return false;
		}
		return mPlayGamesSupporter.existsSavedGame("permanent") && mPlayGamesSupporter.existsSavedGame("save");
	}

	public boolean backupDataUpload(String backupPath)
	{
		String permanentFilePath = "";
		// Either form of backupPath gives one separator: "/d/x" and "/d/x/" both give
		// "/d/x/permanent.plist".
		if (backupPath.endsWith("/"))
		{
			permanentFilePath = backupPath + "permanent.plist";
		} else
		{
			permanentFilePath = backupPath + "/permanent.plist";
		}
		String saveFilePath = "";
		if (backupPath.endsWith("/"))
		{
			saveFilePath = backupPath + "save.plist";
		} else
		{
			saveFilePath = backupPath + "/save.plist";
		}
		boolean isDataMismatch = false;
		// ---------- Store Game Data ---------- //

		try
		{
			byte[] dataPermanent = readBackupData(permanentFilePath); // 永久存储数据
			if (dataPermanent == null)
			{
				isDataMismatch = false;
				// fail, but no mismatch
				return false;
			}
			boolean permanentFileUploadOK = mPlayGamesSupporter.savedGamesUpdate("permanent", dataPermanent);
			if (!permanentFileUploadOK)
			{
				isDataMismatch = false; // no mismatch
				// fail
				return false;
			} else
			{
				byte[] dataSave = readBackupData(saveFilePath);
				if (dataSave == null)
				{
					isDataMismatch = true; // mismatch data fail
					return false;
				}
				boolean saveFileUploadOK = mPlayGamesSupporter.savedGamesUpdate("save", dataSave);
				if (!saveFileUploadOK)
				{
					isDataMismatch = true; // mismatch data // fail
					return false;
				} else
				{
					isDataMismatch = false; // no mismatch
					// success!!
					return true;
				}
			}
		} finally
		{
			// Runs on every return path, so the stored flag always matches the outcome of this
			// attempt.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(getString(R.string.key_last_time_saved_game_data_mismatch), isDataMismatch);
			editor.apply();
		}
	}

	public boolean backupDataDownload(String writePath)
	{
		// Loads with the last argument true, unlike backupDataDownloadTemp, and pairs each failure
		// with rollbackSavedGame and success with deleteRollbackFile.
		boolean result = false;
		String permanentFilePath = "";
		if (writePath.endsWith("/"))
		{
			permanentFilePath = writePath + "permanent.plist";
		} else
		{
			permanentFilePath = writePath + "/permanent.plist";
		}
		String saveFilePath = "";
		if (writePath.endsWith("/"))
		{
			saveFilePath = writePath + "save.plist";
		} else
		{
			saveFilePath = writePath + "/save.plist";
		}
		AddLog.d("android - native backupDataDownload File Path --> " + permanentFilePath);
		boolean isPermantOK = mPlayGamesSupporter.savedGamesLoad("permanent", permanentFilePath, true);
		// If permanent fails, only it is rolled back and save is never loaded.
		if (!isPermantOK)
		{
			// FALSE
			mPlayGamesSupporter.rollbackSavedGame(permanentFilePath);
		} else
		{
			// TRUE
			boolean isSaveOK = mPlayGamesSupporter.savedGamesLoad("save", saveFilePath, true);
			if (!isSaveOK)
			{
				// Permanent has already loaded, so both files are rolled back to keep them in
				// step.
				mPlayGamesSupporter.rollbackSavedGame(permanentFilePath);
				mPlayGamesSupporter.rollbackSavedGame(saveFilePath);
			} else
			{
				mPlayGamesSupporter.deleteRollbackFile(permanentFilePath);
				mPlayGamesSupporter.deleteRollbackFile(saveFilePath);
				result = true;
			}
		}
		return result;
	}


	public boolean backupDataDownloadTemp(String writePath)
	{
		// Loads both with the last argument false and makes no rollback or cleanup calls; save is
		// tried only after permanent succeeds.
		boolean result = false;
		String permanentFilePath = "";
		if (writePath.endsWith("/"))
		{
			permanentFilePath = writePath + "permanent.plist";
		} else
		{
			permanentFilePath = writePath + "/permanent.plist";
		}
		String saveFilePath = "";
		if (writePath.endsWith("/"))
		{
			saveFilePath = writePath + "save.plist";
		} else
		{
			saveFilePath = writePath + "/save.plist";
		}
		boolean isPermantOK = mPlayGamesSupporter.savedGamesLoad("permanent", permanentFilePath, false);
		if (isPermantOK)
		{
			// TRUE
			boolean isSaveOK = mPlayGamesSupporter.savedGamesLoad("save", saveFilePath, false);
			if (isSaveOK)
			{
				result = true;
			}
		}
		return result;
	}

	private byte[] readBackupData(String filepath)
	{
		// Returns null when the file cannot be opened or fully read, which callers treat as
		// failure.
		DataInputStream input;
		try
		{
			input = new DataInputStream(new FileInputStream(filepath));
		} catch (FileNotFoundException e)
		{
			return null;
		}
		// GET LEN
		int fileLen = (int) new File(filepath).length();
		byte[] data = new byte[fileLen];
		try
		{
			// If the file shrank after its length was taken, readFully throws and null is
			// returned.
			input.readFully(data);
		} catch (IOException e)
		{
			return null;
		} finally
		{
			try
			{
				input.close();
			} catch (IOException e)
			{
			}
		}
		return data;
	}

	public void startPlayGames()
	{
		// The activity is already started, so onStart is forwarded now; onStart and onStop follow
		// the lifecycle from then on.
		mPlayGamesSupporter.getPlayGamesLifecycleHelper().onStart();
		enablePlayGames = true;
	}

	public AdManager getAdManager()
	{
		return mAdManager;
	}
	public VideoAdManager getVideoAdManager()
	{
		return mVideoAdManager;
	}

	public boolean isPlayGamesSignedIn()
	{
		return mPlayGamesSupporter.isSignedIn();
	}

}
