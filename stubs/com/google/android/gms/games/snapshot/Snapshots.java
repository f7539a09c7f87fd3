/*
 * Stand-in for Google Play services' Snapshots (saved games): bytes per name, kept in memory for
 * the player on this device (the application the client was built in), whichever client wrote
 * them, so a later launch finds them. Opening an unknown name without create fails with
 * SNAPSHOT_NOT_FOUND; calls need a connected client, as the real service does.
 */
package com.google.android.gms.games.snapshot;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Snapshots
{
	private static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;

	private final Map<Context, Map<String, byte[]>> mSaved = new WeakHashMap<Context, Map<String, byte[]>>();

	public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound)
	{
		byte[] data = saved(client).get(fileName);
		if (data == null && createIfNotFound) {
			data = new byte[0];
		}
		final Snapshot snapshot = (data == null) ? null : new Snapshot(fileName, data);
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult() {
			@Override
			public Status getStatus()
			{
				return new Status(snapshot == null ? STATUS_SNAPSHOT_NOT_FOUND : 0);
			}

			@Override
			public Snapshot getSnapshot()
			{
				return snapshot;
			}
		});
	}

	public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
			SnapshotMetadataChange metadataChange)
	{
		saved(client).put(snapshot.getName(), snapshot.getSnapshotContents().getBytes());
		return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult() {
			@Override
			public Status getStatus()
			{
				return new Status(0);
			}
		});
	}

	private Map<String, byte[]> saved(GoogleApiClient client)
	{
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		Map<String, byte[]> saved = mSaved.get(client.getContext());
		if (saved == null) {
			saved = new HashMap<String, byte[]>();
			mSaved.put(client.getContext(), saved);
		}
		return saved;
	}

	public interface OpenSnapshotResult extends Result
	{
		Snapshot getSnapshot();
	}

	public interface CommitSnapshotResult extends Result
	{
	}
}
