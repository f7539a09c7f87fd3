/*
 * Stand-in for ADG (Ad Generation)'s ad view listener.
 */
package com.socdm.d.adgeneration;

public abstract class ADGListener
{
	public abstract void onReceiveAd();

	public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code)
	{
	}

	public void onOpenUrl()
	{
	}
}
