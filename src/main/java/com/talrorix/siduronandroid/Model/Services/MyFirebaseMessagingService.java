/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that opens
 * SplashScreen. onMessageReceived reads the title, body and tag from the notification payload and
 * the "LinkType" and "id" entries from the data map. It wraps them in a PrayerInfo and passes it
 * to showNotification, with a flag that says whether a tap should carry the store-update extra.
 * showNotification uses the message id both as the PendingIntent request code and as the
 * notification id, so a later message with the same id replaces the earlier one. Failures in
 * either step are caught and logged, and then no notification is posted.
 */
package com.talrorix.siduronandroid.Model.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.obnolix.PrayerInfo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talrorix.siduronandroid.Control.SplashScreen;
import com.talrorix.siduronandroid.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Only Store_Launch changes what is posted, by adding the "TEXT" extra; App_Launch posts the
     * plain app-opening notification.
     */
    private enum LinkType {
        App_Launch,
        Store_Launch,
    }
    /**
     * Puts the message text into the launch intent, then builds and posts a high-priority,
     * auto-cancelling notification whose expanded view shows the whole description.
     */
    private void showNotification(PrayerInfo msg, boolean linkToGooglePlay)
    {
        Intent intent = new Intent(getApplicationContext(), SplashScreen.class);
        try {
            // If a getter on msg throws here, the catch below swallows it and the store extra is
            // also skipped, but the notification is still built.
            intent.putExtra("FirebaseExtra", msg.getDescription());
            // MainActivity opens the store listing for the "TEXT" extra "update".
            if (linkToGooglePlay) intent.putExtra("TEXT", "update");
        }
        catch (Exception ex){

        }
        // FLAG_ONE_SHOT lets this PendingIntent fire only once, so a second tap on the same
        // notification does nothing. The notification id as request code keeps each message's extras,
        // and FLAG_UPDATE_CURRENT puts them in place of an earlier message's with the same code.
        PendingIntent pendingIntent =  PendingIntent.getActivity(getApplicationContext(),
                msg.getId() /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        Notification notification=null;
        try {
            // Every builder step runs inside the try, so a failure in any setter or in build()
            // only prints a stack trace and nothing is posted.
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle(msg.getTitle());
            builder.setContentText(msg.getDescription());
            builder.setContentIntent(pendingIntent);
            // Auto-cancel removes the notification from the shade once the user taps it.
            builder.setAutoCancel(true);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setStyle(new Notification.BigTextStyle().bigText(msg.getDescription()));
            notification = builder.build();
            if(notification != null) {
                ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).notify(msg.getId(), notification);
            }else{
                Log.d("MyGcmListenerService", "Não foi possível criar objeto notificationBuilder");
            }
        } catch (Exception e) {
            //Handles Exceptions, notification object creation
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages are processed only when remoteMessage is non-null; a null message produces
        // nothing.
        if (remoteMessage != null){
            try {
                LinkType linkType;
                // getNotification() returns null for a data-only message, so the resulting
                // NullPointerException lands in the catch below and no notification is shown.
                final String title = remoteMessage.getNotification().getTitle();
                final String description = remoteMessage.getNotification().getBody();
                final String messageHeader = remoteMessage.getNotification().getTag();
                final String messageType = remoteMessage.getData().get("LinkType");
                Object messageId = remoteMessage.getData().get("id");
                // A missing "id" gives 0, and a non-numeric one throws NumberFormatException,
                // which is caught below. For example, "42" becomes notification id 42 and request
                // code 42.
                final int messageIdInt = messageId != null ? Integer.valueOf(messageId.toString()) : 0;
                // A missing "LinkType" or any value other than "store_update" opens the app.
                switch (messageType == null ? "" : messageType.trim()){
                    case "store_update":
                        linkType = LinkType.Store_Launch;
                        break;

                    case "app_launch":
                        linkType = LinkType.App_Launch;
                        break;

                    default:
                        linkType = LinkType.App_Launch;
                        break;
                }
                // title is passed as both the first and the third constructor argument.
                showNotification(new PrayerInfo(title, messageIdInt, title, description, messageHeader), linkType == LinkType.Store_Launch);
            }
            catch (Exception ex){
                // The exception itself is not logged, only this fixed message.
                Log.e("Firebase", "Failed to get the message");
            }
        }
    }
}
