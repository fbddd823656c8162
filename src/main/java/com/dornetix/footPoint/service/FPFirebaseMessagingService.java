/*
 * Turns incoming Firebase pushes into a system notification that opens MainActivity when tapped.
 * onMessageReceived drops data-only messages and passes the notification body to showNotification,
 * which builds and posts the notification. All logging goes through AppUtils, so it is silent
 * unless its debug switch is on.
 */
package com.dornetix.footPoint.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppUtils;
import com.dornetix.footPoint.ui.MainActivity;

public class FPFirebaseMessagingService extends FirebaseMessagingService{

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppUtils.logDebug("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        // A data-only push carries no notification to show.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        AppUtils.logDebug("MyFirebaseMsgService", "Notification Message Body: " + remoteMessage.getNotification().getBody());
        showNotification(remoteMessage.getNotification().getBody());
    }

    private void showNotification(String body) {
        int iconId;
        // Lollipop and later get a separate small icon; older releases reuse the launcher icon.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) {
            iconId = R.drawable.ad_icon;
        } else {
            iconId = R.mipmap.ic_launcher;
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle("FootPoint")
                .setContentText(body)
                .setSmallIcon(iconId)
                .setAutoCancel(true);


        // Vibration pattern
        notificationBuilder.setVibrate(new long[]{1000, 1000});
        // The task stack gives MainActivity a proper back stack when it is opened from the
        // notification, and FLAG_UPDATE_CURRENT reuses the pending intent with request code 0.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        Intent resultIntent = new Intent(this, MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every message is posted with id 0, so a new push replaces the one still showing instead
        // of adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
