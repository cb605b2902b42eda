package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games v2's saved game (see com.google.android.gms.games.LocalGames).
 */
public final class Snapshot {
    private final String name;
    private final SnapshotContents contents;
    private final SnapshotMetadata metadata;

    public Snapshot(String name, byte[] contents, SnapshotMetadata metadata) {
        this.name = name;
        this.contents = new SnapshotContents(contents);
        this.metadata = metadata;
    }

    /**
     * A copy of this snapshot's contents under the given metadata.
     */
    public Snapshot copy(SnapshotMetadata newMetadata) {
        return new Snapshot(name, contents.bytes, newMetadata);
    }

    public String getName() {
        return name;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
