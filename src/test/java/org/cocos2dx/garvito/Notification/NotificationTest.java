/*
 * Robolectric tests for the notification receiver, the notification job service and the worker. A
 * broadcast carrying actionId posts the notification whose id equals that actionId. It has the
 * matching title and text resources, the small icon and the LocalNotification channel, and a tap
 * opens AppActivity. Nothing is posted when notifications are disabled. The service is checked for
 * being declared, its toast, START_STICKY and its local binder; the worker is checked for
 * succeeding and logging its start.
 */
package org.cocos2dx.garvito.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.garvito.diceelementalist.gp.R;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SdkHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
        shadowOf(context.getSystemService(NotificationManager.class));

    /**
     * The receiver runs on the main looper, so calls() idles that looper before the caller asserts
     * on the result.
     */
    private void broadcast(int actionId) {
        context.sendBroadcast(new Intent(context, NotificationReceiver.class).putExtra("actionId", actionId));
        SdkHelper.calls();
    }

    @Test
    public void broadcastPostsTheNotificationOfItsTextSet() {
        // Row i holds the title and content resources expected for actionId i.
        int[][] texts = {{R.string.notifyTitle1, R.string.notifyContent1},
            {R.string.notifyTitle2, R.string.notifyContent2}, {R.string.notifyTitle3, R.string.notifyContent3}};
        for (int id = 0; id < 3; id++) {
            broadcast(id);
            // The notification id is the broadcast's actionId.
            Notification notification = notifications.getNotification(id);
            assertEquals(context.getString(texts[id][0]), notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(context.getString(texts[id][1]), notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(R.drawable.smallicon, notification.getSmallIcon().getResId());
            assertEquals("LocalNotification", notification.getChannelId());
            assertEquals(AppActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        // Three distinct ids, so none of the three posts replaced another.
        assertEquals(3, notifications.size());
    }

    @Test
    public void blockedNotificationsPostNothing() {
        // Notifications turned off through the shadow manager must leave the receiver posting
        // nothing.
        notifications.setNotificationsEnabled(false);
        broadcast(1);
        assertEquals(0, notifications.size());
    }

    @Test
    public void serviceIsStickyShowsOneToastAndBindsToItself() throws Exception {
        // getServiceInfo throws NameNotFoundException when the service is not declared in the
        // manifest, so this line checks the declaration.
        context.getPackageManager().getServiceInfo(new ComponentName(context, NotificationJobService.class), 0);
        ServiceController<NotificationJobService> controller = Robolectric.buildService(NotificationJobService.class);
        NotificationJobService service = controller.create().get();
        // Creating the service shows exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Wow", ShadowToast.getTextOfLatestToast());
        // START_STICKY asks the system to recreate the service after it is killed, even with the
        // null intent passed here.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        // The binder hands back the very service instance that was bound.
        assertSame(service, ((NotificationJobService.LocalBinder) service.onBind(new Intent())).getService());
    }

    @Test
    public void workerLogsAndSucceeds() {
        // TestWorkerBuilder needs an executor; doWork is then called directly on this thread.
        NotificationWorker worker = TestWorkerBuilder.from(context, NotificationWorker.class,
            Executors.newSingleThreadExecutor()).build();
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        assertTrue(SdkHelper.log("NotificationWorker:").contains("NotificationWorker Begin"));
    }
}
