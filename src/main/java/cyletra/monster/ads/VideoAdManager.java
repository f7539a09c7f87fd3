/*
 * Wraps one AdStir rewarded-video spot. The constructor sets up the SDK for that spot, attaches a
 * listener and posts the first load 3 s later on loadAdHandler. The listener retries failed loads
 * with a growing delay and reloads after each close, cancel or start failure. It reports start,
 * finish and the reward result to native code through JNIBridge. The activity must pass onResume,
 * onPause and onDestroy to the helper from getVideoAdLifecycleHelper; a pause drops pending loads,
 * and resumeLoadFlag makes the next resume load again.
 */
package cyletra.monster.ads;

import android.os.Handler;

import com.ad_stir.videoreward.AdstirVideoReward;
import com.ad_stir.videoreward.AdstirVideoRewardListener;

import cyletra.monster.AddLog;
import cyletra.monster.AppActivity;
import cyletra.monster.R;
import cyletra.monster.jni.JNIBridge;

public class VideoAdManager {

	private AdstirVideoReward adstirVideoReward = null;
	
	private boolean isRewarded = false;
	
	private VideoAdLifecycleHelper helper = null;
	private Handler loadAdHandler = new Handler();
	/**
	 * Counts failed loads in a row since the last onLoad; it sets both the retry delay and the
	 * retry limit.
	 */
	private int count = 0;// リクエスト回数
	private boolean isPause = false;
	/**
	 * Set when a load was given up: the limit was reached, a load failed while paused, or onPause
	 * dropped a pending load. The next onResume clears it and loads once.
	 */
	private boolean resumeLoadFlag = false;
	
	public VideoAdManager(AppActivity act) {
		helper = new VideoAdLifecycleHelper(this);

		AdstirVideoReward.setMediaUserID(act.getString(R.string.adstir_ssp_user_id));
		int spotId = act.getResources().getInteger(R.integer.adstir_ssp_spot_no);
		int[] spotIds = {spotId};
		AdstirVideoReward.init(act, act.getString(R.string.adstir_ssp_app_id), spotIds);
		adstirVideoReward = new AdstirVideoReward(act, act.getString(R.string.adstir_ssp_app_id), spotId);
		AdstirVideoRewardListener listener = new AdstirVideoRewardListener() {
			
			// Lets onClose tell a dialog that actually began playback from one closed without
			// onStart.
			private boolean isStarted = false;
			
			@Override
			public void onLoad(int spot) {
				AddLog.d("android - AdstirVideo onLoad");
				// Videoが取得できた際のコールバックです
				count = 0;
			}
							
			@Override
			public void onFailed(int spot) {
				AddLog.d("android - AdstirVideo onFailed");
				// Videoの取得に失敗した際のコールバックです
				if(count < 20 && !isPause){
					// The delay grows by 10 s per failure: the first failure waits 10 s (count 1)
					// and the 20th waits 200 s (count 20). The 21st fails the count < 20 test and
					// only sets resumeLoadFlag. onResume does not reset count, so past the limit
					// each resume gives a single attempt until a load succeeds.
					loadAdHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							adstirVideoReward.load();
						}
					}, 10000 * ++count);
				} else {
					resumeLoadFlag = true;
				}
			}
			
			@Override
			public void onStart(int spot) {
				AddLog.d("android - AdstirVideo onStart");
				// 動画の再生が始まる際に呼ばれるコールバックです
				JNIBridge.callVideoAdWillStart();
				isStarted = true;

			}
			
			@Override
			public void onStartFailed(int spot) {
				AddLog.d("android - AdstirVideo onStartFailed");
				// 動画の再生開始に失敗した際に呼ばれるコールバックです
				adstirVideoReward.load();
			}
			
			@Override
			public void onFinished(int spot) {
				AddLog.d("android - AdstirVideo onFinished " + isRewarded);
				// 動画の再生が完了した際に呼ばれるコールバックです
			}
			
			@Override
			public void onClose(int spot) {
				AddLog.d("android - AdstirVideo onClose");
				// 再生ダイアログがクローズされた際に呼ばれるコールバックです
				if(isStarted) {
					JNIBridge.callVideoAdDidFinish();
				}
				isStarted = false;
				
				// Reported on every close, started or not; it is true only if onReward ran since
				// the last showVideo.
				JNIBridge.callEndVideoAd(isRewarded);
					
				adstirVideoReward.load();
			}
			
			@Override
			public void onReward(int spot) {
				AddLog.d("android - AdstirVideo onRewarded");
				// 最後まで再生が完了した際に呼ばれるコールバックです
				isRewarded = true;
			}
			
			@Override
			public void onRewardCanceled(int spot) {
				AddLog.d("android - AdstirVideo onRewardCanceled");
				// 再生を中断した際に呼ばれるコールバックです
				adstirVideoReward.load();
			}
		};
		adstirVideoReward.setAdstirVideoRewardListener(listener);
		
		loadAdHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				adstirVideoReward.load();
			}
		}, 3000);
		
	}


	public boolean canShow() {
		return adstirVideoReward.canShow();
	}
	
	public void showVideo() {
		// Cleared first so a reward from an earlier video is not reported on this video's close;
		// canShow is only logged here, not checked.
		isRewarded = false;
		AddLog.d("android - AdstirVideo showVide " + adstirVideoReward.canShow());
		adstirVideoReward.showRewardVideo();
	}
	
	public VideoAdLifecycleHelper getVideoAdLifecycleHelper() {
		return helper;
	}

	public static class VideoAdLifecycleHelper {
		
		private VideoAdManager mManager;
		
		// VideoAdManager からのみ生成される
		private VideoAdLifecycleHelper(VideoAdManager manager) {
			mManager = manager;
		}
		
		public void onResume() {
			if(mManager.adstirVideoReward != null){
				mManager.adstirVideoReward.resume();
			}
			mManager.isPause = false;
			if(mManager.resumeLoadFlag){
				mManager.resumeLoadFlag = false;
				if(mManager.adstirVideoReward != null){
					mManager.adstirVideoReward.load();
				}
			}
			
		}
		public void onPause() {
			if(mManager.adstirVideoReward != null){
				mManager.adstirVideoReward.pause();
			}
			
			mManager.isPause = true;
			// Posted loads are messages with what 0. Pending ones are dropped while paused and
			// replaced by the load at the next onResume.
			mManager.resumeLoadFlag |= mManager.loadAdHandler.hasMessages(0);
			// Must follow the hasMessages check, which would otherwise always see an empty queue.
			mManager.loadAdHandler.removeCallbacksAndMessages(null);
		}
		public void onDestroy() {
			if(mManager.adstirVideoReward != null){
				mManager.adstirVideoReward.destroy();
			}
			// Drops pending loads so none runs against the destroyed SDK object.
			mManager.loadAdHandler.removeCallbacksAndMessages(null);
		}
		
	}	
}
