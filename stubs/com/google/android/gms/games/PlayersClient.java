/*
 * Gives a fixed player id once signed in.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games v2's players client (see LocalGames).
 */
public final class PlayersClient {
    private final LocalGames games;

    PlayersClient(LocalGames games) {
        this.games = games;
    }

    public Task<Player> getCurrentPlayer() {
        if (!games.signedIn) return Tasks.forException(LocalGames.signInRequired());
        return Tasks.forResult(new Player(LocalGames.PLAYER_ID));
    }
}
