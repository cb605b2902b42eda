/*
 * Saves and loads one Google Play Games snapshot, always the one named by CURRENT_SAVE_NAME, and
 * reports each outcome to the JavaScript layer as a window.sdkHelper call string. The four public
 * entry points all go through save or load; they differ only in the callback id and in whether the
 * legacy callback form is used. Both methods open the snapshot asynchronously and hand conflicts
 * to resolveConflictAndRetry, which resolves the conflict and reruns the same operation with
 * attempt plus one. Saves first pass through parentRevisionMatches, so an upload overwrites only
 * the remote copy it was built on, unless the content forces the overwrite.
 */
package org.cocos2dx.garvito.iCloud;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.cocos2dx.garvito.SocialNetworking.SocialNetworkingManager;
import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

public final class iCloudManager {

    private static final String TAG = "CloudSaveManager";
    private static final String CURRENT_SAVE_NAME = "snapshotDice";
    /**
     * Caps conflict retries. The public methods start attempt at 0, and resolveConflictAndRetry
     * gives up once attempt reaches 10, so attempts 0 through 9 each get one resolution and at
     * most 10 run per call.
     */
    private static final int MAX_CONFLICT_ATTEMPTS = 10;

    private iCloudManager() {
    }

    /**
     * saveName becomes only the snapshot description, not its name. Every save writes the same
     * snapshot, and the legacy path reports through onUpload with a bare boolean.
     */
    public static void executeSaving(final Activity activity, final String gsonData, final String saveName) {
        save(activity, gsonData, saveName, "", true, 0);
    }

    /**
     * slotId is only echoed back as the callback id; the data still goes to the single shared
     * snapshot.
     */
    public static void executeCloudSaving(final Activity activity, final String gsonData,
                                          final String saveName, final String slotId) {
        save(activity, gsonData, saveName, slotId, false, 0);
    }

    /**
     * The legacy load reports the raw UTF-8 text through onDownload, with no status and no
     * timestamp.
     */
    public static void loadFromSnapshot(Activity activity) {
        load(activity, "", true, 0);
    }

    /**
     * Reports through onCloudLoad with a status, the Base64 contents and the timestamp, tagged
     * with slotId.
     */
    public static void loadCloudSnapshot(Activity activity, String slotId) {
        load(activity, slotId, false, 0);
    }

