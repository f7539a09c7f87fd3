/*
 * Stand-in for AdStir's reward video: every load fills (onLoad on the main thread); a loaded
 * video plays through: start, finish, reward, close. Showing with none loaded fails to start.
 */
package com.ad_stir.videoreward;

import android.app.Activity;

import standin.AdStandIn;

public class AdstirVideoReward
{
	private final int mSpot;
	private AdstirVideoRewardListener mListener;
	private boolean mLoaded = false;

	public static void setMediaUserID(String userId)
	{
	}

	public static void init(Activity activity, String appId, int[] spots)
	{
	}

	public AdstirVideoReward(Activity activity, String appId, int spot)
	{
		mSpot = spot;
	}

	public void setAdstirVideoRewardListener(AdstirVideoRewardListener listener)
	{
		mListener = listener;
	}

	public void load()
	{
		AdStandIn.onMainThread(new Runnable() {
			@Override
			public void run()
			{
				mLoaded = true;
				mListener.onLoad(mSpot);
			}
		});
	}

	public boolean canShow()
	{
		return mLoaded;
	}

	public void showRewardVideo()
	{
		final boolean play = mLoaded;
		mLoaded = false;
		AdStandIn.onMainThread(new Runnable() {
			@Override
			public void run()
			{
				if (!play) {
					mListener.onStartFailed(mSpot);
					return;
				}
				mListener.onStart(mSpot);
				mListener.onFinished(mSpot);
				mListener.onReward(mSpot);
				mListener.onClose(mSpot);
			}
		});
	}

	public void resume()
	{
	}

	public void pause()
	{
	}

	public void destroy()
	{
	}
}
