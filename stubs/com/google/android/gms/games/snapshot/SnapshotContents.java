package com.google.android.gms.games.snapshot;

import java.io.IOException;

/**
 * Stand-in for Play Games v2's contents of a saved game (see
 * com.google.android.gms.games.LocalGames), held in memory.
 */
public final class SnapshotContents {
    byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] readFully() throws IOException {
        return bytes.clone();
    }

    public boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }
}
