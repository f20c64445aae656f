/*
 * Test helpers: the clock of the tests is the real one, so an hour of the day is reached by
 * moving the default time zone; idle runs what the main looper has due.
 */
package app.exe.pet;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

final class Support {
    private static final TimeZone ORIGINAL = TimeZone.getDefault();

    private Support() {}

    /** Makes the local hour of day h, now. */
    static void atHour(int h) {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int off = ((h - utc) % 24 + 24) % 24;
        if (off > 12) off -= 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", off)));
    }

    static void resetZone() { TimeZone.setDefault(ORIGINAL); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The scheduled alarm whose PendingIntent goes to the given receiver, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarmFor(Context c, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(c.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        }
        return null;
    }

    /** Makes today a holiday with the given name until the returned handle is closed. */
    static AutoCloseable holidayToday(String name) {
        Calendar c = Calendar.getInstance();
        Map<Integer, String> hol = Holidays.ofYear(c.get(Calendar.YEAR));
        int key = (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
        String real = hol.put(key, name);
        return () -> { if (real == null) hol.remove(key); else hol.put(key, real); };
    }

    /** Midnight-based local time of today plus the given hour and minute. */
    static long today(int h, int m) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
