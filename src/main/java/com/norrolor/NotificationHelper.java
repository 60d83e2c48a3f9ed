/*
 * Shows upload progress and one-off notifications. The constructor builds a progress notification
 * and stores the manager and the builder in static fields, so every instance uses the builder from
 * the most recently constructed one. updateProgress posts that builder under the instance's own
 * random id and cancels it when the transfer completes. showNotification builds a separate
 * auto-cancelling notification on each call.
 */
package com.norrolor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.zennerix.R;

public class NotificationHelper {

    public final int notificationId;
    public static NotificationManager notificationManager;
    public static NotificationCompat.Builder builder;

    public NotificationHelper(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent();
        // The content intent names only the app package. It is wrapped with request code 0 and no
        // flags.
        notificationIntent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0,
                notificationIntent, 0);

        builder = new NotificationCompat.Builder(context).setContentIntent(pendingIntent);
        builder.setContentTitle("Picture Upload")
                .setContentText("Uploading in progress")
                .setTicker("Uploading in progress")
                .setSmallIcon(R.drawable.ab_icon);
        // The id is a random value from 0 to 999, so two helpers can share an id and replace each
        // other's notification.
        notificationId = (int) (Math.random()*1000);
    }

    /**
     * Show Notification
     */
    public static void showNotification(Context context, int id, String title,
                                        String text) {
        Notification notification = null;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context).setContentTitle(title)
                .setContentText(text).setSmallIcon(R.drawable.ab_icon)
                .setAutoCancel(true).setTicker(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        Intent notificationIntent = new Intent();
        notificationIntent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        builder.setContentIntent(pendingIntent);
        notification = builder.build();
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts under the caller's id, so reusing an id replaces the earlier notification with
        // that id.
        manager.notify(id, notification);
    }

    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the fixed id 431, not the random notificationId used for progress.
        manager.cancel(431);
    }


    public final void updateProgress(long current, long total) {
        // Multiplies before dividing so integer percentages keep their precision: 512 of 2048
        // gives 25. A total of 0 throws ArithmeticException.
        int percent = (int) (current * 100 / total);
        builder.setProgress(100, percent, false);
        notificationManager.notify(notificationId, builder.build());
        // Once current reaches total, the notification is removed right after the final progress
        // update is posted.
        if(current >= total){
            cancel();
        }
    }

    public final void cancel(){
        notificationManager.cancel(notificationId);
    }
}
