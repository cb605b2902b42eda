/*
 * Holds only rank, holder's name and raw score, fixed at construction.
 */
package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Play Games v2's leaderboard entry (see com.google.android.gms.games.LocalGames).
 */
public final class LeaderboardScore {
    private final long rank;
    private final String scoreHolderDisplayName;
    private final long rawScore;

    public LeaderboardScore(long rank, String scoreHolderDisplayName, long rawScore) {
        this.rank = rank;
        this.scoreHolderDisplayName = scoreHolderDisplayName;
        this.rawScore = rawScore;
    }

    public long getRank() {
        return rank;
    }

    public String getScoreHolderDisplayName() {
        return scoreHolderDisplayName;
    }

    public long getRawScore() {
        return rawScore;
    }
}
