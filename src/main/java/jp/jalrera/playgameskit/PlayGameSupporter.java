/*
 * Connects a GameHelper sign-in client to leaderboards and snapshot saved games. The constructor
 * builds the helper and can add the Drive app-folder API. setupGameHelper must then register this
 * object as the listener, and PlayGamesLifecycleHelper forwards the activity's onStart and onStop.
 * The sign-in callbacks update isGooglePlaySignInFailed and fire both the one-shot listenerAtOnce
 * and the persistent signed-in listener. isSignedIn combines that flag with the helper's state and
 * the leaderboard logout flag. The saved-game methods block their caller while awaited snapshot
 * calls run on a single-thread executor. savedGamesLoad writes into a local file and can keep a
 * ".bk" copy, which rollbackSavedGame restores or deleteRollbackFile removes.
 */
package jp.jalrera.playgameskit;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.util.games.basegameutils.GameHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/*****************************************************************
 * Google Play Gamesの初期化や切断等の処理をAndroidNativeと橋渡しするクラス
 *****************************************************************/
@SuppressWarnings("unused")
public class PlayGameSupporter implements GameHelper.GameHelperListener
{
	//テスト時にtrueに切り替えます。
	public static boolean IS_DEBUG = false;
	
	/**
	 * リーダーボードの表示用RequestCode
	 */
	private static final int REQUEST_CODE_SHOW_LEADERBOARD = 10001;
	
	/**
	 * signInが非同期で返ってくるので、待ち受けするのに必要
	 */
	private SignInResultListener listenerAtOnce = null;

	/**
	 * 非同期でサインイン処理を行う。サインイン失敗時の処理を正常に行うため、
	 * 一旦flagを見て失敗しているかチェックする。
	 */
	private boolean isGooglePlaySignInFailed = false;

	/**
	 * リーダーボード画面からログアウトされるとtrue
	 */
	private boolean isLogoutInLeaderboard = false;
	
	private Activity mActivity;
	private GameHelper mHelper;
	private PlayGamesLifecycleHelper mLifecycleHelper;
	/**
	 * Unlike listenerAtOnce, this listener is kept after firing and hears every sign-in outcome.
	 */
	private PlayGameSignedInListener mPlayGameSignedInListener = null;
	
	/**
	 * GameHelperに渡すフラグ
	 */
	protected int mRequestedClients = GameHelper.CLIENT_GAMES;
	
	public PlayGameSupporter(Activity act, boolean savedGamesEnable)
	{
		mActivity = act;
		mHelper = new GameHelper(act, mRequestedClients);
		
		//セーブデータを行うかどうか
		if(savedGamesEnable) {
			// The client builder is extended here, before setupGameHelper hands this object to the
			// helper.
			mHelper.createApiClientBuilder()
				.addApi(Drive.API)
				.addScope(Drive.SCOPE_APPFOLDER);
		}
		
		mHelper.enableDebugLog(IS_DEBUG);
		
		// Starts as failed, so isSignedIn reports false until onSignInSucceeded runs.
		isGooglePlaySignInFailed = true;
		isLogoutInLeaderboard = false;
		
		mLifecycleHelper = new PlayGamesLifecycleHelper(this);
	}
	
	public void setupGameHelper ()
	{
		mHelper.setup(this);
	}
	
	/**
	 * フラグ操作などの内部処理が行われるが、その後GameHelperへ処理を流す必要あり。
	 * @param request
	 * @param response
	 * @param data
	 */
	// Event Handlers
	public void onActivityResult(int request, int response, Intent data) {
		// Every result reaches GameHelper first, whatever the request code.
		mHelper.onActivityResult(request, response, data);
		if(request == REQUEST_CODE_SHOW_LEADERBOARD) {
			// A result code equal to the request code is taken as a logout on the leaderboard
			// screen. isSignedIn then reports false, and the next showLeaderboards restarts the
			// client.
			if(response == REQUEST_CODE_SHOW_LEADERBOARD) {
				//ログアウトされたことが前提なので、自分でisLogoutをtrueにする
				isLogoutInLeaderboard = true;
			}
		}
	}
	
	public boolean isSignedIn()
	{
		return mHelper.isSignedIn() && !isGooglePlaySignInFailed && !isLogoutInLeaderboard;
	}

    public PlayGamesLifecycleHelper getPlayGamesLifecycleHelper() {
        return mLifecycleHelper;
    }
    
