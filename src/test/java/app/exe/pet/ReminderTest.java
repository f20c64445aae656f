/*
 * Tests the reminder alarms and the rules behind them. The morning-greeting and hydration switches
 * in MainActivity arm AlarmManager alarms, which are fired through Robolectric's shadow and must
 * post a notification and arm the next alarm. Other tests call Holidays, Hydration, TimeWindow and
 * Lines directly with fixed hours or preference values. Alarms are found by their target receiver
 * with Support.alarmFor, and notifications by their ids: 31 for the greeting and 41 for hydration.
 */
package app.exe.pet;

import static app.exe.pet.Support.alarmFor;
import static app.exe.pet.Support.atHour;
import static app.exe.pet.Support.idle;
import static app.exe.pet.Support.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * One day in milliseconds, added where an alarm is expected tomorrow.
     */
    private static final long DAY = 24 * 3600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("pet", 0);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));

    @After
    public void zone() { Support.resetZone(); }

    /**
     * Reads the body text from the notification's EXTRA_TEXT extra.
     */
    private static String text(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

    @Test
    public void morningGreetingSwitchArmsItAndItsAlarmPostsAndArmsAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.swGreetMorning).performClick();
        ScheduledAlarm a = alarmFor(app, GreetReceiver.class);
        long eight = today(8, 0);
        // The alarm is due at 8:00 today if that time is still ahead, else at 8:00 tomorrow; a run
        // at 9:30 expects the next day's 8:00.
        assertEquals(eight > System.currentTimeMillis() ? eight : eight + DAY, a.triggerAtTime);

        alarms.fireAlarm(a);
        // The receiver only runs once the main looper is idled, so the notification is checked
        // after idle.
        idle();
        assertEquals(Lines.greetLine(app, true), text(notes.getNotification(31)));
        assertNotNull("armed for the next day", alarmFor(app, GreetReceiver.class));
    }

    @Test
    public void hydrationSwitchArmsReminderThatPostsInsideTheWindow() {
        // Hour 12 lies inside the hydration window and hour 22 outside it.
        atHour(12);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.swHydration).performClick();
        ScheduledAlarm a = alarmFor(app, HydrationReceiver.class);
        assertNotNull(a);
        alarms.fireAlarm(a);
        idle();
        assertEquals(Avatars.current(app).name, notes.getNotification(41).extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(alarmFor(app, HydrationReceiver.class));

        // Clearing the first notification makes the later null check depend only on the firing at
        // 22 o'clock.
        app.getSystemService(NotificationManager.class).cancelAll();
        atHour(22);
        alarms.fireAlarm(alarmFor(app, HydrationReceiver.class));
        idle();
        assertNull("outside the window nothing is posted", notes.getNotification(41));
    }

    // ---- rules ----

    @Test
    public void holidaysGiveSubstituteSandwichedAndEquinoxDays() {
        // Keys are month times 100 plus day, the same form Support.holidayToday builds. The
        // equinox holidays move between years, so 922 is a holiday in 2024 but not in 2025.
        Map<Integer, String> y2026 = Holidays.ofYear(2026);
        assertEquals("振替休日", y2026.get(506));        // May 3 is a Sunday; 4 and 5 are holidays
        assertEquals("国民の休日", y2026.get(922));      // between 敬老の日 9/21 and 秋分の日 9/23
        assertEquals("秋分の日", y2026.get(923));
        assertEquals("振替休日", Holidays.ofYear(2024).get(212));
        assertEquals("春分の日", Holidays.ofYear(2024).get(320));
        assertEquals("秋分の日", Holidays.ofYear(2024).get(922));
        assertNull(Holidays.ofYear(2025).get(922));
    }

    /**
     * Schedules from an arbitrary time t and returns when the hydration alarm is due. After five
     * calls the test finds exactly one alarm, so each call replaces the earlier one.
     */
    private long hydrationAfter(long t) {
        Hydration.scheduleNext(app, t);
        return alarmFor(app, HydrationReceiver.class).triggerAtTime;
    }

    @Test
    public void hydrationSlotsBeforeInsideAndAtTheEndOfTheWindow() {
        prefs.edit().putBoolean("hydration_enabled", true).apply();
        // The asserts trace the slots. At 7:15 the alarm waits for the window to open at 9:00. At
        // 14:30 and 19:00 it comes two hours later. At 20:00 or 21:40, two more hours would pass
        // 21:00, so it goes to 9:00 the next day.
        assertEquals(today(9, 0), hydrationAfter(today(7, 15)));
        assertEquals(today(16, 30), hydrationAfter(today(14, 30)));
        assertEquals(today(21, 0), hydrationAfter(today(19, 0)));
        assertEquals(today(9, 0) + DAY, hydrationAfter(today(20, 0)));
        assertEquals(today(9, 0) + DAY, hydrationAfter(today(21, 40)));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void activeWindowAcrossMidnight() {
        // The window is given in minutes after midnight, 23*60 to 7*60, so it wraps past midnight;
        // 7 o'clock is already outside, so the end is exclusive.
        prefs.edit().putBoolean("window_enabled", true).putInt("window_start", 23 * 60).putInt("window_end", 7 * 60).apply();
        for (int h : new int[]{23, 2, 6}) { atHour(h); assertTrue("hour " + h, TimeWindow.isActive(app)); }
        for (int h : new int[]{7, 12, 22}) { atHour(h); assertFalse("hour " + h, TimeWindow.isActive(app)); }
        // Setting the end equal to the start at 23*60 gives an always-active window, not an empty
        // one.
        prefs.edit().putInt("window_end", 23 * 60).apply();
        assertTrue("start equal to end is all day", TimeWindow.isActive(app));
    }

    @Test
    public void morningGreetingOfAHolidayYieldsToAnniversaryOnly() throws Exception {
        // On a holiday the morning greeting gives way only to an anniversary; once that is
        // cleared, the holiday's own greeting is expected, while the evening greeting (false)
        // stays one of the usual night lines.
        Calendar c = Calendar.getInstance();
        try (AutoCloseable holiday = Support.holidayToday("テストの日")) {
            SpecialDays.setAnniversary(app, "結婚記念日", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
            assertEquals("今日は「結婚記念日」だそうだな", Lines.greetLine(app, true));
            SpecialDays.clearAnniversary(app);
            assertEquals("今日はテストの日だ。休めるなら休め", Lines.greetLine(app, true));
            assertTrue(Arrays.asList("夜だ。寝ろ", "今日は終わりだ。休め").contains(Lines.greetLine(app, false)));
        }
    }
}
