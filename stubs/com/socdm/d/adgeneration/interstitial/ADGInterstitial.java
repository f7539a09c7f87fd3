/*
 * Stand-in for ADG (Ad Generation)'s interstitial: every preload fills (onReceiveAd on the main
 * thread); show puts up a plain placeholder until it is closed or dismissed, then
 * onCloseInterstitial, and the next ad is preloaded.
 */
package com.socdm.d.adgeneration.interstitial;

import android.app.Dialog;
import android.content.Context;

import standin.AdStandIn;

public class ADGInterstitial
{
	private final Context mContext;
	private String mLocationId;
	private ADGInterstitialListener mListener;
	private boolean mLoaded = false;
	private Dialog mShowing = null;

	public ADGInterstitial(Context context)
	{
		mContext = context;
	}

	public void setLocationId(String locationId)
	{
		mLocationId = locationId;
	}

	public void setAdListener(ADGInterstitialListener listener)
	{
		mListener = listener;
	}

	public void preload()
	{
		AdStandIn.onMainThread(new Runnable() {
			@Override
			public void run()
			{
				mLoaded = true;
				mListener.onReceiveAd();
			}
		});
	}

	public void show()
	{
		if (!mLoaded || mShowing != null) {
			return;
		}
		mLoaded = false;
		mShowing = AdStandIn.showInterstitial(mContext, "ADG " + mLocationId, new Runnable() {
			@Override
			public void run()
			{
				mShowing = null;
				mListener.onCloseInterstitial();
				preload();
			}
		});
	}

	public void dismiss()
	{
		if (mShowing != null) {
			mShowing.dismiss();
		}
	}
}
