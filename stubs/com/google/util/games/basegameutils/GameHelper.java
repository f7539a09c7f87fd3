/*
 * Stand-in for the Play Games sample's GameHelper (BaseGameUtils): it builds the client, and
 * connecting signs the player in at once and tells the listener. Only the members that the
 * project calls.
 */
package com.google.util.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper
{
	public static final int CLIENT_GAMES = 0x01;

	private Activity mActivity;
	private GoogleApiClient.Builder mBuilder = null;
	private GoogleApiClient mClient = null;
	private GameHelperListener mListener = null;

	public GameHelper(Activity activity, int clientsToUse)
	{
		mActivity = activity;
	}

	public GoogleApiClient.Builder createApiClientBuilder()
	{
		mBuilder = new GoogleApiClient.Builder(mActivity);
		return mBuilder;
	}

	public void enableDebugLog(boolean enabled)
	{
	}

	public void setup(GameHelperListener listener)
	{
		mListener = listener;
		if (mBuilder == null) {
			createApiClientBuilder();
		}
		mClient = mBuilder.build();
	}

	public GoogleApiClient getApiClient()
	{
		return mClient;
	}

	public boolean isSignedIn()
	{
		return mClient != null && mClient.isConnected();
	}

	public void onStart(Activity act)
	{
		mActivity = act;
		signIn();
	}

	public void onStop()
	{
		disconnect();
	}

	public void disconnect()
	{
		mClient.disconnect();
	}

	public void beginUserInitiatedSignIn()
	{
		signIn();
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
	}

	private void signIn()
	{
		mClient.connect();
		mListener.onSignInSucceeded();
	}

	public interface GameHelperListener
	{
		void onSignInFailed();

		void onSignInSucceeded();
	}
}
