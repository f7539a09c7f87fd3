/*
 * Stand-in for GoodAd's event notifier that carries the movie listener.
 */
package com.revolabinc.goodad;

public class GoodAdEventNotify
{
	GoodAdListener listener = null;

	public void setListener(GoodAdListener listener)
	{
		this.listener = listener;
	}
}
