/*
 * Provides an empty onCreate hook that takes an Activity and does nothing.
 */
package org.cocos2dx.garvito.Statistics;

import android.app.Activity;

public class StatisticsTracker {
    public static void onCreate(Activity activity) {
    }
}
