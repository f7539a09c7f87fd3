/*
 * Stand-in for GoodAd's callback run when its interstitial closes.
 */
package com.revolabinc.goodad;

import android.app.Activity;

public interface SimpleCallBack
{
	void execute(Activity activity);
}
