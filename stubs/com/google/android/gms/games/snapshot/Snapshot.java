/*
 * Stand-in for Google Play services' Snapshot: one opened saved game.
 */
package com.google.android.gms.games.snapshot;

public final class Snapshot
{
	private final String mName;
	private final SnapshotContents mContents;

	Snapshot(String name, byte[] data)
	{
		mName = name;
		mContents = new SnapshotContents(data);
	}

	String getName()
	{
		return mName;
	}

	public SnapshotContents getSnapshotContents()
	{
		return mContents;
	}
}
