package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play Games service, which is not served: one local player's account, one per
 * application, held in memory. The player is signed out until an interactive sign-in, which
 * always succeeds. Leaderboards keep the player's best score (higher is better, every time span
 * alike); snapshots keep their committed contents and metadata.
 */
final class LocalGames {
    static final String PLAYER_ID = "local-player";
    static final String PLAYER_NAME = "Local Player";
    private static Context application;
    private static LocalGames current;

    boolean signedIn;
    final Map<String, Long> bestScores = new HashMap<>();
    final Map<String, Snapshot> snapshots = new HashMap<>();

    static synchronized LocalGames of(Context context) {
        Context app = context.getApplicationContext();
        if (app != application) {
            application = app;
            current = new LocalGames();
        }
        return current;
    }

    static ApiException signInRequired() {
        return new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
    }
}
