/*
 * Starts the statistics, social, cloud-save and billing managers when the activity is created. It
 * passes resume and destroy on to billing, and activity results on to the social manager. Static
 * code can run script strings in the engine through it. The running instance is kept in a static
 * field so those static calls can reach the GL and UI threads; once the field is cleared they
 * return false.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.cocos2dx.garvito.Purchaser.PurchaserManager;
import org.cocos2dx.garvito.SocialNetworking.SocialNetworkingManager;
import org.cocos2dx.garvito.Statistics.StatisticsTracker;
import org.cocos2dx.garvito.iCloud.iCloudManager;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The game's activity. It starts the platform managers and runs their scripts in the engine.
 */
public class AppActivity extends Cocos2dxActivity {
    private static final String TAG = "AppActivity";
    private static AppActivity app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the managers start, so a script that any of them queues from its onCreate is
        // not refused for want of an activity.
        app = this;
        StatisticsTracker.onCreate(this);
        SocialNetworkingManager.onCreate(this);
        iCloudManager.onCreate(this);
        PurchaserManager.onCreate(this);
        Log.d(TAG, "AppActivity started");
    }

    @Override
    protected void onResume() {
        super.onResume();
        PurchaserManager.onResume();
    }

    @Override
    protected void onDestroy() {
        PurchaserManager.onDestroy();
        // Cleared only while it still points here, so a newer activity created before this one is
        // destroyed keeps its reference.
        if (app == this) app = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SocialNetworkingManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Queues the script on the engine's GL thread, then runs onAccepted when it ran or onRejected
     * when it threw, on the UI thread. Returns false when no activity is running.
     */
    public static boolean Android_Cocos2dxCallback(final String js, final Runnable onAccepted,
                                                   final Runnable onRejected) {
        // Read once into a local, so an onDestroy clearing the field cannot make it null between
        // the check and the use.
        final AppActivity activity = app;
        if (activity == null) return false;
        activity.runOnGLThread(() -> {
            // A result of 1 picks onAccepted; any other result, as when the script throws, picks
            // onRejected. A null choice posts nothing.
            Runnable next = Cocos2dxJavascriptJavaBridge.evalString(js) == 1 ? onAccepted : onRejected;
            if (next != null) activity.runOnUiThread(next);
        });
        // True means only that the script was queued, not that it ran.
        return true;
    }

    /**
     * onFailed runs only when the script does not return 1; success runs nothing.
     */
    public static boolean Android_Cocos2dxCallback(String js, Runnable onFailed) {
        return Android_Cocos2dxCallback(js, null, onFailed);
    }

    public static boolean Android_Cocos2dxCallback(String js) {
        return Android_Cocos2dxCallback(js, null, null);
    }

    /**
     * Only logs; the purchase tests read this log line to check that a delivered order was
     * recorded.
     */
    public static void recordPay(String productId, String orderId) {
        Log.i(TAG, "recordPay: product=" + productId + ", order=" + orderId);
    }
}
