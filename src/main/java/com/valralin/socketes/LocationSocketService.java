package com.valralin.socketes;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valralin.NotificationFactory;

/**
 * Plain stand-in for the courier's location service: its socket to the backend is outside this
 * project, so it sends nothing. Started with startForegroundService, it goes to the foreground at
 * once with a notification on the background-service channel.
 */
public class LocationSocketService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationFactory notificationFactory = new NotificationFactory(this);
        String canal = NotificationFactory.CHANNEL_ID_SERVICO_SEGUNDO_PLANO;
        // Must run soon after startForegroundService, or the system stops the app. It shares its
        // channel's id, so it replaces that channel's notification.
        startForeground(notificationFactory.getNotificarionId(canal),
                notificationFactory.buildNotification(null, canal, "Valralin", "Localização ativa"));
        // If the process is killed, the system restarts the service with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
