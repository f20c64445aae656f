/*
 * Handles the greeting alarm: it posts the line from Lines.greetLine as a notification on the
 * "greetings" channel, then re-arms the same greeting through GreetHelper.schedule.
 */
package app.exe.pet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

/**
 * Posts a greeting as a system notification, then schedules the next one.
 * Tapping the notification opens the app.
 */
public class GreetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A null intent counts as night, but an intent without the extra counts as morning.
        boolean morning = intent != null && intent.getBooleanExtra("morning", true);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) {
            // Creating a channel that already exists has no effect, so the channel is simply
            // created again on every firing.
            nm.createNotificationChannel(new NotificationChannel(
                    "greetings", "挨拶", NotificationManager.IMPORTANCE_DEFAULT));
            String line = Lines.greetLine(ctx, morning);
            // Separate ids 31 and 32 let the morning and night notifications coexist, while each
            // one replaces its own previous notification.
            nm.notify(morning ? 31 : 32,
                    new Notification.Builder(ctx, "greetings")
                            .setContentTitle("Exe")
                            .setContentText(line)
                            .setStyle(new Notification.BigTextStyle().bigText(line))
                            .setSmallIcon(R.drawable.ic_pet)
                            .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher_fg))
                            .setContentIntent(PetWidgetProvider.openAppIntent(ctx))
                            .setAutoCancel(true)
                            .build());
        }
        // Runs even when the notification manager is unavailable, so the daily chain continues.
        GreetHelper.schedule(ctx, morning);
    }
}
