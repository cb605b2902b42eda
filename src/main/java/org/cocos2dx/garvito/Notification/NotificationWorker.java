/*
 * WorkManager worker whose doWork calls sendNotification, which only writes a debug log, then
 * reports success so WorkManager treats the work as done and does not retry it.
 */
package org.cocos2dx.garvito.Notification;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class NotificationWorker extends Worker {
    private static final String TAG = "NotificationWorker:";
    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        sendNotification();
        return Result.success();
    }

    private void sendNotification() {
        Log.d(TAG, "NotificationWorker Begin");
    }
}
