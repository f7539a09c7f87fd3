/*
 * Stand-in for AdMob's InterstitialAd: every request fills (onAdLoaded on the main thread); show
 * puts up a plain placeholder until it is closed, then onAdClosed.
 */
package com.google.android.gms.ads;

import android.content.Context;

import standin.AdStandIn;

public class InterstitialAd
{
	private final Context mContext;
	private String mAdUnitId;
	private AdListener mAdListener = new AdListener() {
	};
	private boolean mLoaded = false;

	public InterstitialAd(Context context)
	{
		mContext = context;
	}

	public void setAdUnitId(String adUnitId)
	{
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener)
	{
		mAdListener = listener;
	}

	public void loadAd(AdRequest request)
	{
		AdStandIn.onMainThread(new Runnable() {
			@Override
			public void run()
			{
				mLoaded = true;
				mAdListener.onAdLoaded();
			}
		});
	}

	public void show()
	{
		if (!mLoaded) {
			return;
		}
		mLoaded = false;
		AdStandIn.showInterstitial(mContext, "AdMob " + mAdUnitId, new Runnable() {
			@Override
			public void run()
			{
				mAdListener.onAdClosed();
			}
		});
	}
}
