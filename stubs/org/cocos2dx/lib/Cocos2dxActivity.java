package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Cocos2d-x engine's activity. The engine, its GL surface and its GL thread are
 * not here: a task for the GL thread is queued on the main looper instead.
 */
public class Cocos2dxActivity extends Activity {
    private final Handler glThread = new Handler(Looper.getMainLooper());

    public void runOnGLThread(final Runnable runnable) {
        glThread.post(runnable);
    }
}
