/*
 * Builds the ongoing notification MyService shows while running; tapping it opens MainActivity.
 * One shared instance keeps the notification manager and a map of built notifications keyed by
 * lastId. Each getInstance call swaps in the context it is given. On Android O and above a channel
 * is registered before building, as channel-based builders need. clearNotification cancels what is
 * posted under lastId.
 */
package taldazo.speaker.booster;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;

public class NotificationUtils {
    private static final String TAG = NotificationUtils.class.getSimpleName();
    private NotificationManager manager;
    private HashMap<Integer, Notification> notifications;
    private static NotificationUtils instance;
    /**
     * Static and replaced on each getInstance, so notifications use the last context passed.
     */
    private static Context context;
    /**
     * Fixed id; each built notification is stored under it, so the map keeps only the latest.
     */
    private int lastId = 5994;

    private String boosterChannel = "volume_booster_channel";
    private String boosterChannelName = "volume_booster_notification_channel";
    private String boosterChannelDescription = "volume booster channel";

    private NotificationUtils(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = new HashMap<>();
    }

    /**
     * Created on the first call; later calls reuse it and only replace the context.
     */
    public static NotificationUtils getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationUtils(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    public Notification createInfoNotification(String info_msg) {
        Notification notification;
        // for android O and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Re-creating a channel with the same id is harmless, so this runs each call; its
            // importance is fixed once it exists.
            NotificationChannel notificationChannel = new NotificationChannel(boosterChannel, boosterChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(boosterChannelDescription);
            notificationManager.createNotificationChannel(notificationChannel);
            Intent notificationIntent = new Intent(context, MainActivity.class);

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so only
            // the newest one opens the screen.
            notification = new Notification.Builder(context,boosterChannel)
                    .setSmallIcon(R.mipmap.volume_sign) // notification icon
                    .setOngoing(true) // this prevents the user from swiping it away.
                    .setAutoCancel(false)
                    .setContentText(info_msg)
                    .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)) // opens the main screen.
                    .setWhen(System.currentTimeMillis()) // notification time.
                    .setContentTitle(context.getString(R.string.app_name)) // notification title.
                    .build();
            notifications.put(lastId, notification);

        } else {


            // Pending intent is used to start another activity!
            Intent notificationIntent = new Intent(context, MainActivity.class);

            // Pre-O builder without a channel id; otherwise the same settings as above.
            notification = new Notification.Builder(context)
                    .setSmallIcon(R.mipmap.volume_sign) // notification icon
                    .setOngoing(true) // this prevents the user from swiping it away.
                    .setAutoCancel(false)
                    .setContentText(info_msg)
                    .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)) // opens the main screen.
                    .setWhen(System.currentTimeMillis()) // notification time.
                    .setContentTitle(context.getString(R.string.app_name)) // notification title.
                    .build();
            notifications.put(lastId, notification);
        }
        return notification;
    }
    public void clearNotification(){
        manager.cancel(lastId);
    }
}
