/*
 * Stand-in for Google Play services' SnapshotMetadataChange; the stand-in keeps no metadata.
 */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange
{
	public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();
}
