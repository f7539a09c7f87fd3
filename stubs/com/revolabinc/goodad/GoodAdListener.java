/*
 * Stand-in for GoodAd's movie event listener.
 */
package com.revolabinc.goodad;

public interface GoodAdListener
{
	void onPlayGoodAdMovie();

	void onEndedGoodAdMovie();

	void onReturnNoAd();
}
