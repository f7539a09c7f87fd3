/*
 * Stand-in for Google Play services' Snapshots (saved games): bytes per name, kept in memory for
 * the player on this device (the application the client was built in), whichever client wrote
 * them, so a later launch finds them. Opening an unknown name without create fails with
 * SNAPSHOT_NOT_FOUND, and opening a name the client still holds open (neither committed nor
 * discarded) fails with SNAPSHOT_CONTENTS_UNAVAILABLE; calls need a connected client, as the
 * real service does.
 */
package com.google.android.gms.games.snapshot;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class Snapshots
{
	private static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
	private static final int STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE = 4002;

	private final Map<Context, Map<String, byte[]>> mSaved = new WeakHashMap<Context, Map<String, byte[]>>();
	private final Map<GoogleApiClient, Set<String>> mOpen = new WeakHashMap<GoogleApiClient, Set<String>>();

	public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound)
	{
		byte[] data = saved(client).get(fileName);
		if (data == null && createIfNotFound) {
			data = new byte[0];
		}
		final boolean held = openNames(client).contains(fileName);
		final Snapshot snapshot = (data == null || held) ? null : new Snapshot(fileName, data);
		if (snapshot != null) {
			openNames(client).add(fileName);
		}
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult() {
			@Override
			public Status getStatus()
			{
				return new Status(held ? STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE : snapshot == null ? STATUS_SNAPSHOT_NOT_FOUND : 0);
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
		openNames(client).remove(snapshot.getName());
		return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult() {
			@Override
			public Status getStatus()
			{
				return new Status(0);
			}
		});
	}

	public synchronized void discardAndClose(GoogleApiClient client, Snapshot snapshot)
	{
		openNames(client).remove(snapshot.getName());
	}

	private Set<String> openNames(GoogleApiClient client)
	{
		Set<String> open = mOpen.get(client);
		if (open == null) {
			open = new HashSet<String>();
			mOpen.put(client, open);
		}
		return open;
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
