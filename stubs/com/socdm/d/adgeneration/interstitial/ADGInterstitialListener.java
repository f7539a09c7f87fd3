/*
 * Stand-in for ADG (Ad Generation)'s interstitial listener.
 */
package com.socdm.d.adgeneration.interstitial;

import com.socdm.d.adgeneration.ADGConsts;

public abstract class ADGInterstitialListener
{
	public abstract void onReceiveAd();

	public abstract void onFailedToReceiveAd(ADGConsts.ADGErrorCode code);

	public abstract void onCloseInterstitial();
}
