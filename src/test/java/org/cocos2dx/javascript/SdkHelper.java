package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines the game's window.sdkHelper in the engine for a test, and reads back what it was called
 * with.
 */
public final class SdkHelper {
    private static final String TAG = "sdkHelper";

    private SdkHelper() {
    }

    /**
     * Each method is "name" (returns true) or "name:expression" (returns the expression). Every
     * call is logged as name(arguments as JSON).
     */
    public static void define(String... methods) {
        StringBuilder script = new StringBuilder("window.sdkHelper = {");
        for (String method : methods) {
            String[] parts = method.split(":", 2);
            script.append(parts[0]).append(": function () { Packages.android.util.Log.i('").append(TAG)
                .append("', '").append(parts[0])
                .append("(' + JSON.stringify(Array.prototype.slice.call(arguments)).slice(1, -1) + ')'); return ")
                .append(parts.length > 1 ? parts[1] : "true").append("; },");
        }
        if (Cocos2dxJavascriptJavaBridge.evalString(script.append("};").toString()) != 1) {
            throw new IllegalStateException("sdkHelper not defined");
        }
    }

    /**
     * Runs what is queued on the main looper, then returns the calls made so far.
     */
    public static List<String> calls() {
        shadowOf(Looper.getMainLooper()).idle();
        return log(TAG);
    }

    /**
     * The messages logged under the tag so far.
     */
    public static List<String> log(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }
}
