/*
 * Posts a hydration reminder when the feature is enabled and the current hour falls inside the
 * configured window, then always schedules the next reminder from the current time. The
 * notification title is the current avatar's name. The text comes from a fixed list, with one
 * extra line added for the "requiem" avatar. Scheduling at the end runs even outside the window or
 * when no NotificationManager is available, so the reminder chain keeps going unless the feature
 * is disabled.
 */
package app.exe.pet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import java.util.Calendar;

/**
 * 設定した時間帯なら水分補給の通知を出し、次回のリマインドを予約する。
 * 通知のタイトルは現在のアバター名。
 */
public class HydrationReceiver extends BroadcastReceiver {

    /**
     * Candidate reminder texts, indexed by day of year, so the same text is shown all day.
     */
    private static final String[] TEXTS = {
            "水分とる時間だよ。一口飲んでこ",
            "お水飲んだ？1.8Lが目標だよ",
            "喉かわいてない？先に飲むのがコツだよ",
            "水分補給の時間だよ♪",
    };

    private static final String REQUIEM_TEXT = "お水、飲んだ…？ レクイエムはジュース飲んだよ…";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // This early return also skips scheduleNext, so disabling the feature ends the reminder
        // chain.
        if (!Hydration.isEnabled(ctx)) return;
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The window is half-open: with start 8 and end 22, hours 8 to 21 notify and hour 22 does
        // not. If start is not below end, nothing is ever posted, but rescheduling still happens.
        if (h >= Hydration.startHour(ctx) && h < Hydration.endHour(ctx)) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) {
                // The channel must exist before notifying on it.
                nm.createNotificationChannel(new NotificationChannel(
                        "hydration", "水分補給", NotificationManager.IMPORTANCE_DEFAULT));
                Avatars.Avatar a = Avatars.current(ctx);
                String[] texts = TEXTS;
                // レクイエムの時だけ専用の一文を候補に足す
                if ("requiem".equals(a.id)) {
                    // copyOf builds a new array one slot longer, so TEXTS itself is never
                    // modified.
                    String[] merged = java.util.Arrays.copyOf(TEXTS, TEXTS.length + 1);
                    merged[TEXTS.length] = REQUIEM_TEXT;
                    texts = merged;
                }
                // For example, day 100 with 4 texts gives 100 % 4 = 0, the first text; with
                // requiem's 5 texts it gives 100 % 5 = 0 as well.
                String text = texts[Calendar.getInstance().get(
                        Calendar.DAY_OF_YEAR) % texts.length];
                // The fixed id 41 replaces any earlier reminder instead of stacking a new one.
                nm.notify(41, new Notification.Builder(ctx, "hydration")
                        .setContentTitle(a.name)
                        .setContentText(text)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setSmallIcon(R.drawable.ic_pet)
                        .setLargeIcon(BitmapFactory.decodeResource(
                                ctx.getResources(), R.drawable.ic_launcher_fg))
                        .setContentIntent(PetWidgetProvider.openAppIntent(ctx))
                        .setAutoCancel(true)
                        .build());
            }
        }
        Hydration.scheduleNext(ctx, System.currentTimeMillis());
    }
}
