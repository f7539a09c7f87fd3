/*
 * Stand-in for Google Play services' GoogleApiClient: connecting signs the player in at once.
 * Only the members that the project calls.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient
{
	private boolean mConnected = false;

	public void connect()
	{
		mConnected = true;
	}

	public void disconnect()
	{
		mConnected = false;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public static final class Builder
	{
		public Builder(Context context)
		{
		}

		public Builder addApi(Api api)
		{
			return this;
		}

		public Builder addScope(Scope scope)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient();
		}
	}
}
