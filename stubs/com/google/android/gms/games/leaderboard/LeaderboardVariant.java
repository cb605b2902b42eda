package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Play Games v2's leaderboard variants (see com.google.android.gms.games.LocalGames).
 */
public interface LeaderboardVariant {
    int TIME_SPAN_DAILY = 0;
    int COLLECTION_PUBLIC = 0;
}
