/*
 * Stand-in for the GoodAd SDK: every interstitial fills and its movie plays in a plain
 * placeholder (the notifier hears it start) until it is closed; then the movie has ended and the
 * callback runs.
 */
package com.revolabinc.goodad;

import android.app.Activity;
import android.app.Dialog;

import standin.AdStandIn;

public class goodADSDK
{
	private static GoodAdEventNotify sNotify = new GoodAdEventNotify();
	private static Dialog sShowing = null;

	public static void setNotify(GoodAdEventNotify notify)
	{
		sNotify = notify;
	}

	public static boolean isShowing(Activity activity)
	{
		return sShowing != null;
	}

	public static void closeInterstitial(Activity activity)
	{
		if (sShowing != null) {
			sShowing.dismiss();
		}
	}

	public static void showInterstitialWithSimpleCallBackV2(final Activity activity, final SimpleCallBack callBack,
			boolean arg1, boolean arg2)
	{
		sShowing = AdStandIn.showInterstitial(activity, "GoodAd", new Runnable() {
			@Override
			public void run()
			{
				sShowing = null;
				if (sNotify.listener != null) {
					sNotify.listener.onEndedGoodAdMovie();
				}
				callBack.execute(activity);
			}
		});
		if (sNotify.listener != null) {
			sNotify.listener.onPlayGoodAdMovie();
		}
	}
}
