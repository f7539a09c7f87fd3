/*
 * Stand-in for Google Play services' LeaderboardScore: the player's entry on one board.
 */
package com.google.android.gms.games.leaderboard;

public final class LeaderboardScore
{
	private final long mRank;

	LeaderboardScore(long rank)
	{
		mRank = rank;
	}

	public long getRank()
	{
		return mRank;
	}
}
