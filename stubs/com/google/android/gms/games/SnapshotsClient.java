/*
 * Opens return a copy of the shared map's snapshot, creating an empty one if asked; commits
 * replace it with a copy timestamped now.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games v2's saved-games client (see LocalGames). An opened snapshot is a copy:
 * only a commit changes what is saved. One device writes here, so no open meets a conflict.
 */
public final class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    private final LocalGames games;

    SnapshotsClient(LocalGames games) {
        this.games = games;
    }

    /**
     * conflictPolicy is ignored.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        if (!games.signedIn) return Tasks.forException(LocalGames.signInRequired());
        Snapshot saved = games.snapshots.get(name);
        if (saved == null) {
            if (!createIfNotFound) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "No snapshot " + name)));
            }
            saved = new Snapshot(name, new byte[0], new SnapshotMetadata(System.currentTimeMillis()));
            games.snapshots.put(name, saved);
        }
        return Tasks.forResult(new DataOrConflict<>(saved.copy(saved.getMetadata())));
    }

    /**
     * The metadata change is ignored; only the modification time is set.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        if (!games.signedIn) return Tasks.forException(LocalGames.signInRequired());
        SnapshotMetadata metadata = new SnapshotMetadata(System.currentTimeMillis());
        games.snapshots.put(snapshot.getName(), snapshot.copy(metadata));
        return Tasks.forResult(metadata);
    }

    /**
     * Does nothing, even when signed out.
     */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    /**
     * Saves the chosen snapshot as it is and hands it back opened.
     */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        if (!games.signedIn) return Tasks.forException(LocalGames.signInRequired());
        games.snapshots.put(snapshot.getName(), snapshot.copy(snapshot.getMetadata()));
        return Tasks.forResult(new DataOrConflict<>(snapshot.copy(snapshot.getMetadata())));
    }

    public static final class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public boolean isConflict() {
            return false;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return null;
        }
    }

    public interface SnapshotConflict {
        String getConflictId();

        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();
    }
}
