package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games v2's change to a saved game's metadata (see
 * com.google.android.gms.games.LocalGames). The description shows only in Play Games' own
 * screens, which are not here, so it is not kept.
 */
public final class SnapshotMetadataChange {
    private SnapshotMetadataChange() {
    }

    public static final class Builder {
        public Builder setDescription(String description) {
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
