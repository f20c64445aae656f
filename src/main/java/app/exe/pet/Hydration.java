/*
 * Arms a single alarm to HydrationReceiver for the next reminder slot inside a daily hour window
 * kept in the "pet" preferences. scheduleNext() picks the window start when the given time is
 * before or past the window. Otherwise it picks two hours after that time, rolling to the next
 * morning when the result would pass the window end. Changing the toggle or the window re-arms the
 * alarm at once.
 */
package app.exe.pet;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Hydration reminders: fires once every 2 hours inside a configurable daily window.
 */
public class Hydration {
    public static final int REQ = 400;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("pet", Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context ctx) {
        return prefs(ctx).getBoolean("hydration_enabled", false);
    }

    /**
     * The flag is written before scheduleNext because scheduleNext returns early while the stored
     * flag is off; apply() makes the new value visible in memory immediately.
     */
    public static void setEnabled(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("hydration_enabled", on).apply();
        if (on) scheduleNext(ctx, System.currentTimeMillis());
        else cancel(ctx);
    }

    /**
     * The defaults give a 09:00 to 21:00 window.
     */
    public static int startHour(Context ctx) { return prefs(ctx).getInt("hydration_start", 9); }
    public static int endHour(Context ctx) { return prefs(ctx).getInt("hydration_end", 21); }

    public static void setWindow(Context ctx, int start, int end) {
        prefs(ctx).edit().putInt("hydration_start", start).putInt("hydration_end", end).apply();
        if (isEnabled(ctx)) scheduleNext(ctx, System.currentTimeMillis());
    }

    private static PendingIntent fireIntent(Context ctx) {
        return PendingIntent.getBroadcast(ctx, REQ, new Intent(ctx, HydrationReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void cancel(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(fireIntent(ctx));
    }

    public static void scheduleNext(Context ctx, long afterMillis) {
        if (!isEnabled(ctx)) return;
        // Clears any pending reminder first, so only one alarm is armed at a time.
        cancel(ctx);
        int start = startHour(ctx), end = endHour(ctx);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(afterMillis);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        Calendar slot = (Calendar) now.clone();
        slot.set(Calendar.MINUTE, 0); slot.set(Calendar.SECOND, 0); slot.set(Calendar.MILLISECOND, 0);
        // With a 9 to 21 window: at 07:15 the slot is 09:00 today, at 21:40 the next branch gives
        // 09:00 tomorrow, and at 14:30 the last branch gives 16:30.
        if (hour < start) {
            slot.set(Calendar.HOUR_OF_DAY, start);
        } else if (hour >= end) {
            slot.add(Calendar.DAY_OF_YEAR, 1);
            slot.set(Calendar.HOUR_OF_DAY, start);
        } else {
            // Keeps the original minutes rather than snapping to an hour boundary: 14:30 yields
            // 16:30.
            slot.setTimeInMillis(afterMillis + 2L * 3600000L);
            // If that lands past tonight's window end, start tomorrow's window instead.
            Calendar endCal = (Calendar) now.clone();
            endCal.set(Calendar.HOUR_OF_DAY, end);
            endCal.set(Calendar.MINUTE, 0); endCal.set(Calendar.SECOND, 0); endCal.set(Calendar.MILLISECOND, 0);
            // after() is strict, so a slot landing exactly on the end hour still fires: from 19:00
            // the slot is 21:00, while from 20:00 the 22:00 result moves to 09:00 tomorrow.
            if (slot.after(endCal)) {
                slot = (Calendar) now.clone();
                slot.add(Calendar.DAY_OF_YEAR, 1);
                slot.set(Calendar.HOUR_OF_DAY, start);
                slot.set(Calendar.MINUTE, 0); slot.set(Calendar.SECOND, 0); slot.set(Calendar.MILLISECOND, 0);
            }
        }
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // A SecurityException is ignored, which leaves no reminder armed.
        try {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, slot.getTimeInMillis(), fireIntent(ctx));
        } catch (SecurityException ignored) {}
    }
}
