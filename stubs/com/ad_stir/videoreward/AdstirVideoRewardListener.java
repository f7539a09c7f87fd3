/*
 * Stand-in for AdStir's reward video listener; each callback gets the spot number.
 */
package com.ad_stir.videoreward;

public interface AdstirVideoRewardListener
{
	void onLoad(int spot);

	void onFailed(int spot);

	void onStart(int spot);

	void onStartFailed(int spot);

	void onFinished(int spot);

	void onReward(int spot);

	void onRewardCanceled(int spot);

	void onClose(int spot);
}
