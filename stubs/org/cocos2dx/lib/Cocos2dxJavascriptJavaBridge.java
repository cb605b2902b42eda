package org.cocos2dx.lib;

import android.util.Log;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;

/**
 * Stand-in for the Cocos2d-x engine's JavaScript bridge. The engine's JavaScript VM and the game's
 * scripts are not here: each script runs in Rhino, in one global scope whose {@code window} is
 * that scope, so {@code window.sdkHelper} is whatever a script defined there.
 */
public class Cocos2dxJavascriptJavaBridge {
    private static final String TAG = "Cocos2dxJavascriptJavaBridge";
    private static ScriptableObject scope;

    /**
     * Returns 1 when the script ran, 0 when it threw.
     */
    public static int evalString(String value) {
        Log.d(TAG, "evalString: " + value);
        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1);
            if (scope == null) {
                scope = context.initStandardObjects();
                scope.put("window", scope, scope);
            }
            context.evaluateString(scope, value, "evalString", 1, null);
            return 1;
        } catch (RhinoException exception) {
            Log.w(TAG, "Script failed: " + exception.getMessage());
            return 0;
        } finally {
            Context.exit();
        }
    }
}
