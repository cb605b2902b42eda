/*
 * Robolectric tests for SocialNetworkingManager, with the game's auth and rank callbacks logged
 * through window.sdkHelper. Each test starts signed out. The tests cover silent and interactive
 * sign-in, a sign-in result still pending at sign-out, best-score keeping, the ranking text,
 * opening the leaderboard and the rate-us fallback. The lists from calls() are cumulative for the
 * test, so indexes count every callback since it began.
 */
package org.cocos2dx.garvito.SocialNetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SdkHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SocialNetworkingManagerTest {
    private AppActivity activity;

    @Before
    public void start() {
        SdkHelper.define("onAuthSuccess", "onAuthFail", "onCenterRank");
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Signing out here puts each test in the signed-out state, whatever an earlier test left.
        SocialNetworkingManager.signOut(activity);
        SdkHelper.calls();
    }

    /**
     * calls() idles the looper so the sign-in result has been delivered before the test goes on.
     */
    private void signIn() {
        SocialNetworkingManager.startSignInIntent(activity);
        SdkHelper.calls();
    }

    @Test
    public void signInSilentlyFailsUntilTheInteractiveSignInAndSignOutEndsIt() {
        SocialNetworkingManager.signInSilently(activity);
        // Silent sign-in fails before any interactive sign-in.
        assertEquals(Collections.singletonList("onAuthFail()"), SdkHelper.calls());
        signIn();
        // Index 0 is the silent failure, so index 1 is the interactive success.
        assertEquals("onAuthSuccess(\"local-player\")", SdkHelper.calls().get(1));
        assertTrue(SocialNetworkingManager.isSignedIn());
        SocialNetworkingManager.signOut(activity);
        assertFalse(SocialNetworkingManager.isSignedIn());
    }

    @Test
    public void signInCallbackPendingAtSignOutChangesNothing() {
        SocialNetworkingManager.startSignInIntent(activity);
        // Sign-out comes before the queued sign-in result is delivered; that result then sends no
        // callback and leaves the player signed out.
        SocialNetworkingManager.signOut(activity);
        assertTrue(SdkHelper.calls().isEmpty());
        assertFalse(SocialNetworkingManager.isSignedIn());
    }

    @Test
    public void uploadKeepsTheBestScoreAndRankingReportsIt() {
        signIn();
        SocialNetworkingManager.uploadScore(activity, "120");
        // 90 does not beat 120, and 12x is rejected and logged.
        SocialNetworkingManager.uploadScore(activity, "90");
        SocialNetworkingManager.uploadScore(activity, "12x");
        assertTrue(SdkHelper.log("Social Networking Manager").contains("Invalid leaderboard score: 12x"));
        SocialNetworkingManager.signOut(activity);
        SocialNetworkingManager.uploadScore(activity, "500");
        // An upload while signed out starts a sign-in, whose success is the second callback.
        assertEquals("onAuthSuccess(\"local-player\")", SdkHelper.calls().get(1));
        SocialNetworkingManager.showRanking(activity);
        // The ranking still shows 120, so the 500 was not recorded.
        assertEquals("onCenterRank(\"Local Player,@120,@1\")", SdkHelper.calls().get(2));
    }

    @Test
    public void rankingSignedOutIsEmpty() {
        SocialNetworkingManager.showRanking(activity);
        // Signed out, the ranking answers an empty result and then the auth failure.
        assertEquals(Arrays.asList("onCenterRank(\"@@0\")", "onAuthFail()"), SdkHelper.calls());
    }

    @Test
    public void leaderboardOpensForResultWhenSignedInElseSignsIn() {
        ShadowActivity shadow = shadowOf(activity);
        SocialNetworkingManager.showLeaderboard(activity);
        // When signed out, the first call signs in and starts no activity.
        assertEquals(Collections.singletonList("onAuthSuccess(\"local-player\")"), SdkHelper.calls());
        assertNull(shadow.getNextStartedActivity());
        SocialNetworkingManager.showLeaderboard(activity);
        SdkHelper.calls();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // Once signed in, the leaderboard opens for result with request code 9004 and the
        // leaderboard id extra.
        assertEquals(9004, started.requestCode);
        assertEquals("YOUR_LEADERBOARD_ID", started.intent.getStringExtra("leaderboardId"));
    }

    @Test
    public void rateUsFallsBackToTheStorePage() {
        // The started activity views the store page of the app's package.
        SocialNetworkingManager.rateUs(activity);
        SdkHelper.calls();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.garvito.diceelementalist.gp", started.getDataString());
    }
}
