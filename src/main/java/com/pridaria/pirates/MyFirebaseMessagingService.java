/*
 * Turns each incoming Firebase Cloud Messaging message into a notification action. A cancel data
 * field removes an earlier notification; otherwise a notification is posted only while the game's
 * activity is not in the foreground. The collapse key, read as an integer, is the notification id,
 * so a later message with the same key replaces or cancels the earlier one. Tapping the
 * notification opens the activity with every data field of the message as intent extras.
 */
package com.pridaria.pirates;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        if (remoteMessage == null)
            return;

        PiratesActivity.getInstance();

        sendNotification(remoteMessage);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */

    private void sendNotification(RemoteMessage remoteMessage)
    {
        String strCollapseKey = remoteMessage.getCollapseKey();
        // Example: collapse key 7 gives id 7; no key, or a key that is not a number, keeps id 0,
        // so all such messages share one notification.
        int notificationId = 0;
        if(strCollapseKey != null)
        {
            try
            {
                notificationId = Integer.parseInt(strCollapseKey);
            }
            catch (NumberFormatException e)
            {
                Log.d("firebase", "Collapse key is not an integer value: " + strCollapseKey);
            }
        }

        boolean bClearNotification = false;
        String strCancel = remoteMessage.getData().get("cancel");
        if(strCancel != null)
        {
            // Boolean.parseBoolean is true only for the text true in any letter case; any other
            // value leads to posting instead of cancelling.
            bClearNotification = Boolean.parseBoolean(strCancel);
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Add a channel for Android 8.0 devices and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("fcm_fallback_notification_channel") == null)
        {
            String channelName = getString(R.string.fcm_fallback_notification_channel_label);
            NotificationChannel channel = new NotificationChannel("fcm_fallback_notification_channel", channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }


        if(bClearNotification)
        {
            notificationManager.cancel(notificationId);
        }
        else
        {
            // A message that arrives while the game is in front shows nothing.
            boolean bIsForeground = PiratesActivity.GetIsForeground();
            if (!bIsForeground)
            {
                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("body");
                String strSoundOverride = remoteMessage.getData().get("sound");

                boolean bSupportsSoundOverride = false;
                if (strSoundOverride != null)
                {
                    bSupportsSoundOverride = Boolean.parseBoolean(strSoundOverride);
                }

                Intent intent = new Intent(this, PiratesActivity.class);
                // SINGLE_TOP reuses the activity if it is already on top, which then receives the
                // extras through onNewIntent.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                if (remoteMessage != null)
                {
                    Map<String, String> data = remoteMessage.getData();
                    if (data != null)
                    {
                        if (data.size() > 0)
                        {
                            // pass the message data on to the activity
                            for (Map.Entry<String, String> entry : data.entrySet())
                            {
                                // Every key is copied, including title, body, sound and cancel.
                                intent.putExtra(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }

                // The notification id is the request code, so each notification keeps the extras
                // of its own latest message.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                        notificationId /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "fcm_fallback_notification_channel");

                notificationBuilder.setSmallIcon(R.drawable.ic_notification);
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(body);
                notificationBuilder.setAutoCancel(true);

                // A true sound field adds the default notification sound; otherwise the
                // notification is marked silent.
                if (bSupportsSoundOverride)
                {
                    notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
                // From Android 8.0 the channel's sound plays unless the notification is silenced.
                notificationBuilder.setSilent(!bSupportsSoundOverride);

                notificationBuilder.setContentIntent(pendingIntent);

                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }
}
