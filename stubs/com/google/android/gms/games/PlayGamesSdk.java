package com.google.android.gms.games;

import android.content.Context;

/**
 * Stand-in for Play Games v2's set-up (see LocalGames): the local account needs none.
 */
public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
    }
}