    /**
     * Opens the snapshot, creating it when missing, then checks the remote revision against the
     * parent that content claims, then writes and commits. Not being signed in, a failed open,
     * null data or a failed commit each report false. A revision mismatch or unparseable JSON
     * reports a conflict and writes nothing. Success reports the commit's last-modified timestamp.
     */
    private static void save(final Activity activity, final String content, final String description,
                             final String callbackId, final boolean legacyCallback, final int attempt) {
        if (!SocialNetworkingManager.isSignedIn()) {
            notifySave(callbackId, false, 0L, legacyCallback);
            return;
        }

        final SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(activity);
        // true creates the snapshot when it does not exist yet.
        snapshotsClient.open(CURRENT_SAVE_NAME, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful() || task.getResult() == null) {
                        Log.w(TAG, "Opening snapshot for save failed", task.getException());
                        notifySave(callbackId, false, 0L, legacyCallback);
                        return;
                    }

                    final SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict = task.getResult();
                    // The retry reopens from scratch with attempt plus one; the conflict handler
                    // decides whether the limit still allows it.
                    if (dataOrConflict.isConflict()) {
                        resolveConflictAndRetry(activity, dataOrConflict,
                                () -> save(activity, content, description, callbackId, legacyCallback, attempt + 1),
                                callbackId, legacyCallback, attempt, true);
                        return;
                    }

                    final Snapshot current = dataOrConflict.getData();
                    if (current == null) {
                        notifySave(callbackId, false, 0L, legacyCallback);
                        return;
                    }

                    try {
                        // content must be JSON. parentRevisionMatches throws on anything else, and
                        // the catch below turns that into a conflict with timestamp 0.
                        if (!parentRevisionMatches(current, content)) {
                            final long remoteTimestamp = current.getMetadata().getLastModifiedTimestamp();
                            // The snapshot is discarded, not committed, so the remote data stays
                            // as it was and the caller gets the remote timestamp to decide what to
                            // do next.
                            snapshotsClient.discardAndClose(current);
                            Log.i(TAG, "Remote revision advanced; deferring choice to resume");
                            notifySaveConflict(callbackId, remoteTimestamp, legacyCallback);
                            return;
                        }
                    } catch (Exception e) {
                        snapshotsClient.discardAndClose(current);
                        Log.w(TAG, "Could not validate snapshot parent revision", e);
                        notifySaveConflict(callbackId, 0L, legacyCallback);
                        return;
                    }

                    // writeSnapshot commits and closes the snapshot, so this path needs no
                    // discard.
                    writeSnapshot(snapshotsClient, current, content, description)
                            .addOnCompleteListener(commitTask -> {
                                if (commitTask.isSuccessful() && commitTask.getResult() != null) {
                                    final long timestamp = commitTask.getResult().getLastModifiedTimestamp();
                                    notifySave(callbackId, true, timestamp, legacyCallback);
                                    return;
                                }
                                Log.w(TAG, "Committing snapshot failed", commitTask.getException());
                                notifySave(callbackId, false, 0L, legacyCallback);
                            });
                });
    }

    /**
     * Works like save but without the revision check. Not being signed in reports auth, failures
     * report error, and a missing snapshot or zero-length contents report empty. Any other
     * contents report ok together with the last-modified timestamp.
     */
    private static void load(final Activity activity, final String callbackId,
                             final boolean legacyCallback, final int attempt) {
        if (!SocialNetworkingManager.isSignedIn()) {
            notifyLoad(callbackId, "auth", null, 0L, legacyCallback);
            return;
        }

        final SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(activity);
        snapshotsClient.open(CURRENT_SAVE_NAME, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .addOnCompleteListener(activity, task -> {
                    if (!task.isSuccessful() || task.getResult() == null) {
                        Log.w(TAG, "Opening snapshot for load failed", task.getException());
                        notifyLoad(callbackId, "error", null, 0L, legacyCallback);
                        return;
                    }

                    final SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict = task.getResult();
                    if (dataOrConflict.isConflict()) {
                        resolveConflictAndRetry(activity, dataOrConflict,
                                () -> load(activity, callbackId, legacyCallback, attempt + 1),
                                callbackId, legacyCallback, attempt, false);
                        return;
                    }

                    final Snapshot snapshot = dataOrConflict.getData();
                    if (snapshot == null) {
                        notifyLoad(callbackId, "empty", null, 0L, legacyCallback);
                        return;
                    }

                    final long timestamp = snapshot.getMetadata().getLastModifiedTimestamp();
                    try {
                        final byte[] contents = snapshot.getSnapshotContents().readFully();
                        final String status = contents.length == 0 ? "empty" : "ok";
                        notifyLoad(callbackId, status, contents, timestamp, legacyCallback);
                    } catch (IOException e) {
                        Log.e(TAG, "Reading snapshot failed", e);
                        notifyLoad(callbackId, "error", null, 0L, legacyCallback);
                    } finally {
                        // The finally block closes the snapshot whether the read succeeded or
                        // threw, because a load never commits.
                        snapshotsClient.discardAndClose(snapshot);
                    }
                });
    }

    /**
     * Replaces the snapshot contents with the UTF-8 bytes of content and changes only the
     * description in the metadata. commitAndClose both uploads and closes, so the snapshot must
     * not be touched after this returns.
     */
    private static Task<SnapshotMetadata> writeSnapshot(SnapshotsClient snapshotsClient, Snapshot snapshot,
                                                        String content, String description) {
        snapshot.getSnapshotContents().writeBytes(content.getBytes(StandardCharsets.UTF_8));
        final SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription(description)
                .build();
        return snapshotsClient.commitAndClose(snapshot, metadataChange);
    }

    /**
     * Decides whether a save may overwrite the remote copy. A true forcePaidOverwrite skips every
     * check. Otherwise the content's parentRevisionId must equal the remote JSON's revisionId, and
     * an empty remote, or one without a revision, matches only when the content has no parent
     * either. Example: with remote r5, a parent of r5 gives true and a parent of r4 gives false.
     * With an empty remote, a parent of r4 gives false and no parent gives true. It throws when
     * content or the remote bytes are not JSON.
     */
    private static boolean parentRevisionMatches(final Snapshot snapshot, final String content) throws Exception {
        final JSONObject encoded = new JSONObject(content);
        if (encoded.optBoolean("forcePaidOverwrite", false)) {
            return true;
        }
        final String expectedRevision = encoded.optString("parentRevisionId", "");

        // Reading the contents here does not stop writeSnapshot from replacing them afterwards.
        final byte[] contents = snapshot.getSnapshotContents().readFully();
        if (contents == null || contents.length == 0) {
            return expectedRevision.length() == 0;
        }

        final JSONObject remote = new JSONObject(new String(contents, StandardCharsets.UTF_8));
        final String remoteRevision = remote.optString("revisionId", "");
        if (remoteRevision.length() == 0) {
            return expectedRevision.length() == 0;
        }
        return remoteRevision.equals(expectedRevision);
    }

    /**
     * Resolves the conflict with the newer of the two snapshots, then runs retry, which reopens
     * the snapshot with attempt plus one. The save flag picks whether failures go to notifySave or
     * notifyLoad. Failure is reported when the limit is reached, when no conflict or snapshot
     * exists, or when the resolution fails.
     */
    private static void resolveConflictAndRetry(final Activity activity,
                                                final SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict,
                                                final Runnable retry, final String callbackId,
                                                final boolean legacyCallback, final int attempt, final boolean save) {
        if (attempt >= MAX_CONFLICT_ATTEMPTS || dataOrConflict.getConflict() == null) {
            Log.e(TAG, "Snapshot conflict retry limit reached");
            if (save) {
                notifySave(callbackId, false, 0L, legacyCallback);
            } else {
                notifyLoad(callbackId, "error", null, 0L, legacyCallback);
            }
            return;
        }

        final SnapshotsClient.SnapshotConflict conflict = dataOrConflict.getConflict();
        Snapshot resolved = conflict.getSnapshot();
        final Snapshot conflicting = conflict.getConflictingSnapshot();
        // Ties keep the snapshot the service returned, because the comparison is strict. Example:
        // if the snapshot has timestamp 1000 and the conflicting one has 2000, the conflicting one
        // wins; if both have 1000, the first one is kept.
        if (conflicting != null && (resolved == null
                || conflicting.getMetadata().getLastModifiedTimestamp()
                > resolved.getMetadata().getLastModifiedTimestamp())) {
            resolved = conflicting;
        }

        if (resolved == null) {
            if (save) {
                notifySave(callbackId, false, 0L, legacyCallback);
            } else {
                notifyLoad(callbackId, "error", null, 0L, legacyCallback);
            }
            return;
        }

        final SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(activity);
        if (save) {
            snapshotsClient.resolveConflict(conflict.getConflictId(), resolved)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // The resolution hands the snapshot back opened. It is closed before
                            // the retry opens it again.
                            if (task.getResult() != null && !task.getResult().isConflict()) {
                                snapshotsClient.discardAndClose(task.getResult().getData());
                            }
                            // If the resolution returned yet another conflict, nothing is closed
                            // here, and retry still runs with the next attempt number.
                            retry.run();
                        } else {
                            notifySave(callbackId, false, 0L, legacyCallback);
                        }
                    });
        } else {
            // This branch differs from the save branch only in tying the listener to the activity
            // and in reporting errors through notifyLoad.
            snapshotsClient.resolveConflict(conflict.getConflictId(), resolved)
                    .addOnCompleteListener(activity, task -> {
                        if (task.isSuccessful()) {
                            // The resolution hands the snapshot back opened. It is closed before
                            // the retry opens it again.
                            if (task.getResult() != null && !task.getResult().isConflict()) {
                                snapshotsClient.discardAndClose(task.getResult().getData());
                            }
                            retry.run();
                        } else {
                            notifyLoad(callbackId, "error", null, 0L, legacyCallback);
                        }
                    });
        }
    }

    /**
     * The legacy form passes only the boolean. The newer form passes the callback id, the boolean
     * and the timestamp, for example onCloudUpload("slot1",true,123);. JSONObject.quote escapes
     * the id so it fits inside the script as a string literal.
     */
    private static void notifySave(final String callbackId, final boolean success, final long timestamp,
                                   final boolean legacyCallback) {
        if (legacyCallback) {
            AppActivity.Android_Cocos2dxCallback("window.sdkHelper.onUpload(" + success + ");");
            return;
        }
        AppActivity.Android_Cocos2dxCallback("window.sdkHelper.onCloudUpload("
                + JSONObject.quote(callbackId) + "," + success + "," + timestamp + ");");
    }

    /**
     * Legacy callers have no conflict callback, so a conflict reaches them as a failed upload, and
     * the legacy notifySave form drops the remote timestamp.
     */
    private static void notifySaveConflict(final String callbackId, final long remoteTimestamp,
                                           final boolean legacyCallback) {
        if (legacyCallback) {
            notifySave(callbackId, false, remoteTimestamp, true);
            return;
        }
        AppActivity.Android_Cocos2dxCallback("window.sdkHelper.onCloudUploadConflict("
                + JSONObject.quote(callbackId) + "," + remoteTimestamp + ");");
    }

    /**
     * The legacy form sends the contents as decoded UTF-8 text, or an empty string when there are
     * none. The newer form sends Base64 with NO_WRAP, so any bytes pass through without line
     * breaks, along with the status and the timestamp.
     */
    private static void notifyLoad(final String callbackId, final String status, final byte[] contents,
                                   final long timestamp, final boolean legacyCallback) {
        if (legacyCallback) {
            final String value = contents != null ? new String(contents, StandardCharsets.UTF_8) : "";
            AppActivity.Android_Cocos2dxCallback("window.sdkHelper.onDownload("
                    + JSONObject.quote(value) + ");");
            return;
        }
        final String encoded = contents != null ? Base64.encodeToString(contents, Base64.NO_WRAP) : "";
        AppActivity.Android_Cocos2dxCallback("window.sdkHelper.onCloudLoad("
                + JSONObject.quote(callbackId) + ","
                + JSONObject.quote(status) + ","
                + JSONObject.quote(encoded) + ","
                + timestamp + ");");
    }

    /**
     * Does nothing; calling it has no effect.
     */
    public static void onCreate(Activity activity) {

    }
}
