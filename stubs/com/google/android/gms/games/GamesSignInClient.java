/*
 * Sign-in just sets the shared flag: no prompt, never fails.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games v2's sign-in client (see LocalGames).
 */
public final class GamesSignInClient {
    private final LocalGames games;

    GamesSignInClient(LocalGames games) {
        this.games = games;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(games.signedIn));
    }

    public Task<AuthenticationResult> signIn() {
        games.signedIn = true;
        return Tasks.forResult(new AuthenticationResult(true));
    }
}
