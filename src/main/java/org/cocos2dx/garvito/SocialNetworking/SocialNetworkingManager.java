/*
 * Static bridge between the game's script layer and Play Games Services v2, plus the Play in-app
 * review. Sign-in calls start an authentication task, onConnected fetches the player ID, and
 * outcomes go back to script through AppActivity.Android_Cocos2dxCallback as onAuthSuccess or
 * onAuthFail. The shared static fields track sign-in state and a generation number that lets a
 * newer call or signOut cancel the effect of an older callback. Ranking runs in order: showRanking
 * loads the daily top 25 into rankingStr, then getMyRank appends the player's rank and sends the
 * combined string to onCenterRank. onCreate initializes the SDK and must run before any other
 * call.
 */
package org.cocos2dx.garvito.SocialNetworking;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Iterator;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

public final class SocialNetworkingManager {
    private static final String TAG = "Social Networking Manager";
    private static final String LEADERBOARD_ID = "YOUR_LEADERBOARD_ID";

    /**
     * Set in onConnected and cleared by every failure path and signOut; gates score upload,
     * leaderboard and ranking calls.
     */
    private static boolean signedIn;
    /**
     * Blocks overlapping silent sign-ins; stays true through the player lookup in onConnected.
     */
    private static boolean authenticationInFlight;
    /**
     * Each sign-in start and signOut increments it; callbacks capture their value and return when
     * it has moved on. For example, a silent sign-in takes 1, signOut makes it 2, and the late
     * callback sees 1 != 2 and leaves the signed-out state alone.
     */
    private static int authenticationGeneration;
    /**
     * Holds "names@values" from showRanking until getMyRank or onRankingUnavailable sends and
     * empties it; no "@" means no pending list.
     */
    private static String rankingStr = "";

    private SocialNetworkingManager() {
    }

    public static void onCreate(@NonNull Activity activity) {
        PlayGamesSdk.initialize(activity);
    }

    public static void signInSilently(@NonNull Activity activity) {
        // A second call while one is pending sends no onAuth event of its own.
        if (authenticationInFlight)
            return;

        authenticationInFlight = true;
        int generation = ++authenticationGeneration;
        PlayGames.getGamesSignInClient(activity)
                .isAuthenticated()
                .addOnCompleteListener(activity, task -> {
                    if (generation != authenticationGeneration)
                        return;

                    // A successful task can still report not authenticated when no account is
                    // signed in; both cases go to onAuthFail.
                    if (task.isSuccessful()
                            && task.getResult().isAuthenticated()) {
                        onConnected(activity, generation);
                    } else {
                        authenticationInFlight = false;
                        signedIn = false;
                        Log.w(TAG, "PGS automatic authentication unavailable", task.getException());
                        onUnconnected();
                    }
                });
    }

    /**
     * Shows the sign-in UI. It ignores authenticationInFlight, and its new generation makes any
     * pending silent attempt's callback return without effect.
     */
    public static void startSignInIntent(@NonNull Activity activity) {
        authenticationInFlight = true;
        int generation = ++authenticationGeneration;
        PlayGames.getGamesSignInClient(activity)
                .signIn()
                .addOnCompleteListener(activity, task -> {
                    if (generation != authenticationGeneration)
                        return;

                    if (task.isSuccessful()
                            && task.getResult().isAuthenticated()) {
                        onConnected(activity, generation);
                    } else {
                        authenticationInFlight = false;
                        signedIn = false;
                        Log.w(TAG, "PGS explicit authentication failed", task.getException());
                        onUnconnected();
                    }
                });
    }

    /**
     * Changes local state only; no Play Games call is made, and pending authentication results are
     * discarded by the generation bump.
     */
    public static void signOut(@NonNull Activity activity) {
        authenticationGeneration++;
        authenticationInFlight = false;
        signedIn = false;

        // The account is changed through the Play Games profile UI.
        Log.d(TAG, "PGS v2 sign-out is managed by the Play Games profile UI");
    }

    /**
     * When not signed in, the score is dropped and only a silent sign-in starts, so the caller has
     * to submit again later. A non-integer string such as "12.5" fails parsing and is logged, not
     * submitted.
     */
    public static void uploadScore(@NonNull Activity activity, @NonNull String score) {
        if (!signedIn) {
            signInSilently(activity);
            return;
        }

        try {
            PlayGames.getLeaderboardsClient(activity)
                    .submitScore(LEADERBOARD_ID, Long.parseLong(score));
        } catch (NumberFormatException exception) {
            Log.e(TAG, "Invalid leaderboard score: " + score, exception);
        }
    }

    public static void showLeaderboard(@NonNull Activity activity) {
        if (!signedIn) {
            startSignInIntent(activity);
            return;
        }

        // The UI is started with request code 9004; onActivityResult does nothing with its result.
        PlayGames.getLeaderboardsClient(activity)
                .getLeaderboardIntent(LEADERBOARD_ID)
                .addOnSuccessListener(activity, intent ->
                        activity.startActivityForResult(intent, 9004));
    }

