/*
 * Stand-in for AdMob's AdView: every request fills; the ad is a plain placeholder of its size
 * and the listener hears of it on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import standin.AdStandIn;

public class AdView extends FrameLayout
{
	private AdSize mAdSize;
	private String mAdUnitId;
	private AdListener mAdListener = new AdListener() {
	};

	public AdView(Context context)
	{
		super(context);
	}

	public void setAdSize(AdSize adSize)
	{
		mAdSize = adSize;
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
				removeAllViews();
				addView(AdStandIn.placeholder(getContext(), mAdSize.width, mAdSize.height, "AdMob " + mAdUnitId));
				mAdListener.onAdLoaded();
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
		removeAllViews();
	}
}
