/*
 * Lets native C++ game code drive the Android side through static methods, with everything routed
 * through one registered AppActivity. Three call shapes recur. The call* wrappers hand a private
 * native method to runOnGLThread, so C++ callbacks run on that thread. The void UI methods post
 * work with runOnUiThread and return at once. The query methods (isPlayGamesSignedIn,
 * enableVideoAd, enableReview, getFairyVideoPercent, enableBackup, existsBackup) and the backup
 * upload and download calls block the caller on a per-operation lock until a UI-thread runnable
 * has set a result and called notifyAll. Most methods use the static mActivity, so
 * registAppActivity must run first, and the enableCocos flag set by cocosWillEnterForeground gates
 * the native ability query.
 */
package cyletra.monster.jni;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.igaworks.adbrix.IgawAdbrix;
import com.igaworks.adbrix.interfaces.ADBrixInterface;
import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import jp.jalrera.sharekit.ShareKitConst;
import jp.jalrera.sharekit.facebook.FacebookConst;
import jp.jalrera.sharekit.facebook.ShareFacebookActivity;
import jp.jalrera.sharekit.twitter.ShareTwitterActivity;
import jp.jalrera.sharekit.twitter.TwitterConst;

import cyletra.monster.AddLog;
import cyletra.monster.AppActivity;
import cyletra.monster.AppContext;
import cyletra.monster.Common;
import cyletra.monster.R;
import cyletra.monster.Util;
import cyletra.monster.push.LocalPushHelper;
import cyletra.monster.widget.FinishConfirmDialog;
import cyletra.monster.widget.WebViewDialog;

/**
 * c++から呼び出すandroid用処理をまとめたクラス
 */
public class JNIBridge {
    /** ステージランキング 100stageレース **/
    private static final int stageRace100 = 100;
    /** ステージランキング 200stageレース **/
    private static final int stageRace200 = 200;
    /** ステージランキング 400stageレース **/
    private static final int stageRace400 = 400;

    /** AppActivity **/
    private static AppActivity mActivity;


    /**
     * AppActivityを登録
     */
    public static void registAppActivity(AppActivity act) {
        // The activity is held in a static field that most methods here use without a null check.
        // Registration must therefore happen before native code calls into the bridge, and a later
        // call replaces the earlier activity for all later calls.
        mActivity = act;
    }