    /**
     * サインイン失敗時の処理
     */
	@Override
	public void onSignInFailed()
	{
		isGooglePlaySignInFailed = true;
		// Cleared after firing, so a retry set up by showLeaderboards runs at most once per
		// request.
		if(listenerAtOnce != null) {
			listenerAtOnce.afterFailed();
			listenerAtOnce = null;
		}
		
		//サインインステータスのリスナー
		if(mPlayGameSignedInListener != null) {
			mPlayGameSignedInListener.onSignedIn(false);
		}
	}

	/**
	 * サインイン成功時の処理
	 */
	@Override
	public void onSignInSucceeded()
	{
		isGooglePlaySignInFailed = false;
		if(listenerAtOnce != null) {
			listenerAtOnce.afterSucceeded();
			listenerAtOnce = null;
		}
		
		//サインインステータスのリスナー
		if(mPlayGameSignedInListener != null) {
			mPlayGameSignedInListener.onSignedIn(true);
		}	
	}

	/**
	 * Submit your score .ライフサイクルに非同期でサインイン中の可能性があるため、
	 * isSignedInよりこれだが確実にAPIが呼ばれるかで判断
	 * @param leaderboardId
	 * @param score
	 */
	public void submitScore(String leaderboardId, long score) {
		// Checks only the helper's own state, not the flags isSignedIn adds; exceptions are
		// swallowed and the caller gets no result.
		if(mHelper.isSignedIn()) {
			try {
				Games.Leaderboards.submitScore(mHelper.getApiClient(),leaderboardId, score);
			}catch(Exception e){
			}
		}
	}
	
