/*
 * Posts three kinds of notification through NotificationManager. The first is a plain message that
 * opens an optional caller-supplied intent when tapped. The second is an ongoing call notification
 * with hang-up and answer actions, each starting CallActivity with a different CallState extra.
 * The third is an ongoing developer-mode notice that opens MainActivity. On Android O and later,
 * each method first creates a channel: the plain message uses the shared NOTIFICATION_CHANNEL_ID,
 * and the other two use their notification id as the channel id. The intent field is shared state,
 * so setIntent has to run before createCallNotification, which reads the caller from it.
 */
package ru.torrobex.mobilelk.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import ru.torrobex.mobilelk.Activity.CallActivity;
import ru.torrobex.mobilelk.Activity.MainActivity;
import ru.torrobex.mobilelk.Engine.EngineCodes;
import ru.torrobex.mobilelk.R;

public class NotificationHelper {

    private Context context;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    /**
     * Channel used for every plain message posted by createNotification.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    /**
     * Null until setIntent; createNotification adds a tap action only when it is set.
     */
    private Intent intent = null;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Posting again with the same notificationId replaces the earlier notification; the
     * notification clears when tapped and plays the default notification sound.
     */
    public void createNotification(String title, String message, int notificationId) {
        builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        if (intent != null) {
            // FLAG_UPDATE_CURRENT makes a later call with an equal intent refresh the extras of
            // the existing PendingIntent rather than keep the old ones.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
        }

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; creating a channel that already exists does not
        // change its importance once set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
            notificationChannel.enableVibration(false);
            if (notificationManager == null) {
                // Raised when the notification service could not be obtained.
                throw new AssertionError();
            }
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (notificationManager == null) {
            throw new AssertionError();
        }
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * The title is the caller extra from the stored intent, or a fixed title when it is absent,
     * cut to its first space-separated word, so "101 reception" becomes "101".
     */
    public void createCallNotification(int callNotificationId) {
        String title;
        if (intent.getStringExtra("kCallRemountContactURI") == null) {
            title = "Активный звонок";
        } else {
            title = intent.getStringExtra("kCallRemountContactURI");
        }

        String[] split = title.split(" ");

        if (split.length > 1) {
            title = split[0];
        }

        // Each of the three PendingIntents has its own request code (0, 1, 2), because
        // PendingIntents whose intents differ only in extras would otherwise be treated as one and
        // share the first CallState.
        Intent fullScreenIntent = new Intent(context, CallActivity.class);
        fullScreenIntent.putExtra("CallState", EngineCodes.CALL_STATE_IN_CALLING);
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0, fullScreenIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent hangupIntent = new Intent(context, CallActivity.class);
        hangupIntent.putExtra("CallState", EngineCodes.CALL_STATE_SHOULD_BE_HANGUP);
        hangupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        hangupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent hangupPendingIntent = PendingIntent.getActivity(context, 1, hangupIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent answerIntent = new Intent(context, CallActivity.class);
        answerIntent.putExtra("CallState", EngineCodes.CALL_STATE_SHOULD_BE_ANSWER);
        answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent answerPendingIntent = PendingIntent.getActivity(context, 2, answerIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // The notification is ongoing, marked as a high-priority call, and also launches the
        // full-screen intent, so it can show the call screen directly.
        builder.setSmallIcon(R.drawable.ic_phone)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .addAction(R.drawable.ic_hangup, "Отбой", hangupPendingIntent)
                .addAction(R.drawable.ic_phone, "Принять", answerPendingIntent)
                .setContentText(title)
                .setStyle (new NotificationCompat.DecoratedCustomViewStyle())
                .setAutoCancel (false)
                .setOngoing (true)
                .setPriority (NotificationCompat.PRIORITY_HIGH)
                .setCategory (NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setContentIntent(fullScreenPendingIntent);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel id is the notification id as a string, so id 5 posts on channel "5".
            NotificationChannel mChannel = new NotificationChannel("" + callNotificationId, "Virtual PBX", importance);

            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            if (notificationManager == null) {
                throw new AssertionError();
            }
            builder.setChannelId("" + callNotificationId);
            // On O and later auto-cancel is switched on, so tapping clears it there, while below O
            // it stays until cancelled.
            builder.setAutoCancel(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        if (notificationManager == null) {
            throw new AssertionError();
        }

        notificationManager.notify(callNotificationId, builder.build());
    }

    /**
     * An ongoing, non-auto-cancelling notice that opens MainActivity; its local intent shadows the
     * field and leaves it untouched.
     */
    public void createDevelopNotification(int developNotificationId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText("Режим разработчика")
                .setAutoCancel(false)
                .setOngoing(true);

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("" + developNotificationId, "Virtual PBX", importance);

            mChannel.enableVibration(false);
            if (notificationManager == null) {
                throw new AssertionError();
            }
            builder.setChannelId("" + developNotificationId);
            notificationManager.createNotificationChannel(mChannel);
        }

        if (notificationManager == null) {
            throw new AssertionError();
        }
        notificationManager.notify(developNotificationId, builder.build());
    }
}
