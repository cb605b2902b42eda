package com.google.android.gms.games;

/**
 * Stand-in for Play Games v2's sign-in answer (see LocalGames).
 */
public final class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
