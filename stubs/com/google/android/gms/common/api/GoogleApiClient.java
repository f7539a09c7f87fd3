/*
 * Stand-in for Google Play services' GoogleApiClient: connecting signs the player in at once.
 * It knows the application it was built in, where the games stand-ins keep the player's data.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient
{
	private final Context mContext;
	private boolean mConnected = false;

	private GoogleApiClient(Context context)
	{
		mContext = context;
	}

	public Context getContext()
	{
		return mContext;
	}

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
		private final Context mContext;

		public Builder(Context context)
		{
			mContext = context.getApplicationContext();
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
			return new GoogleApiClient(mContext);
		}
	}
}
