/*
 * Handles broadcasts by checking the action string against four patterns with regex matching. Boot
 * completion or the service-destroyed action starts SiduronService and DateNotificationService if
 * they are not already running. The remind-later action empties the stored last-show time and
 * cancels the notification keyed by OMER. The done action cancels the one keyed by DEFAULT, and
 * the purchase action only shows a toast.
 */
package com.talrorix.siduronandroid.Model.Services;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.obnolix.DateMode;
import app.obnolix.SettingsStore;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (context != null && intent != null)
        {
            // matches treats the action as a regular expression, so each dot in the pattern
            // matches any single character.
            if (intent.getAction().matches("android.intent.action.BOOT_COMPLETED") || intent.getAction().matches("com.talrorix.siduronandroid.siduron_service_destroyed")) //Start services on boot or after the service was destroyed
            {
                try {
                    if (!SiduronService.isRunning()) {
                        // Each service is started only when its own static running flag is clear.
                        // A failure is swallowed, which also skips the second start if the first
                        // one throws.
                        context.startService(new Intent(context, SiduronService.class));
                    }
                    if (!DateNotificationService.isRunning()) {
                        context.startService(new Intent(context, DateNotificationService.class));
                    }
                }
                catch (Exception e)
                {
                }
            }
            else if (intent.getAction().matches("com.talrorix.siduronandroid.remind_me_omer_later"))
            {
                SettingsStore store = new SettingsStore(context);
                // An empty value is stored in place of the last-show time before the OMER
                // notification is cancelled.
                store.putString("ShowOmerNotificationsLastShowTime", "");

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(DateMode.OMER.ordinal());
            }
            else if (intent.getAction().matches("com.talrorix.siduronandroid.default_notification_done"))
            {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(DateMode.DEFAULT.ordinal());
            }
            else if (intent.getAction().matches("com.talrorix.siduronandroid.date_notification_purchase"))
            {
                Toast.makeText(context, "purchase", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
