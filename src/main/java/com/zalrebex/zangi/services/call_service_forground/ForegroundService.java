package com.zalrebex.zangi.services.call_service_forground;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;

import kotlin.Unit;

/**
 * Keeps the app in the foreground while a call rings or runs, under the call notification that
 * SignalingManager.startForegroundNotification names (id, icon and text in the start intent). A
 * CALL_FORGROUND_NOTIFICATION post takes it out of the foreground and stops it.
 */
public class ForegroundService extends Service {

    private static final String TAG = ForegroundService.class.getCanonicalName();

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationCenter.addObserver(this, NotificationCenter.EventType.CALL_FORGROUND_NOTIFICATION, data -> {
            stopForeground(true);
            stopSelf();
            return Unit.INSTANCE;
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "STARTFOREGROUND_ACTION".equals(intent.getAction())) {
            int notificationId = intent.getIntExtra("STOPFOREGROUND_NOTIFICATION_ID", 0);
            int drawableId = intent.getIntExtra("STOPFOREGROUND_DRAWABLE_ID", 0);
            String text = intent.getStringExtra("STOPFOREGROUND_NOTIFICATION_TEXT");
            Logger.info(TAG, "startForeground " + notificationId);
            Notification notification = NotificationHelper.getInstance().createNotification(notificationId, drawableId, text);
            startForeground(notificationId, notification);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        NotificationCenter.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
