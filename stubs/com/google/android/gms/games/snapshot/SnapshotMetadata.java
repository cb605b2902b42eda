package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games v2's metadata of a saved game (see
 * com.google.android.gms.games.LocalGames).
 */
public final class SnapshotMetadata {
    private final long lastModifiedTimestamp;

    public SnapshotMetadata(long lastModifiedTimestamp) {
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }
}
