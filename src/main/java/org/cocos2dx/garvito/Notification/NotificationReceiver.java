/*
 * Broadcast receiver that turns an alarm or broadcast into a local notification. It returns early
 * when the user has turned notifications off, makes sure the "LocalNotification" channel exists on
 * Android 8 and later, and then picks one of three title and text pairs from the intent's
 * actionId. The notification opens AppActivity when tapped and is dismissed on tap.
 */
package org.cocos2dx.garvito.Notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garvito.diceelementalist.gp.R;

import org.cocos2dx.javascript.AppActivity;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationReceiver: ";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "NotificationOk Begin");
        // 检查是否被屏蔽
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // areNotificationsEnabled exists only from API 24, so older devices skip this check and
        // always post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!notificationManager.areNotificationsEnabled())
                return;
        }

        // From API 26 a notification without a registered channel is not shown, so the channel is
        // set up before building the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notifChannel = new NotificationChannel("LocalNotification", "Timed notification", NotificationManager.IMPORTANCE_HIGH);
            notifChannel.setDescription("Offline for a period of time will receive notifications");
            notificationManager.createNotificationChannel(notifChannel);
        }

        // A missing actionId counts as 0. The id picks the strings (0 gives set 1, 1 gives set 2,
        // any other value such as 5 gives set 3) and also serves as the notification id, so a
        // second broadcast with the same id replaces the shown notification instead of adding one.
        int id = intent.getIntExtra("actionId", 0);
        Log.d(TAG, "NotificationOk Refister:" + id);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "LocalNotification")
                .setSmallIcon(R.drawable.smallicon)
                .setContentTitle(context.getString(id == 0 ? R.string.notifyTitle1 : (id == 1 ? R.string.notifyTitle2 : R.string.notifyTitle3)))
                .setContentText(context.getString(id == 0 ? R.string.notifyContent1 : (id == 1 ? R.string.notifyContent2 : R.string.notifyContent3)))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVibrate(new long[]{1000,1000})
                .setLights(Color.GREEN, 3000, 3000)
                .setAutoCancel(true);
        Intent notificationIntent = new Intent(context, AppActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent; FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.setContentIntent(pendingIntent);
        notificationManager.notify(id, notification.build());
    }

}
