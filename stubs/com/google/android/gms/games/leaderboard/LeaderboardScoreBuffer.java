package com.google.android.gms.games.leaderboard;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Play Games v2's buffer of leaderboard entries (see
 * com.google.android.gms.games.LocalGames). Released, it holds no entries.
 */
public final class LeaderboardScoreBuffer implements Iterable<LeaderboardScore> {
    private final List<LeaderboardScore> scores;

    public LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
        this.scores = scores;
    }

    @Override
    public Iterator<LeaderboardScore> iterator() {
        return scores.iterator();
    }

    public void release() {
        scores.clear();
    }
}
