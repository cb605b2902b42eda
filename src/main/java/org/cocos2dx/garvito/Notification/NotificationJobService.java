/*
 * Android service that shows a short "Wow" toast when the system creates it, logs each start
 * request, and returns START_STICKY so the system may recreate it after killing it. Clients that
 * bind get a LocalBinder whose getService hands back this same instance, so callers in the same
 * process can call it directly.
 */
package org.cocos2dx.garvito.Notification;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

public class NotificationJobService extends Service {
    private static final String TAG = "NotificationJobService:";
    private static final int JOB_ID = 1000;
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        NotificationJobService getService() {
            return NotificationJobService.this;
        }
    }

    @Override
    public void onCreate() {

        Toast.makeText(this, "Wow", Toast.LENGTH_SHORT).show();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the system can pass a null intent, so the log line may show
        // "null".
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
