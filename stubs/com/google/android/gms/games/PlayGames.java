package com.google.android.gms.games;

import android.app.Activity;

/**
 * Stand-in for Play Games v2's entry point (see LocalGames): each client works on the local
 * player's account of the activity's application.
 */
public final class PlayGames {
    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(LocalGames.of(activity));
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(LocalGames.of(activity));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient(LocalGames.of(activity));
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient(LocalGames.of(activity));
    }
}
