/*
 * Stand-in for Google Play services' Leaderboards: the player's best score per board, kept in
 * memory for the player on this device (the application the client was built in), whichever
 * client sent it. The only player ranks 1 on a board they scored on; elsewhere there is no
 * score. Calls need a connected client, as the real service does.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Leaderboards
{
	public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";

	private final Map<Context, Map<String, Long>> mBestScores = new WeakHashMap<Context, Map<String, Long>>();

	public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score)
	{
		Map<String, Long> scores = scores(client);
		Long best = scores.get(leaderboardId);
		if (best == null || score > best) {
			scores.put(leaderboardId, score);
		}
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client)
	{
		scores(client);
		return new Intent(ACTION_SHOW_LEADERBOARDS);
	}

	public synchronized PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
			String leaderboardId, int span, int leaderboardCollection)
	{
		final LeaderboardScore score = scores(client).containsKey(leaderboardId) ? new LeaderboardScore(1) : null;
		return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
			@Override
			public Status getStatus()
			{
				return new Status(0);
			}

			@Override
			public LeaderboardScore getScore()
			{
				return score;
			}
		});
	}

	/** @return the player's best score for each board, or an error for a client not connected. */
	private synchronized Map<String, Long> scores(GoogleApiClient client)
	{
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		Map<String, Long> scores = mBestScores.get(client.getContext());
		if (scores == null) {
			scores = new HashMap<String, Long>();
			mBestScores.put(client.getContext(), scores);
		}
		return scores;
	}

	public interface LoadPlayerScoreResult extends Result
	{
		LeaderboardScore getScore();
	}
}