	/**
	 * 呼ばれた時点でstartとstopを行っているため、二回以上押されると
	 * 不具合が生じる場合がある。
	 */
	public void showLeaderboards() {
		// After a leaderboard logout, the client is stopped and started again, and afterSucceeded
		// reopens the leaderboards once sign-in completes.
		if(isLogoutInLeaderboard) {
			//ログアウト。呼び出し直し
			isLogoutInLeaderboard=false;
			listenerAtOnce = new SignInResultListener() {
				@Override
				public void afterSucceeded() {
					showLeaderboards();
				}
				@Override
				public void afterFailed() {
				}
			};
			mHelper.onStop();
			//googlePlayAPI再起動。その結果ログイン画面が使用者によって開かれる
			mHelper.onStart(mActivity);
		}else if(mHelper.isSignedIn()) {
			try {
				mActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), REQUEST_CODE_SHOW_LEADERBOARD);
			}catch(Exception e) {
			}
		} else {
			//サインインループを断ち切る目的。失敗の時だけ再実行する
			if(isGooglePlaySignInFailed) {
				listenerAtOnce = new SignInResultListener() {
					@Override
					public void afterSucceeded() {
						showLeaderboards();
					}
					@Override
					public void afterFailed() {
					}
				};
				mHelper.disconnect();
				mHelper.beginUserInitiatedSignIn();
			}
		}
	}
	
	public void getRanking(String leaderboardId, final GetRankingResultListener listener) {
		try {
			// No sign-in check here; an exception from this call, such as one from an unusable
			// client, reaches the listener as (false, 0).
			PendingResult<Leaderboards.LoadPlayerScoreResult> pr = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mHelper.getApiClient(), leaderboardId, 
					LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC);
			
			pr.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
				@Override
				public void onResult(Leaderboards.LoadPlayerScoreResult loadPlayerScoreResult) {
					// Outcomes: a failed status or a null score gives (false, 0), a rank of -5
					// gives (false, 0), and a rank of 3 gives (true, 3).
					long ranking = 0;
					boolean isSuccess = false;
					if(loadPlayerScoreResult.getStatus().isSuccess()) {			
						LeaderboardScore score = loadPlayerScoreResult.getScore();
						
						if(score == null) {
							ranking = 0;
							isSuccess = false;
						} else {
							ranking = score.getRank();
							isSuccess = true;
							//負の順位は失敗として扱う
							if(ranking < 0) {
								ranking = 0;
								isSuccess = false;
							}
						}
					}
					if(listener != null) {
						listener.getRankingResult(isSuccess, ranking);
					}
				}
			});
		}catch(Exception e) {
			if(listener != null) {
				listener.getRankingResult(false, 0);
			}
		}
	}
	
	/**
	 * 戻り値は、サーバー保存に成功してるかどうか
	 * 
	 * @param saveName
	 * @param data
	 * @return
	 */
	public boolean savedGamesUpdate(final String saveName, byte[] data) {
		
		// Returns true only when the open and the commit both report success; when not signed in,
		// nothing is sent.
		boolean isSuccess = false;
		
		if(isSignedIn()) {
			
			ExecutorService singleExecutorService = Executors.newSingleThreadExecutor();
			
			//SnapShot(セーブデータ）を開く
			Callable<Snapshots.OpenSnapshotResult> openGameSaveCallable = new Callable<Snapshots.OpenSnapshotResult>() {
				@Override
				public Snapshots.OpenSnapshotResult call() throws Exception {
					// Opening with create set to true means a save name that does not exist yet is
					// created.
					return Games.Snapshots.open(mHelper.getApiClient(), saveName, true).await();
				}
			};
			
			Future<Snapshots.OpenSnapshotResult> future = singleExecutorService.submit(openGameSaveCallable);
			Snapshots.OpenSnapshotResult openResult = null;
			
			try {
				// The caller's thread waits here, and again at future2.get, until each step
				// finishes.
				openResult = future.get();
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
				singleExecutorService.shutdown();
				return isSuccess;
			}
			
			// A failed open is logged and the method returns false without writing.
			if(!openResult.getStatus().isSuccess()) {
				Log.d("debug", "android - native savedGamesUpdate failed : " + openResult.getStatus().getStatusCode() 
						+ " " + openResult.getStatus().toString());
			}else {
	            final Snapshot snapshot = openResult.getSnapshot();
	            //保存するデータを入れる
	            snapshot.getSnapshotContents().writeBytes(data);

	            // Callable の生成
	            Callable<Boolean> callable = new Callable<Boolean>() {
	            	public Boolean call() throws Exception {
	            		// EMPTY_CHANGE commits the new contents and leaves the snapshot metadata
	            		// unchanged.
	            		Snapshots.CommitSnapshotResult r = Games.Snapshots.commitAndClose(mHelper.getApiClient(), snapshot,
	            				SnapshotMetadataChange.EMPTY_CHANGE).await();
	            		return r.getStatus().isSuccess();
	            	}
	            };
	            
	            // Callable の実行
	            Future<Boolean> future2 = singleExecutorService.submit(callable);
	            try {
	            	
				    isSuccess = future2.get();
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
	            	singleExecutorService.shutdown();
				}
			}
			singleExecutorService.shutdown();
		}
		return isSuccess;
	}
	
	
	public boolean savedGamesLoad(final String saveName, final String writeFilePath, boolean enableRollback) {
		
		// Returns true only when the snapshot was read and its bytes were fully written to
		// writeFilePath.
		boolean isSuccess = false;

		if(isSignedIn()) {
			ExecutorService singleExecutorService = Executors.newSingleThreadExecutor();

			Callable<Snapshots.OpenSnapshotResult> openGameSaveCallable = new Callable<Snapshots.OpenSnapshotResult>() {
				@Override
				public Snapshots.OpenSnapshotResult call() throws Exception {
					// Create is false, so a missing save fails the open and the method returns
					// false.
					return Games.Snapshots.open(mHelper.getApiClient(), saveName, false).await();
				}
			};

			Future<Snapshots.OpenSnapshotResult> future = singleExecutorService.submit(openGameSaveCallable);
			Snapshots.OpenSnapshotResult openResult = null;
			try {
				openResult = future.get();
			}catch(InterruptedException | ExecutionException e) {
				e.printStackTrace();
				singleExecutorService.shutdown();
				return isSuccess;
			}
			// Shut down here because the remaining steps run synchronously on the caller's thread.
			singleExecutorService.shutdown();
			
			if(openResult.getStatus().isSuccess()) {
				byte[] data = null;
				try {
					//セーブデータ取得
					data = openResult.getSnapshot().getSnapshotContents().readFully();
				}catch(IOException e) {
					return isSuccess;
				}finally {
					// Only read here, so the snapshot is closed without changes.
					Games.Snapshots.discardAndClose(mHelper.getApiClient(), openResult.getSnapshot());
				}
				
				//ファイルの復旧用にバックアップ（本体のファイル名に拡張子.bkを追加した物）をとる（バックアップフラグが立っている場合
				if(enableRollback) {
					// With rollback enabled, an existing file such as "save.dat" is first copied
					// to "save.dat.bk". A failed copy returns false before the original is
					// overwritten.
					File originalSave = new File(writeFilePath);
					if(originalSave.exists()) {
						String backupFilePath = (writeFilePath + ".bk");
						if(!Util.FileCopy(writeFilePath, backupFilePath)) {							
							return isSuccess;
						}
					}
				}
				
				boolean isWriteSuccess = false;
				
				FileOutputStream stream = null;
				try {
					// Opening the stream truncates any existing file before the snapshot bytes are
					// written.
					stream = new FileOutputStream(writeFilePath);
					stream.write(data);
					isWriteSuccess = true;
				}catch(IOException e) {
				}finally {
					if(stream !=null) {
						try {
							stream.flush();
						}catch(IOException e) {
						}
						try {
							stream.close();
						}catch(IOException e) {
						}
					}
				}
				
				// Failures during flush or close do not change the result once the write itself
				// succeeded.
				isSuccess = isWriteSuccess;
			}
		}
		return isSuccess;
	}

	/**
	 * The current file is deleted even when no backup exists. For "save.dat", "save.dat.bk" is
	 * copied back, and the backup is deleted only if that copy succeeds.
	 */
	public void rollbackSavedGame(String writeFilePath) {
		//オリジナルファイルは削除
		File originalSave = new File (writeFilePath);
		if(originalSave.exists()) {
			originalSave.delete();
		}
		
		//オリジナルはあるがファイルはない可能性アリなので分けて考える
		String originalSavePath = writeFilePath + ".bk";
		originalSave = new File(originalSavePath);
		
		if(originalSave.exists()) {
			//バックアップファイルから復旧
			if(Util.FileCopy(originalSavePath, writeFilePath)) {
				originalSave.delete();
			}
		}
	}
	
	/**
	 * Removes the ".bk" copy, so a later rollbackSavedGame has nothing to restore.
	 */
	public void deleteRollbackFile(String writeFilePath) {
  		String originalSavePath = writeFilePath + ".bk";
		File originalSave = new File(originalSavePath);
		if(originalSave.exists()) {
			originalSave.delete();
		}
	}
	
	/**
	 * セーブデータが存在するかをチェックする
	 * @param saveName
	 * @return
	 */
	public boolean existsSavedGame(final String saveName) {
		// Opens without creating; a failed status counts as not existing, as does an exception
		// while waiting.
		boolean isExists = false;

		if(isSignedIn()) {
			ExecutorService singleExecutorService = Executors.newSingleThreadExecutor();

			Callable<Boolean> callable = new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					Snapshots.OpenSnapshotResult openResult = Games.Snapshots.open(mHelper.getApiClient(), saveName, false).await();
					// An opened snapshot is closed again, so later opens of it can succeed.
					if(openResult.getStatus().isSuccess()) {
						Games.Snapshots.discardAndClose(mHelper.getApiClient(), openResult.getSnapshot());
					}
					return openResult.getStatus().isSuccess();
				}
			};

			Future<Boolean> future = singleExecutorService.submit(callable);

			try {
				isExists = future.get();
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
			singleExecutorService.shutdown();
		}

		return isExists;
	}

	// シンプルなリスナー
	private interface SignInResultListener {

		public void afterSucceeded();
		public void afterFailed();
	}
	
	// シンプルなリスナー
	public interface GetRankingResultListener {

		public void getRankingResult(boolean isSuccess, long ranking);
	}
	
	public void setPlayGameSignedInListener(PlayGameSignedInListener listener) {
		mPlayGameSignedInListener = listener;
	}
	
	// シンプルなリスナー
	public interface PlayGameSignedInListener {
		
		/**
		 * サインイン時に呼ばれる（成功・失敗/bool）
		 */
		public void onSignedIn(boolean isSuccess);
	}		

	
	/**
	 * Forwards the activity's onStart and onStop to GameHelper; onStart connects the client, which
	 * leads to the sign-in callbacks above.
	 */
	public static class PlayGamesLifecycleHelper {
		private PlayGameSupporter mSupporter;

		public PlayGamesLifecycleHelper(PlayGameSupporter supporter) {
			mSupporter = supporter;
		}

		public void onStart() {
			mSupporter.mHelper.onStart(mSupporter.mActivity);
		}

		public void onStop() {
			mSupporter.mHelper.onStop();
		}
	}
	
}
