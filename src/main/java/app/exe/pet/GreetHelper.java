/*
 * Keeps the wake and curfew greeting settings in the "pet" preferences and arms one alarm per
 * greeting that broadcasts to GreetReceiver and may fire while the device is idle. schedule()
 * computes the next occurrence of the stored hour and minute. The receiver calls it again after
 * posting, which forms a daily chain. Morning and night are kept apart only by their request
 * codes.
 */
package app.exe.pet;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Wake / curfew greetings: daily reminder pushes at a chosen time (default 8:00 / 23:30).
 * The fired GreetReceiver schedules the next firing after notifying,
 * so one setAndAllowWhileIdle per greeting is all the scheduling this needs.
 */
public class GreetHelper {

    /**
     * Distinct request codes keep the two PendingIntents separate. Extras alone do not distinguish
     * PendingIntents, so a shared code would let one greeting overwrite the other.
     */
    public static final int REQ_MORNING = 300;
    public static final int REQ_NIGHT = 301;

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("pet", Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context ctx, boolean morning) {
        return prefs(ctx).getBoolean(morning ? "greet_morning_enabled" : "greet_night_enabled", false);
    }

    public static int hour(Context ctx, boolean morning) {
        return prefs(ctx).getInt(morning ? "greet_morning_hour" : "greet_night_hour", morning ? 8 : 23);
    }

    public static int minute(Context ctx, boolean morning) {
        return prefs(ctx).getInt(morning ? "greet_morning_min" : "greet_night_min", morning ? 0 : 30);
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes the extra on an existing matching PendingIntent, so schedule()
     * replaces the greeting's alarm rather than adding a second one.
     */
    private static PendingIntent fireIntent(Context ctx, boolean morning) {
        Intent i = new Intent(ctx, GreetReceiver.class);
        i.putExtra("morning", morning);
        return PendingIntent.getBroadcast(ctx, morning ? REQ_MORNING : REQ_NIGHT, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** (Re)schedule one greeting for its next firing. No-op when the toggle is off. */
    public static void schedule(Context ctx, boolean morning) {
        if (!isEnabled(ctx, morning)) return;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour(ctx, morning));
        c.set(Calendar.MINUTE, minute(ctx, morning));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Uses <=, so a time equal to now rolls over to tomorrow. At 23:45 with a 23:30 setting,
        // the alarm is set for 23:30 the next day, and a call made from the firing itself never
        // re-arms the same instant.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // A SecurityException from the alarm service is swallowed, which leaves the greeting
        // unscheduled without crashing.
        try {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), fireIntent(ctx, morning));
        } catch (SecurityException ignored) {}
    }

    public static void scheduleAll(Context ctx) {
        schedule(ctx, true);
        schedule(ctx, false);
    }

    /** Stop a greeting (toggle off). */
    public static void cancel(Context ctx, boolean morning) {
        // AlarmManager matches by an equal PendingIntent (same receiver and request code), so no
        // stored handle is needed; the enabled preference is left unchanged.
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(fireIntent(ctx, morning));
    }
}