    /**
     * データ引き継ぎ画面起動
     */
    public static void callLaunchDataManager() {
        // The native entry points are private, so each call* wrapper exists to hop onto the GL
        // thread. The wrapper returns as soon as the Runnable is queued, before the native side
        // has run.
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                launchDataManager();
            }
        });
    }

    /**
     * エンベデッド広告視聴前通知
     */
    public static void callEmbeddedAdMovieWillStart() {
        // Like the other call* wrappers, this has no parameters and only forwards the event to the
        // native embeddedAdMovieWillStart on the GL thread.
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                embeddedAdMovieWillStart();
            }
        });
    }

    /**
     * エンベデッド広告視聴後通知
     */
    public static void callEmbeddedAdMovieDidFinish() {
        // This is the counterpart of callEmbeddedAdMovieWillStart; the two are posted separately,
        // so they reach native code in the order they were queued.
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                embeddedAdMovieDidFinish();
            }
        });
    }

    /**
     * シェアイベント後処理
     */
    public static void callShareResult(final boolean result, final boolean isReward, final boolean isTwitter) {
        // The parameters are final so the anonymous Runnable can capture them; the three flags
        // reach shareResult unchanged.
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                shareResult(result, isReward, isTwitter);
            }
        });
    }

    /**
     * リワード広告再生停止処理
     */
    public static void callEndVideoAd(final boolean isRewarded) {
        // isRewarded is captured and passed through, so native code can tell whether the video
        // ended with a reward.
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                endVideoAd(isRewarded);
            }
        });
    }

    /**
     * リワード広告視聴前通知
     */
    public static void callVideoAdWillStart() {
        // This only queues the native videoAdWillStart; the caller does not wait for it to run.
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                videoAdWillStart();
            }
        });
    }

    /**
     * リワード広告視聴後通知
     */
    public static void callVideoAdDidFinish() {
        // This queues videoAdDidFinish on the GL thread, mirroring callVideoAdWillStart.
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                videoAdDidFinish();
            }
        });
    }

    /**
     * ステージランキング通知
     */
    public static void callNotifyStageRanking(final int ranking) {
        // The ranking integer is forwarded untouched to native notifyStageRanking.
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                notifyStageRanking(ranking);
            }
        });
    }

    /**
     * 購入完了通知
     */
    public static void callNotifyPurchase(final int index, final String productId) {
        // Both the index and productId are captured for the native notifyPurchase; neither is
        // checked here.
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                notifyPurchase(index, productId);
            }
        });
    }

    /**
     * 新着情報更新通知
     */
    public static void callNotifyInfoUpdateIfInfoVersionUpdating() {
        // The preference comparison runs on the caller's thread before anything is posted.
        // notifyInfoUpdate is queued only when the received info version is greater than the saved
        // one; otherwise the call does nothing.
        if (isInfoVersionUpdating()) {
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    notifyInfoUpdate();
                }
            });
        }
    }

    /**
     * This forwards the ranking value to the native notifyBDClearRanking on the GL thread, in the
     * same way as callNotifyStageRanking.
     */
    public static void callNotifyBDClearRanking(final int ranking) {
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                notifyBDClearRanking(ranking);
            }
        });
    }

    /**
     * GameCenterログイン後通知
     */
    public static void callNotificationGameCenterAuthenticated() {
        // This is a plain forward to the native notificationGameCenterAuthenticated, queued on the
        // GL thread.
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                notificationGameCenterAuthenticated();
            }
        });
    }

    /**
     * 能力発動可能か
     */
    public static boolean callIsAbilityEffect() {
        // The && short-circuits on enableCocos, so the native isAbilityEffect is never called
        // before cocosWillEnterForeground has set the flag, and the answer is false until then.
        // Unlike the call* wrappers, this runs directly on the caller's thread and returns the
        // native result.
        return enableCocos && isAbilityEffect();
    }

    /**
     * ノーリーズ広告表示
     */
    public static void showTabInstAd() {
        // Ad display must happen on the UI thread, so the call to the ad manager is posted there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.getAdManager().showTabInstAd();
            }
        });
    }

    /**
     * ランキングを開く
     */
    public static void showGameCenterRanking() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The actual leaderboard UI is opened by the activity; this only moves the request
                // onto the UI thread.
                mActivity.showLearderboards();
            }
        });
    }

    /**
     * ステージランキングをオンラインランキングに送信
     */
    public static void sendGameCenterStage(final int stage) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Common.isDebugLeaderboard swaps in a separate debug board resource. Every submit
                // and fetch below repeats this choice, so a new board needs both a normal and a
                // debug string resource.
                String boardId = mActivity.getString(R.string.board_id_stage);
                if (Common.isDebugLeaderboard) {
                    boardId = mActivity.getString(R.string.board_id_debug_stage);
                }
                // The stage number itself is submitted as the score.
                mActivity.submitScore(boardId, stage);
            }
        });
    }

    /**
     * タップ・スピードランキングをオンラインランキングに送信
     */
    public static void sendGameCenterTapSpeed(final int count) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String boardId = mActivity.getString(R.string.board_id_tap_speed);
                if (Common.isDebugLeaderboard) {
                    boardId = mActivity.getString(R.string.board_id_debug_tap_speed);
                }
                // count is the score for the tap-speed board.
                mActivity.submitScore(boardId, count);
            }
        });
    }

    /**
     * ステージレースランキングをオンラインランキングに送信
     */
    public static void sendGameCenterStageRace(final int stage, final int second) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both values are logged before the board lookup, so even race lengths that match
                // no board leave a log line.
                AddLog.d("android - native sendGameCenterStageRace " + stage + " " + second);
                String boardId;
                // Only the three race lengths map to a board. For example, stage 200 picks the
                // 200-stage time-attack board, while stage 150 hits default and returns without
                // submitting anything.
                switch (stage) {
                    case stageRace100:
                        boardId = mActivity.getString(R.string.board_id_100_stage_time_attack);
                        if (Common.isDebugLeaderboard) {
                            boardId = mActivity.getString(R.string.board_id_debug_100_stage_time_attack);
                        }
                        break;
                    case stageRace200:
                        boardId = mActivity.getString(R.string.board_id_200_stage_time_attack);
                        if (Common.isDebugLeaderboard) {
                            boardId = mActivity.getString(R.string.board_id_debug_200_stage_time_attack);
                        }
                        break;
                    case stageRace400:
                        boardId = mActivity.getString(R.string.board_id_400_stage_time_attack);
                        if (Common.isDebugLeaderboard) {
                            boardId = mActivity.getString(R.string.board_id_debug_400_stage_time_attack);
                        }
                        break;
                    default:
                        return;
                }
                // The elapsed second value, not the stage, is what gets submitted as the score.
                mActivity.submitScore(boardId, second);
            }
        });
    }

    /**
     * ステージランキングを取得
     */
    public static void getStageRanking() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String boardId = mActivity.getString(R.string.board_id_stage);
                if (Common.isDebugLeaderboard) {
                    boardId = mActivity.getString(R.string.board_id_debug_stage);
                }
                // Nothing is returned from this method; it only starts the fetch on the UI thread
                // for the chosen board.
                mActivity.getRanking(boardId);
            }
        });
    }

    /**
     * 図鑑ランキングをオンラインランキングに送信
     */
    public static void sendGameCenterZukan(final int zukan) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String boardId = mActivity.getString(R.string.board_id_enemy_list);
                if (Common.isDebugLeaderboard) {
                    boardId = mActivity.getString(R.string.board_id_debug_enemy_list);
                }
                // The zukan count is submitted as the score to the enemy-list board.
                mActivity.submitScore(boardId, zukan);
            }
        });
    }

    /**
     * Prestigeランキングをオンラインランキングに送信
     */
    public static void sendGameCenterPrestige(final int prestige) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String boardId = mActivity.getString(R.string.board_id_prestige);
                if (Common.isDebugLeaderboard) {
                    boardId = mActivity.getString(R.string.board_id_debug_prestige);
                }
                // The prestige value is submitted as the score after the usual debug-board choice.
                mActivity.submitScore(boardId, prestige);
            }
        });
    }
    /**
     * BDクリアをオンラインランキングに送信
     */
    public static void sendGameCenterBDClear(final int clear) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String boardId = mActivity.getString(R.string.board_id_bd_clear);
                if (Common.isDebugLeaderboard) {
                    boardId = mActivity.getString(R.string.board_id_debug_bd_clear);
                }
                // This uses the same bd_clear board that getBDClearRanking reads from.
                mActivity.submitScore(boardId, clear);
            }
        });
    }
    /**
     * ロックオンをオンラインランキングに送信
     */
    public static void sendGameCenterLockONCount(final int count) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String boardId = mActivity.getString(R.string.board_id_lock_on);
                if (Common.isDebugLeaderboard) {
                    boardId = mActivity.getString(R.string.board_id_debug_lock_on);
                }
                // The lock-on count is submitted as the score after the debug-board choice.
                mActivity.submitScore(boardId, count);
            }
        });
    }

    /**
     * BDクリアランキングを取得
     */
    public static void getBDClearRanking() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String boardId = mActivity.getString(R.string.board_id_bd_clear);
                if (Common.isDebugLeaderboard) {
                    boardId = mActivity.getString(R.string.board_id_debug_bd_clear);
                }
                // This goes through getBDClearRanking on the activity rather than getRanking,
                // which is used for the stage board.
                mActivity.getBDClearRanking(boardId);
            }
        });
    }

    /**
     * playゲームにログインしている
     */
    private static final Object lockForIsPlayGamesSignedIn = new Object();
    /**
     * This is true while a query is outstanding. The UI runnable clears it, and the waiting caller
     * loops until it is false.
     */
    private static boolean isPlayGamesSignedInGetting = false;
    /**
     * The result slot is written by the UI runnable. It is reset to false before each query, so a
     * previous answer is never returned.
     */
    private static boolean isPlayGamesSignedIn = false;
    public static boolean isPlayGamesSignedIn() {
        // The caller holds the monitor while posting, and wait() releases it so the UI runnable
        // can enter. Because the monitor is held across the whole call, a second concurrent caller
        // blocks until the first one has its answer.
        synchronized (lockForIsPlayGamesSignedIn) {
            isPlayGamesSignedInGetting = true;
            isPlayGamesSignedIn = false;
            // If the caller is already on the UI thread, runOnUiThread runs the Runnable at once.
            // Java monitors are reentrant, so the flag is cleared before the wait loop and no wait
            // happens.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lockForIsPlayGamesSignedIn) {
                        // Clearing the flag and calling notifyAll inside the same synchronized
                        // block ensures the waiter sees the result and the cleared flag together.
                        isPlayGamesSignedIn = mActivity.isPlayGamesSignedIn();
                        isPlayGamesSignedInGetting = false;
                        lockForIsPlayGamesSignedIn.notifyAll();
                    }
                }
            });
            // Looping on the flag, rather than waiting once, protects against spurious wakeups. An
            // InterruptedException is swallowed and the wait resumes, so an interrupt does not end
            // the call early.
            while (isPlayGamesSignedInGetting) {
                try {
                    lockForIsPlayGamesSignedIn.wait();
                } catch (InterruptedException e) {

                }
            }
            // The return happens while the lock is still held, so no other query can overwrite the
            // value first.
            return isPlayGamesSignedIn;
        }
    }

    /**
     * 動画広告が視聴可能
     */
    private static final Object lockForEnableVideoAd = new Object();
    /**
     * This is the pending flag for enableVideoAd, used in the same handshake as
     * isPlayGamesSignedInGetting.
     */
    private static boolean isEnableVideoAdGetting = false;
    private static boolean enableVideoAd = false;
    public static boolean enableVideoAd() {
        synchronized (lockForEnableVideoAd) {
            isEnableVideoAdGetting = true;
            // The result defaults to false before posting, so the UI runnable's assignment is the
            // only way it becomes true.
            enableVideoAd = false;
            AddLog.d("android - enableVideoAd");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lockForEnableVideoAd) {
                        // Both conditions must hold: the video ad manager must report it can show,
                        // and the device must have an active network that is connected or
                        // connecting. canShow is evaluated first, so the network check is skipped
                        // when no ad is ready.
                        enableVideoAd = mActivity.getVideoAdManager().canShow() && isNetworkAvailable(mActivity);
                        AddLog.d("android - enableVideoAd " + enableVideoAd);
                        isEnableVideoAdGetting = false;
                        lockForEnableVideoAd.notifyAll();
                    }
                }
            });
            // This is the same wait loop as the other blocking getters; interrupts are ignored
            // until the runnable clears the flag.
            while (isEnableVideoAdGetting) {
                try {
                    lockForEnableVideoAd.wait();
                } catch (InterruptedException e) {

                }
            }
            return enableVideoAd;
        }
    }

    /**
     * 動画広告を表示
     */
    public static void showVideoAd() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The video is started on the UI thread; completion reaches native code through
                // callEndVideoAd and the related wrappers when other code invokes them.
                mActivity.getVideoAdManager().showVideo();
            }
        });
    }

    /**
     * ストアレビュー依頼可能
     */
    private static final Object lockForEnableReview = new Object();
    private static boolean isEnableReviewGetting = false;
    private static boolean enableReview = false;
    public static boolean enableReview() {
        synchronized (lockForEnableReview) {
            isEnableReviewGetting = true;
            // This is reset before each query, so the value returned always comes from the current
            // preference read.
            enableReview = false;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lockForEnableReview) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
                        // The flag is stored as a string, and a missing key defaults to "1".
                        // Review prompts therefore count as enabled unless the preference holds
                        // some other value, such as "0".
                        enableReview = TextUtils.equals(pref.getString(mActivity.getString(R.string.key_review_enable), "1"), "1");
                        isEnableReviewGetting = false;
                        lockForEnableReview.notifyAll();
                    }
                }
            });
            while (isEnableReviewGetting) {
                try {
                    lockForEnableReview.wait();
                } catch (InterruptedException e) {

                }
            }
            return enableReview;
        }
    }

    /**
     * ストアレビュー依頼を表示
     */
    public static void showReview() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The store_url resource is opened as a plain ACTION_VIEW intent, so whichever app
                // handles that URL shows it.
                String rUrl = mActivity.getString(R.string.store_url);
                Uri uri = Uri.parse(rUrl);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(i);
            }
        });
    }

    /**
     *  ネットワークがconnectedかどうかの判定
     */
    private static boolean isNetworkAvailable(Context context) {
        // ret only becomes true on the innermost branch, where every earlier check has passed.
        boolean ret = false;
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that is the
        // first case checked.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        if (network == null) {
            AddLog.d( "checkNetwork", "connection disactive.");
        } else {
            // A network can exist but be unavailable, so this check comes before the connection
            // state.
            if (!network.isAvailable()) {
                AddLog.d("checkNetwork", "connection not available.");
            } else {
                // isConnectedOrConnecting accepts a network that is still connecting, so a true
                // result does not guarantee traffic can flow yet.
                if (!network.isConnectedOrConnecting()) {
                    AddLog.d("checkNetwork", "not connect.");
                } else {
                    AddLog.d("checkNetwork", "now connecting or already connected.");
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * ローカルプッシュを予約
     */
    public static void reserveLocalPush(final String key, final String str, final int interval) {
        // The scheduling is posted to the UI thread, so it happens after this method has returned.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AddLog.d("android - reserveLocalPush key->" + key + " text->" + str + " interval(s)->" + interval);
                // The calendar starts at the current local time on the UI thread, not at the
                // moment native code made the call.
                Calendar cal = Calendar.getInstance();
                dispCalendar(cal);
                // interval is in seconds from now. For example, interval 3600 at 10:00:00
                // schedules the notification for 11:00:00; dispCalendar only logs the time before
                // and after the shift.
                cal.add(Calendar.SECOND, interval);
                dispCalendar(cal);
                // The key identifies the scheduled notification, so cancelLocalPush must be given
                // the same key to cancel it.
                LocalPushHelper.scheduleLocalNotification(key, str, cal.getTime(), mActivity.getApplicationContext());
            }
        });
    }

    /**
     * ローカルプッシュを取り消し
     */
    public static void cancelLocalPush(final String key) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AddLog.d("android - cancelLocalPush key->" + key);
                // Only the key is needed to cancel; the text and time used when reserving are not
                // involved.
                LocalPushHelper.cancelLocalNotification(key, mActivity.getApplicationContext());
            }
        });
    }

    /**
     * 課金処理
     */
    public static void purchase(final int index) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AddLog.d("android - purchase " + index);
                // index is passed through unchecked, and the purchase outcome reaches native code
                // later through callNotifyPurchase.
                mActivity.purchase(index);
            }
        });
    }

    /**
     * Twitterシェア画面表示
     */
    public static void showTwitter(final String text, final String filePath, final boolean isReward) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AddLog.d("android - showTwitter text->" + text);
                AddLog.d("android - showTwitter filePath->" + filePath);
                // This starts as the given path and is replaced only in the two special cases
                // below.
                String shareImagePath = filePath;
                // VineURLを含む場合は画像を添付しない
                if (text.contains(mActivity.getString(R.string.vine_url))) {
                    // An empty path is passed in the intent, so the share screen receives no
                    // image.
                    shareImagePath = "";
                } else if (filePath.contains("ANDROID_ASSETS")) {
                    // The fixed prefix length of 15 characters is cut from the front, so the
                    // marker is expected at the start. For example, ANDROID_ASSETS/img/a.png
                    // becomes img/a.png.
                    String assetsPath = filePath.substring("ANDROID_ASSETS/".length());
                    // Assets are not plain files, so the image is copied into the cache directory.
                    // A failed copy yields an empty path, and the share then goes ahead without an
                    // image.
                    shareImagePath = copyLocalFromAssets(assetsPath);
                }
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
                SharedPreferences.Editor editor = pref.edit();
                // The reward flag goes into default preferences under key_sns_share_reward rather
                // than into the intent, which carries only the text and the image path.
                editor.putBoolean(mActivity.getString(R.string.key_sns_share_reward), isReward);
                editor.apply();

                AddLog.d("android - share image path->" + shareImagePath);
                Intent i = new Intent(mActivity, ShareTwitterActivity.class);
                i.putExtra(TwitterConst.KEY_CALL_FROM_ACTIVITY, true);
                i.putExtra(TwitterConst.KEY_SHARE_TEXT, text);
                i.putExtra(TwitterConst.KEY_IMAGE_PATH, shareImagePath);
                // The request code SHARE_TWITTER_ID lets the activity's result handling tell this
                // share apart from the Facebook one.
                mActivity.startActivityForResult(i, ShareKitConst.SHARE_TWITTER_ID);
            }
        });
    }

    /**
     * Facebookシェア画面表示
     */
    public static void showFacebook(final String text, final String filePath, final boolean isReward) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AddLog.d("android - showFacebook text->" + text);
                AddLog.d("android - showFacebook filePath->" + filePath);
                String shareImagePath = filePath;
                // Facebook shares have no VineURL check, so an asset image is always copied when
                // the marker is present.
                if (filePath.contains("ANDROID_ASSETS")) {
                    String assetsPath = filePath.substring("ANDROID_ASSETS/".length());
                    shareImagePath = copyLocalFromAssets(assetsPath);
                }
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
                SharedPreferences.Editor editor = pref.edit();
                // This uses the same preference key as showTwitter, so whichever share was started
                // last sets the stored reward flag.
                editor.putBoolean(mActivity.getString(R.string.key_sns_share_reward), isReward);
                editor.apply();

                AddLog.d("android - share image path->" + shareImagePath);
                // The link is the store URL with &hl= and the locale appended, which assumes
                // store_url already carries a query string.
                String link_url = mActivity.getString(R.string.store_url) + "&hl=" + Util.getLocaleStringForAndroid();
                AddLog.d("android - showFacebook link_url " + link_url);
                Intent i = new Intent(mActivity, ShareFacebookActivity.class);
                i.putExtra(FacebookConst.KEY_SHARE_TEXT, text);
                i.putExtra(FacebookConst.KEY_SHARE_URL, link_url);
                i.putExtra(FacebookConst.KEY_IMAGE_PATH, shareImagePath);
                // The share type is fixed to SHARE_TYPE_TEXT even when an image path is supplied.
                i.putExtra(FacebookConst.KEY_SHARE_TYPE, FacebookConst.SHARE_TYPE_TEXT);
                mActivity.startActivityForResult(i, ShareKitConst.SHARE_FACEBOOK_ID);
            }
        });
    }

    /**
     * ボス用インタースティシャル広告表示
     */
    public static void showBossInstAd() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This is a separate placement from showTabInstAd, with both going through the
                // same ad manager.
                mActivity.getAdManager().showBossInstAd();
            }
        });
    }

    /**
     * 通常広告or限定広告の動画広告見る判定
     */
    private static final Object lockForGetFairyVideoPer = new Object();
    /**
     * This is the pending flag for getFairyVideoPercent, using the same wait and notify handshake
     * as the boolean getters.
     */
    private static boolean isFairyVideoPerGetting = false;
    private static int fairyVideoPer = 0;
    public static int getFairyVideoPercent() {
        synchronized (lockForGetFairyVideoPer) {
            isFairyVideoPerGetting = true;
            // 40 is the fallback both here and as the preference default, so a missing key yields
            // 40.
            fairyVideoPer = 40;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lockForGetFairyVideoPer) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
                        String per = pref.getString(mActivity.getString(R.string.key_fairy_video_per), "40");
                        // The stored value is a decimal string; for example, "25" yields 25.
                        fairyVideoPer = Integer.parseInt(per);
                        isFairyVideoPerGetting = false;
                        lockForGetFairyVideoPer.notifyAll();
                    }
                }
            });
            // The caller waits until the UI runnable has parsed the preference and cleared the
            // flag.
            while (isFairyVideoPerGetting) {
                try {
                    lockForGetFairyVideoPer.wait();
                } catch (InterruptedException e) {

                }
            }
            return fairyVideoPer;
        }
    }

    /**
     * 新着情報更新ありを表示
     */
    private static final Object lockForVisibleInfoBadge = new Object();
    private static boolean isVisibleInfoBadgeGetting = false;
    private static boolean visibleInfoBadgeResult = false;
    /**
     * Unlike the other getters, this skips the UI-thread handshake and its lock, and runs the
     * preference comparison directly on the caller's thread.
     */
    public static boolean visibleInfoBadge() {
        // ロックはかけない
        return isInfoVersionUpdating();
    }

    /**
     * データ保存先ディレクトリ文字列
     */
    public static String tempPath = "";

    /**
     * データ保存先ディレクトリを取得
     */
    public static String getTempPath() {
        // This returns the current value of the public static tempPath field, which other code
        // assigns directly. backupDownloadTemp and backupDeleteTemp both rely on it.
        return tempPath;
    }

    /**
     * VineURL
     */
    public static String vineUrl = "";

    /**
     * VineURLを取得
     */
    public static String getVineURL() {
        // This returns the public vineUrl field as it stands, with no lookup of its own.
        return vineUrl;
    }

    /**
     * Cocos立ち上げ済みか
     */
    private static boolean enableCocos = false;

    /**
     * loggingInfo
     */
    private static void dispCalendar(Calendar calendar){
        //現在の年月日時分秒を取得
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to log January as 1 rather than 0.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        //取得した年月日時分秒を表示する
        String dateTime = year + "年" + month + "月" + day + "日" + hour + ":" + minute + ":" + second;
        // This is log output only; the calendar is not changed.
        AddLog.d("android - current time " + "設定されている日時は" + dateTime + "です。");
    }

    /**
     * バイブレーション
     */
    public static void vibrate() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Vibrator comes from the system service on each call; nothing is cached.
                Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                // The duration comes from the vibration_time integer resource, in milliseconds,
                // since Vibrator.vibrate(long) takes milliseconds.
                v.vibrate(mActivity.getResources().getInteger(R.integer.vibration_time));
            }
        });
    }

    /**
     * プッシュ
     */
    public static void setEnableAndroidPush(final boolean flg) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
                SharedPreferences.Editor editor = pref.edit();
                // The preference is written before the SDK is switched, so the stored choice is
                // recorded even if the setup step does not complete.
                editor.putBoolean(mActivity.getString(R.string.key_push_enable), flg);
                editor.apply();

                AddLog.d("android - native setEnableAndroidPush " + flg);
                // Enabling goes through AppContext.setupPush, while disabling only turns
                // notifications off in the notifications SDK.
                if (flg) {
                    AppContext.setupPush();
                } else {
                    KonectNotificationsAPI.setNotificationsEnabled(false);
                }
            }
        });
    }

    /**
     * iOSのSFSafariViewControllerもどき表示
     */
    public static void showWebViewDialog(String title, final String url) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AddLog.d("android - showWebViewDialog " + url);
                // A new dialog is created on each call and shown through the activity's fragment
                // manager with an empty tag; only the url reaches it.
                WebViewDialog dialog = new WebViewDialog();
                dialog.setUrl(url);
                dialog.show(mActivity.getFragmentManager(),"");
            }
        });
    }

    /**
     * 端末のバックキー処理
     */
    public static void androidBack() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The back key does not close the app directly; it opens a confirm dialog that is
                // also given the ad manager.
                FinishConfirmDialog.show(mActivity, mActivity.getAdManager());
            }
        });
    }

    /**
     * バックアップ可能か
     */
    private static final Object lockEnableBackup = new Object();
    /**
     * This is the pending flag for enableBackup, in the same handshake pattern as the other
     * blocking queries.
     */
    private static boolean isEnableBackupGetting = false;
    private static boolean enableBackup = false;
    public static boolean enableBackup() {
        synchronized (lockEnableBackup) {
            isEnableBackupGetting = true;
            enableBackup = false;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lockEnableBackup) {
                        // The answer comes entirely from the activity's enableBackup, read on the
                        // UI thread.
                        enableBackup = mActivity.enableBackup();
                        isEnableBackupGetting = false;
                        lockEnableBackup.notifyAll();
                    }
                }
            });
            while (isEnableBackupGetting) {
                try {
                    lockEnableBackup.wait();
                } catch (InterruptedException e) {

                }
            }
            // This returns false unless the activity reported true during this call.
            return enableBackup;
        }
    }

    /**
     * バックアップが存在するか
     */
    private static final Object lockExistsBackup = new Object();
    private static boolean isExistsBackupGetting = false;
    private static boolean existsBackup = false;
    public static boolean existsBackup() {
        synchronized (lockExistsBackup) {
            isExistsBackupGetting = true;
            // This is reset before posting so an earlier result cannot leak into this one.
            existsBackup = false;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lockExistsBackup) {
                        // The check is delegated to the activity on the UI thread; this method
                        // only waits for it.
                        existsBackup = mActivity.existsBackup();
                        isExistsBackupGetting = false;
                        lockExistsBackup.notifyAll();
                    }
                }
            });
            while (isExistsBackupGetting) {
                try {
                    lockExistsBackup.wait();
                } catch (InterruptedException e) {

                }
            }
            return existsBackup;
        }
    }

    /**
     * バックアップのアップロード処理
     */
    private static final Object lockBackupDataUpload = new Object();
    /**
     * This is the pending flag for the upload; the caller loops until the UI runnable clears it.
     */
    private static boolean isBackupDataUploadProcessing = false;
    /**
     * The caller is blocked until mActivity.backupDataUpload has returned on the UI thread. It
     * waits only for that method call, not for any work the call itself starts.
     */
    public static void backupDataUpload(final String backupPath) {
        synchronized (lockBackupDataUpload) {
            isBackupDataUploadProcessing = true;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The log line runs outside the lock, before the runnable takes the monitor.
                    AddLog.d("android - native backupDataUpload ---> " + backupPath);
                    synchronized (lockBackupDataUpload) {
                        mActivity.backupDataUpload(backupPath);
                        isBackupDataUploadProcessing = false;
                        lockBackupDataUpload.notifyAll();
                    }
                }
            });
            // As in the getters, interrupts are ignored and the loop keeps waiting for the flag to
            // clear.
            while (isBackupDataUploadProcessing) {
                try {
                    lockBackupDataUpload.wait();
                } catch (InterruptedException e) {

                }
            }
        }
    }

    /**
     * Googleからのバックアップのロード処理
     */
    private static final Object lockBackupDataDownload = new Object();
    private static boolean isBackupDataDownloadProcessing = false;
    /**
     * This blocks like backupDataUpload, but hands writePath to the activity's download method.
     */
    public static void backupDataDownload(final String writePath) {
        synchronized (lockBackupDataDownload) {
            isBackupDataDownloadProcessing = true;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AddLog.d("android - native backupDataDownload ---> " + writePath);
                    synchronized (lockBackupDataDownload) {
                        // The flag is cleared only after the download call has returned, so the
                        // native caller resumes after it.
                        mActivity.backupDataDownload(writePath);
                        isBackupDataDownloadProcessing = false;
                        lockBackupDataDownload.notifyAll();
                    }
                }
            });
            while (isBackupDataDownloadProcessing) {
                try {
                    lockBackupDataDownload.wait();
                } catch (InterruptedException e) {

                }
            }
        }
    }

    /**
     * permanent.plistとsave.plistの取得
     */
    private static final Object lockBackupDataDownloadTemp = new Object();
    private static boolean isBackupDataDownloadTempProcessing = false;
    public static void backupDownloadTemp() {
        // The path is read before the lock is taken; it is the same tempPath that backupDeleteTemp
        // later cleans up.
        final String path = getTempPath();
        synchronized (lockBackupDataDownloadTemp) {
            isBackupDataDownloadTempProcessing = true;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lockBackupDataDownloadTemp) {
                        // The activity receives the temp directory path and is responsible for
                        // what it writes there.
                        mActivity.backupDataDownloadTemp(path);
                        isBackupDataDownloadTempProcessing = false;
                        lockBackupDataDownloadTemp.notifyAll();
                    }
                }
            });
            // The native caller is held here until backupDataDownloadTemp has returned on the UI
            // thread.
            while (isBackupDataDownloadTempProcessing) {
                try {
                    lockBackupDataDownloadTemp.wait();
                } catch (InterruptedException e) {

                }
            }
        }
    }

    /**
     * 一時ファイルの削除
     */
    public static void backupDeleteTemp(){
        // This runs directly on the caller's thread; no activity or lock is involved.
        final String tempPath = getTempPath();
        String permanentFilePath;
        // The directory and file name are joined with exactly one slash, so "/data/tmp" and
        // "/data/tmp/" both give "/data/tmp/permanent.plist".
        if (tempPath.endsWith("/")) {
            permanentFilePath = tempPath + "permanent.plist";
        } else {
            permanentFilePath = tempPath + "/permanent.plist";
        }
        // This applies the same slash rule as above, written as a conditional expression.
        String saveFilePath = tempPath.endsWith("/") ? tempPath + "save.plist" : tempPath + "/save.plist";

        File file;
        file = new File(permanentFilePath);
        // File.delete returns false rather than throwing when the file is absent. The result is
        // ignored, so calling this when no temp files exist does nothing.
        file.delete();

        file = new File(saveFilePath);
        file.delete();
    }

    /**
     * 起動時URLを送信
     */
    public static String getLaunchURL() {
        // This returns AppContext.UrlScheme as it stands, read on the caller's thread.
        return AppContext.UrlScheme;
    }

    /**
     * assetsの画像をキャッシュディレクトリにコピーし、そのパスを返す(失敗時は空文字)
     */
    private static String copyLocalFromAssets(String assetsPath) {
        InputStream is = null;
        FileOutputStream out = null;
        String shareImagePath;
        try {
            // The app cache directory is used, so no storage permission is needed for the copy.
            String baseFolder = mActivity.getCacheDir().getAbsolutePath();
            // The destination name is fixed, so each share overwrites the image from the previous
            // one.
            shareImagePath = baseFolder + "/share_temp.png";
            is = mActivity.getResources().getAssets().open(assetsPath);
            out = new FileOutputStream(shareImagePath);
            // The copy uses 1024-byte chunks. write(b, 0, readByte) copies only the bytes actually
            // read, so a short final chunk, such as 300 bytes, is not padded.
            byte[] b = new byte[1024];
            int readByte;
            while ((readByte = is.read(b)) != -1) {
                out.write(b, 0, readByte);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On any IOException the empty string is returned, and callers use that to share
            // without an image.
            shareImagePath = "";
        } finally {
            // Each stream is closed in its own try, so a failure closing the input does not skip
            // closing the output.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    // flush runs before close, and each step's failure is only printed.
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // This is either the cache file path or the empty string set in the catch.
        return shareImagePath;
    }

    /**
     * OSバージョンを取得
     */
    public static String getOSVersionString() {
        // This is the user-visible release string from Build.VERSION.RELEASE, not the SDK level.
        return Build.VERSION.RELEASE;
    }

    /**
     * 端末名を取得
     */
    public static String getDeviceString() {
        // Brand and model are joined with a slash.
        return Build.BRAND + "/" + Build.MODEL;
    }

    /**
     * アプリのバージョン名を取得
     */
    public static String getAppVersion() {
        // This runs on the caller's thread and queries the package manager for this app's own
        // package.
        PackageManager pm = mActivity.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(mActivity.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // なにもしない
        }
        // The result is the empty string if the package lookup throws NameNotFoundException.
        return versionName;
    }

    //region メールフォーム

    /**
     * メーラー起動
     */
	public static void showMailer(final String to, final String subject, final String body) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The recipient is placed in a mailto URI with ACTION_SENDTO, so only apps that
				// handle mailto are offered.
				Uri uri = Uri.parse("mailto:" + to);
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				// The subject and body travel as standard intent extras alongside the URI.
				intent.putExtra(Intent.EXTRA_TEXT, body);

				mActivity.startActivity(intent);
			}
		});
    }

    //endregion

    //region アンケート

    /**
     * アンケート画面表示
     */
    public static void showEnquete() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 回答時のバージョン記録
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
                SharedPreferences.Editor editor = pref.edit();
                // These defaults are written if the package lookup fails: the empty string for the
                // name and 0 for the code.
                String versionName = "";
                int versionCode = 0;
                PackageManager pm = mActivity.getPackageManager();
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(mActivity.getPackageName(), 0);
                    versionName = packageInfo.versionName;
                    versionCode = packageInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    // なにもしない
                }
                // The version that was running when the survey was opened is stored, so other code
                // can compare it with later versions.
                editor.putString(mActivity.getString(R.string.key_enquete_answer_version_name), versionName);
                editor.putInt(mActivity.getString(R.string.key_enquete_answer_version_code), versionCode);
                // apply writes the preferences asynchronously, and the survey URL opens right
                // after without waiting.
                editor.apply();

                // The survey is opened with a plain ACTION_VIEW intent on the enquete_url
                // resource.
                Uri uri = Uri.parse(mActivity.getString(R.string.enquete_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
            }
        });
    }

    //endregion

    //region ローカライズ対応

    /**
     * 言語設定を取得
     */
    public static String getLocalize() {
        // This delegates to Util.getLocaleString on the caller's thread.
        return Util.getLocaleString();
    }

    //endregion

    //region バナー広告

    /**
     * バナーの高さを取得
     */
    public static float getBannerHeight () {
        // This returns AppContext.BannerHeight directly, without a UI-thread hop.
        return AppContext.BannerHeight;
    }

    /**
     * バナー広告を初期化して表示
     */
    public static void startBannerAd() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AddLog.d("android - native startBannerAd");
                // This has the same effect as showBannerAd; the only difference is the log line.
                mActivity.setBannerAdVisibility(true);
            }
        });
    }

    /**
     * バナー広告を表示
     */
    public static void showBannerAd() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.setBannerAdVisibility(true);
            }
        });
    }

    /**
     * バナー広告を非表示
     */
    public static void hideBannerAd() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The banner is hidden through the same visibility setter with false.
                mActivity.setBannerAdVisibility(false);
            }
        });
    }

    //endregion

    //region サクセス

    // PlayGamesを開く
    public static void startPlayGames() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AddLog.d("android - native startPlayGames");
                // The request is logged and then delegated to the activity on the UI thread.
                mActivity.startPlayGames();
            }
        });
    }

    //endregion

    //region アドブリックス対応

    public static void adbrixSendFirst(final String key) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The key passes unchanged to the analytics SDK as a first-time-experience event.
                IgawAdbrix.firstTimeExperience(key);
            }
        });
    }

    public static void adbrixSendActivity(final String key) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The key is sent as a retention event.
                IgawAdbrix.retention(key);
            }
        });
    }

    public static void adbrixSendPurchase(final String key) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the key string is sent as the purchase event; no price or quantity is
                // passed.
                IgawAdbrix.buy(key);
            }
        });
    }

    public static void adbrixSendCohort1(final String key) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each adbrixSendCohort method writes a different cohort slot; this one sets
                // COHORT_1 to the key.
                IgawAdbrix.setCustomCohort(ADBrixInterface.CohortVariable.COHORT_1, key);
            }
        });
    }
    public static void adbrixSendCohort2(final String key) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This sets the COHORT_2 slot.
                IgawAdbrix.setCustomCohort(ADBrixInterface.CohortVariable.COHORT_2, key);
            }
        });
    }
    public static void adbrixSendCohort3(final String key) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This sets the COHORT_3 slot.
                IgawAdbrix.setCustomCohort(ADBrixInterface.CohortVariable.COHORT_3, key);
            }
        });
    }

    //endregion

    //region 新着情報

    /**
     * GAの新着情報バージョンが保存済みバージョンより後か
     */
    private static boolean isInfoVersionUpdating() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // The saved version is stored as an int and defaults to 0.
        int savedInfoVer = pref.getInt(mActivity.getString(R.string.key_saved_info_version), 0);
        int gaInfoVer = 0;
        try {
            // The received version is stored as a string and parsed. A parse failure leaves it at
            // 0, which is never greater than a saved value of 0 or more.
            gaInfoVer = Integer.parseInt(pref.getString(mActivity.getString(R.string.key_info_version), "0"));
        } catch (Exception e) {

        }
        AddLog.d("android - native isInfoVersionUpdating " + gaInfoVer + " vs " + savedInfoVer);
        // For example, a received "5" against a saved 3 returns true; after updateInfoVersion
        // saves 5, the same check returns false.
        if (gaInfoVer > savedInfoVer) {
            return true;
        }
        return false;
    }

    /**
     * 新着情報UPDATE
     */
    public static void updateInfoVersion() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
                int gaInfoVer = 0;
                try {
                    // The same parse as in isInfoVersionUpdating is used, so an unparsable value
                    // saves 0.
                    gaInfoVer = Integer.parseInt(pref.getString(mActivity.getString(R.string.key_info_version), "0"));
                } catch (Exception e) {

                }
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt(mActivity.getString(R.string.key_saved_info_version), gaInfoVer);
                // Copying the received version into the saved slot makes isInfoVersionUpdating
                // false until a newer version arrives. commit writes synchronously, unlike the
                // apply calls elsewhere.
                editor.commit();
            }
        });
    }

    // endregion

    // region Cocos立ち上げ後処理

    /**
     * Cocos立ち上げ後
     */
    public static void cocosWillEnterForeground() {
        // The flag is set before the loading view is dismissed, so callIsAbilityEffect can reach
        // native code from this point on.
        enableCocos = true;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing the loading view is UI work, so it is posted to the UI thread.
                mActivity.dismissLoadingView();
            }
        });
    }

    // endregion

    //region ノーリーズインタースティシャル広告

    /**
     * 能力発動・確率
     * ノーリーズインタースティシャル広告を消す
     */
    public static void dismissInstForAbility() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This removes the interstitial through the ad manager when an ability triggers.
                mActivity.getAdManager().dismissInstForAbility();
            }
        });
    }

    //endregion

    private static native void launchDataManager();

    /**
     * This is implemented in native code and reached only through callEmbeddedAdMovieWillStart on
     * the GL thread.
     */
    private static native void embeddedAdMovieWillStart();


    /**
     * This is reached only through callEmbeddedAdMovieDidFinish.
     */
    private static native void embeddedAdMovieDidFinish();


    /**
     * This receives the three flags captured by callShareResult.
     */
    private static native void shareResult(final boolean result, final boolean isReward, final boolean isTwitter);


    // リワード広告再生終了処理
    private static native void endVideoAd(final boolean isRewarded);


    // リワード広告再生前処理
    private static native void videoAdWillStart();


    // リワード広告再生後処理
    private static native void videoAdDidFinish();


    // C++側へステージランキング通知
    private static native void notifyStageRanking(final int ranking);


    // C++側へ購入完了通知
    private static native void notifyPurchase(final int index, final String productId);

    // C++側へ新着情報最新化の通知
    private static native void notifyInfoUpdate();


    /**
     * This is implemented in native code and fed by callNotifyBDClearRanking.
     */
    private static native void notifyBDClearRanking(final int ranking);


    // C++側へGameCenterログイン後通知
    private static native void notificationGameCenterAuthenticated();


    // C++側へ能力発動可否判定
    private static native boolean isAbilityEffect();

}