    public static void getMyRank(@NonNull Activity activity) {
        // The list that showRanking has just loaded; a call on its own has both lists empty.
        String list = rankingStr.contains("@") ? rankingStr : "@";
        // Reports through onRankingUnavailable, which still sends any pending list with rank 0.
        if (!signedIn) {
            onRankingUnavailable();
            return;
        }

        PlayGames.getLeaderboardsClient(activity)
                .loadCurrentPlayerLeaderboardScore(
                        LEADERBOARD_ID,
                        LeaderboardVariant.TIME_SPAN_DAILY,
                        LeaderboardVariant.COLLECTION_PUBLIC)
                .addOnSuccessListener(activity, new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LeaderboardScore> annotatedData) {
                    LeaderboardScore score = annotatedData.get();
                    // A player with no daily score yields rank 0; with no pending list the string
                    // sent is "@@0".
                    long rank = score == null ? 0 : score.getRank();
                    // For example, "A,B,@100,50," becomes "A,B,@100,50,@3" for rank 3. The list
                    // is used once, so a later call does not repeat it.
                    rankingStr = "";
                    AppActivity.Android_Cocos2dxCallback(
                            "window.sdkHelper.onCenterRank(" + JSONObject.quote(list + "@" + rank) + ");");
                    }
                })
                .addOnFailureListener(exception -> {
                    Log.w(TAG, "Could not load current leaderboard rank", exception);
                    onRankingUnavailable();
                });
    }

    public static void showRanking(@NonNull Activity activity) {
        // Clears any unsent list so an old result is never combined with a new rank.
        rankingStr = "";
        if (!signedIn) {
            // The "@@0" result is sent at once, before the silent sign-in completes.
            signInSilently(activity);
            onRankingUnavailable();
            return;
        }

        PlayGames.getLeaderboardsClient(activity)
                .loadTopScores(
                        LEADERBOARD_ID,
                        LeaderboardVariant.TIME_SPAN_DAILY,
                        LeaderboardVariant.COLLECTION_PUBLIC,
                        25,
                        true)
                .addOnSuccessListener(activity, new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> annotatedData) {
                        LeaderboardsClient.LeaderboardScores scores = annotatedData.get();
                        if (scores == null) {
                            // Sends "@@0", since rankingStr was emptied above.
                            onRankingUnavailable();
                            return;
                        }

                        LeaderboardScoreBuffer buffer = scores.getScores();
                        Iterator<LeaderboardScore> iterator = buffer.iterator();
                        StringBuilder names = new StringBuilder();
                        StringBuilder values = new StringBuilder();
                        // Every entry appends one name and one score with a trailing comma, so
                        // both halves have the same count; for Ann 100 and Bo 50 the result is
                        // "Ann,Bo,@100,50,".
                        while (iterator.hasNext()) {
                            LeaderboardScore score = iterator.next();
                            names.append(score.getScoreHolderDisplayName()).append(',');
                            values.append(score.getRawScore()).append(',');
                        }

                        rankingStr = names + "@" + values;
                        // The buffer is released only after every entry has been read, because the
                        // entries draw their data from it.
                        buffer.release();
                        // Chains the rank lookup so the script gets one string with both the list
                        // and the rank.
                        getMyRank(activity);
                    }
                })
                .addOnFailureListener(exception -> {
                    Log.w(TAG, "Could not load leaderboard", exception);
                    onRankingUnavailable();
                });
    }

    public static boolean isSignedIn() {
        return signedIn;
    }

    private static void onConnected(@NonNull Activity activity, int generation) {
        // Marked signed in before the player lookup and reset below if that lookup fails.
        signedIn = true;
        PlayGames.getPlayersClient(activity)
                .getCurrentPlayer()
                .addOnCompleteListener(activity, task -> {
                    if (generation != authenticationGeneration)
                        return;

                    authenticationInFlight = false;
                    // A failed task, a null player or a null player ID counts as a failed sign-in.
                    if (!task.isSuccessful()
                            || task.getResult() == null
                            || task.getResult().getPlayerId() == null) {
                        signedIn = false;
                        Log.w(TAG, "Authenticated but player ID is unavailable",
                                task.getException());
                        onUnconnected();
                        return;
                    }

                    String playerId = task.getResult().getPlayerId();
                    Log.d(TAG, "Connected to PGS v2 player " + playerId);
                    // The script guard skips the call when sdkHelper or its handler is missing;
                    // JSONObject.quote turns the ID into a quoted, escaped string literal.
                    AppActivity.Android_Cocos2dxCallback(
                            "if(window.sdkHelper&&window.sdkHelper.onAuthSuccess)"
                            + "window.sdkHelper.onAuthSuccess("
                            + JSONObject.quote(playerId)
                            + ");");
                });
    }

    private static void onUnconnected() {
        AppActivity.Android_Cocos2dxCallback(
                "if(window.sdkHelper&&window.sdkHelper.onAuthFail)"
                + "window.sdkHelper.onAuthFail();");
    }

    private static void onRankingUnavailable() {
        // A pending list "A,@10," becomes "A,@10,@0"; with none the result is "@@0". This call has
        // no guard for a missing sdkHelper.
        String playerRank = rankingStr.contains("@") ? rankingStr + "@0" : "@@0";
        rankingStr = "";
        AppActivity.Android_Cocos2dxCallback(
                "window.sdkHelper.onCenterRank(" + JSONObject.quote(playerRank) + ");");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void rateUs(@NonNull Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        // If the review flow cannot be requested, the Play Store app page is opened instead; when
        // that fails too, for example with no store app to handle the link, the error is only
        // logged.
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                manager.launchReviewFlow(activity, task.getResult());
                return;
            }

            try {
                activity.startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (Exception exception) {
                Log.w(TAG, "Could not open Play Store rating page", exception);
            }
        });
    }
}
