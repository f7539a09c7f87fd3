/*
 * Stand-in for ADG (Ad Generation)'s banner and rectangle view: every start fills, shows a plain
 * placeholder of the frame size and tells the listener on the main thread; stop holds back a
 * pending answer.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.widget.FrameLayout;

import standin.AdStandIn;

public class ADG extends FrameLayout
{
	public enum AdFrameSize
	{
		SP(320, 50),
		RECT(300, 250);

		final int width;
		final int height;

		AdFrameSize(int width, int height)
		{
			this.width = width;
			this.height = height;
		}
	}

	private String mLocationId;
	private AdFrameSize mFrameSize = AdFrameSize.SP;
	private ADGListener mListener;
	private boolean mStarted = false;

	public ADG(Context context)
	{
		super(context);
	}

	public void setLocationId(String locationId)
	{
		mLocationId = locationId;
	}

	public void setAdFrameSize(AdFrameSize frameSize)
	{
		mFrameSize = frameSize;
	}

	public void setAdListener(ADGListener listener)
	{
		mListener = listener;
	}

	public void setReloadWithVisibilityChanged(boolean reload)
	{
	}

	public void setFillerRetry(boolean retry)
	{
	}

	public void start()
	{
		mStarted = true;
		AdStandIn.onMainThread(new Runnable() {
			@Override
			public void run()
			{
				if (!mStarted) {
					return;
				}
				removeAllViews();
				addView(AdStandIn.placeholder(getContext(), mFrameSize.width, mFrameSize.height, "ADG " + mLocationId));
				if (mListener != null) {
					mListener.onReceiveAd();
				}
			}
		});
	}

	public void stop()
	{
		mStarted = false;
	}
}
