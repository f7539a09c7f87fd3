/*
 * Stand-in for AdMob's AdRequest; the stand-in needs no options.
 */
package com.google.android.gms.ads;

public final class AdRequest
{
	public static final class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
