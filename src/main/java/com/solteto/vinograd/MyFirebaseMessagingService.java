/*
 * Handles Firebase Cloud Messaging callbacks. A message with a data payload becomes a notification
 * whose text is the first value in the data map; tapping it opens SplashActivity. A notification
 * payload is only logged. Each refreshed token is passed to ServerUtilities.register. Every
 * notification goes to one channel under one fixed id, so a new message replaces the previous one.
 */
package com.solteto.vinograd;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evvirel.activities.SplashActivity;
import com.evvirel.utils.ServerUtilities;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Называется, когда приходит сообщение.
     * Используется для отображения уведомлений.
     *
     * @param remoteMessage Object представление сообщения
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Показываем в логе отправителя
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Проверяем содержит ли message данные
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            //выводим уведомление

            handleNow((ArrayMap) remoteMessage.getData());

        }

        // check if message contains a notification payload
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }
    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        // Runs on every token refresh, so the server gets each new token as it is issued.
        sendRegistrationToServer(refreshedToken);
    }
    /**
     * Handle immediate message
     */
    private void handleNow(ArrayMap data) {
        Log.d(TAG, "Message Notification Body: " + data);
        // The value at index 0 in the map's order becomes the text, whatever its key; the size
        // check in onMessageReceived guarantees at least one entry.
        sendNotification((String)data.valueAt(0));
    }

    /**
     * Persist token to the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        ServerUtilities.register(token);
    }
    /**
     * Создает и выводит уведомления.
     *
     * @param messageBody - Сообщение полученное с FCM, которое выводится в теле уведомления.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, SplashActivity.class);
        // If SplashActivity is already in the task, CLEAR_TOP closes the activities above it
        // instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */,
                intent, PendingIntent.FLAG_ONE_SHOT);
        long when = System.currentTimeMillis();
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // The collapsed view shows the content text on one line; the big text style shows
                // the full message when expanded.
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle("Виноград");
        // Moves events into the big view
        bigTextStyle.bigText(messageBody);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this, "defaultchannel_1")
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setColor(Color.BLUE)
                .setStyle(bigTextStyle)
                .setContentTitle("Виноград")
                .setContentText(messageBody)
                .setWhen(when)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels are required from Android 8.0 on. The id must match the one passed to the
        // builder, and creating a channel that already exists with the same values does nothing,
        // so calling this each time is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "defaultchannel_1";
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Because the id is fixed at 0, each new message replaces the notification already shown
        // rather than adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
