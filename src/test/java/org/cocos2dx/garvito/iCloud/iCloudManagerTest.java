/*
 * Robolectric tests for iCloudManager cloud saves in slot "a", titled "Slot A", with callbacks
 * logged through window.sdkHelper. A save commits only when its parentRevisionId matches the
 * stored save's revisionId, or when forcePaidOverwrite is set. Otherwise it reports a conflict
 * carrying the stored save's timestamp. Loads report auth, empty or ok, and an ok load carries the
 * saved bytes in Base64 together with the upload's timestamp.
 */
package org.cocos2dx.garvito.iCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.cocos2dx.garvito.SocialNetworking.SocialNetworkingManager;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SdkHelper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class iCloudManagerTest {
    /**
     * Its parent is empty, so it is accepted as the first save over an empty slot.
     */
    private static final String R1 = "{\"revisionId\":\"r1\",\"parentRevisionId\":\"\"}";
    private AppActivity activity;

    @Before
    public void start() {
        SdkHelper.define("onAuthSuccess", "onAuthFail", "onCloudUpload", "onCloudUploadConflict", "onUpload",
            "onCloudLoad", "onDownload");
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        SocialNetworkingManager.signOut(activity);
    }

    private static void signIn(AppActivity activity) {
        SocialNetworkingManager.startSignInIntent(activity);
        SdkHelper.calls();
    }

    /**
     * Idles the looper and returns the newest callback.
     */
    private static String last() {
        List<String> calls = SdkHelper.calls();
        return calls.get(calls.size() - 1);
    }

    private void save(String content) {
        iCloudManager.executeCloudSaving(activity, content, "Slot A", "a");
    }

    @Test
    public void savingCommitsOnlyOnTheRemoteRevisionUnlessForced() {
        save(R1);
        // Signed out, the upload fails with timestamp 0.
        assertEquals("onCloudUpload(\"a\",false,0)", last());
        signIn(activity);
        save(R1);
        String upload = last();
        // Signed in, the first save commits with a positive timestamp.
        assertTrue(upload, upload.matches("onCloudUpload\\(\"a\",true,[1-9][0-9]*\\)"));
        // Kept with its closing parenthesis, because the conflict call ends the same way.
        String timestamp = upload.substring(upload.lastIndexOf(',') + 1);
        save("{\"revisionId\":\"r2\",\"parentRevisionId\":\"r0\"}");
        // Parent r0 does not match the stored r1, so the conflict reports the stored save's
        // timestamp.
        assertEquals("onCloudUploadConflict(\"a\"," + timestamp, last());
        save("[1]");
        // Content that is not a JSON object also conflicts, with timestamp 0.
        assertEquals("onCloudUploadConflict(\"a\",0)", last());
        iCloudManager.loadFromSnapshot(activity);
        // Neither conflict changed the stored content.
        assertEquals("onDownload(" + JSONObject.quote(R1) + ")", last());
        // forcePaidOverwrite commits despite the parent mismatch.
        save("{\"revisionId\":\"r3\",\"parentRevisionId\":\"r0\",\"forcePaidOverwrite\":true}");
        assertTrue(last().startsWith("onCloudUpload(\"a\",true,"));
        iCloudManager.executeSaving(activity, "{\"revisionId\":\"r4\",\"parentRevisionId\":\"r3\"}", "Slot A");
        // executeSaving reports only success: true for parent r3, which matches the stored r3.
        assertEquals("onUpload(true)", last());
        iCloudManager.executeSaving(activity, R1, "Slot A");
        // R1's empty parent no longer matches the stored r4, so this one fails.
        assertEquals("onUpload(false)", last());
    }

    @Test
    public void loadingReportsAuthEmptyThenTheSavedBytes() {
        iCloudManager.loadCloudSnapshot(activity, "a");
        // Signed out, the load reports auth with no data and timestamp 0.
        assertEquals("onCloudLoad(\"a\",\"auth\",\"\",0)", last());
        signIn(activity);
        iCloudManager.loadCloudSnapshot(activity, "a");
        assertTrue(last().startsWith("onCloudLoad(\"a\",\"empty\",\"\","));
        save(R1);
        // Keeps ",<timestamp>)" so the load can be checked against the upload's timestamp.
        String timestamp = last().substring(last().lastIndexOf(','));
        iCloudManager.loadCloudSnapshot(activity, "a");
        // Base64 with NO_WRAP over the UTF-8 bytes, so the string has no line breaks.
        String base64 = Base64.encodeToString(R1.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertEquals("onCloudLoad(\"a\",\"ok\",\"" + base64 + "\"" + timestamp, last());
        iCloudManager.loadFromSnapshot(activity);
        assertEquals("onDownload(" + JSONObject.quote(R1) + ")", last());
    }

    @Test
    public void parentRevisionRulesForEmptyAndBlankRemoteSaves() {
        signIn(activity);
        // On an empty slot, parent r0 conflicts.
        save("{\"parentRevisionId\":\"r0\"}");
        assertTrue(last().startsWith("onCloudUploadConflict(\"a\","));
        // A save without a parent commits on the empty slot.
        save("{\"data\":1}");
        assertTrue(last().startsWith("onCloudUpload(\"a\",true,"));
        // The stored save has no revisionId, so parent r0 still conflicts.
        save("{\"parentRevisionId\":\"r0\"}");
        assertTrue(last().startsWith("onCloudUploadConflict(\"a\","));
        // A save without a parent also commits over a stored save that has no revisionId.
        save("{\"revisionId\":\"r1\"}");
        assertTrue(last().startsWith("onCloudUpload(\"a\",true,"));
    }
}
