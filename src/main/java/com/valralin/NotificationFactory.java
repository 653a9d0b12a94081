/*
 * Builds and posts notifications whose channel and notification id both come from one channel
 * string, with null falling back to the messages channel. buildNotification registers the channel
 * on Android 8 and later before building, so it can be used on its own, as a foreground service
 * does with startForeground. createNotification pairs that notification with the channel's id and
 * posts it.
 */
package com.valralin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Shows the app's notifications. Each channel has one notification id, so a new notification
 * replaces the previous one of its channel. A null channel means "channel-mensagens".
 */
public class NotificationFactory {

    public static final String CHANNEL_ID_SERVICO_SEGUNDO_PLANO = "channel-servico-segundo-plano";
    private static final String CHANNEL_ID_MENSAGENS = "channel-mensagens";

    private final Context context;
    private final NotificationManager manager;

    public NotificationFactory(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The id is the channel name's hashCode, so every post to one channel shares an id and notify
     * replaces the earlier one; a null channel hashes "channel-mensagens".
     */
    public int getNotificarionId(String channelId) {
        return canal(channelId).hashCode();
    }

    public Notification buildNotification(PendingIntent pendingIntent, String channelId, String title, String body) {
        String canal = canal(channelId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel's visible name is its id; registering an id that already exists is
            // allowed, so this runs on every build.
            manager.createNotificationChannel(new NotificationChannel(canal, canal, NotificationManager.IMPORTANCE_HIGH));
        }
        return new NotificationCompat.Builder(context, canal)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }

    public void createNotification(PendingIntent pendingIntent, String channelId, String title, String body) {
        manager.notify(getNotificarionId(channelId), buildNotification(pendingIntent, channelId, title, body));
    }

    private String canal(String channelId) {
        return channelId == null ? CHANNEL_ID_MENSAGENS : channelId;
    }
}
