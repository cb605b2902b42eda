/*
 * Clients share one account's best-score map; a higher score always wins, and time span,
 * collection and reload arguments are ignored, unlike the library's per-leaderboard order and
 * spans.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Games v2's leaderboards client (see LocalGames). The local player is the only
 * one on each leaderboard, so a best score always ranks 1.
 */
public final class LeaderboardsClient {
    static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    private final LocalGames games;

    LeaderboardsClient(LocalGames games) {
        this.games = games;
    }

    /**
     * Signed out, the score is dropped with no error.
     */
    public void submitScore(String leaderboardId, long score) {
        if (!games.signedIn) return;
        Long best = games.bestScores.get(leaderboardId);
        if (best == null || score > best) games.bestScores.put(leaderboardId, score);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        if (!games.signedIn) return Tasks.forException(LocalGames.signInRequired());
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra("leaderboardId", leaderboardId));
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(
            String leaderboardId, int timeSpan, int collection) {
        if (!games.signedIn) return Tasks.forException(LocalGames.signInRequired());
        return Tasks.forResult(new AnnotatedData<>(playerScore(leaderboardId)));
    }

    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(
            String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload) {
        if (!games.signedIn) return Tasks.forException(LocalGames.signInRequired());
        List<LeaderboardScore> top = new ArrayList<>();
        LeaderboardScore score = playerScore(leaderboardId);
        if (score != null && maxResults > 0) top.add(score);
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(top))));
    }

    private LeaderboardScore playerScore(String leaderboardId) {
        Long best = games.bestScores.get(leaderboardId);
        return best == null ? null : new LeaderboardScore(1, LocalGames.PLAYER_NAME, best);
    }

    public static final class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }
}
