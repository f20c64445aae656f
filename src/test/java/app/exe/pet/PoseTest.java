/*
 * Checks which pose prefix and which bubble line the app picks when several sources compete: a tap
 * reaction, a birthday or anniversary, a holiday, the hour of the day and the chosen pattern. The
 * tests write the "pet" preferences and SpecialDays directly, move the local hour with
 * Support.atHour, and read the results from Patterns, TapReactions and Lines. Each later condition
 * in a test is added on top of the earlier ones, so a passing assert shows that condition outranks
 * all of them.
 */
package app.exe.pet;

import static app.exe.pet.Support.atHour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PoseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("pet", 0);

    /**
     * atHour changes the JVM-wide default time zone, so it is put back after every test to keep
     * later tests on the real zone.
     */
    @After
    public void zone() { Support.resetZone(); }

    /**
     * Calendar.MONTH counts from 0, while setBirthday takes the month from 1, hence the added 1.
     */
    private void birthdayToday() {
        Calendar c = Calendar.getInstance();
        SpecialDays.setBirthday(app, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void nextPatternButtonChangesWhatThePoseSays() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The time-pose switch is turned on before the status text is read.
        main.findViewById(R.id.swTimePose).performClick();
        TextView status = main.findViewById(R.id.patternStatus);
        assertEquals("いまのポーズ：通常", status.getText().toString());
        main.findViewById(R.id.btnPatternNext).performClick();
        assertEquals("いまのポーズ：照れ（弱弱弱）", status.getText().toString());
    }

    @Test
    public void effectivePrefixPrefersTapThenBirthdayThenTimeBandThenPattern() {
        // With pattern 3 saved, noon has no time band, so the pattern's own prefix "et_" is
        // expected; at 2 o'clock the night band replaces it.
        prefs.edit().putInt("pattern", 3).apply();
        atHour(12);
        assertEquals("et_", Patterns.effectivePrefix(app));
        atHour(2);
        assertEquals("es_", Patterns.effectivePrefix(app));
        birthdayToday();
        assertEquals("eb_", Patterns.effectivePrefix(app));
        // A tap prefix counts only while tap_until lies ahead, and here that is one minute in the
        // future.
        prefs.edit().putString("tap_prefix", "xan_").putLong("tap_until", System.currentTimeMillis() + 60_000).apply();
        assertEquals("xan_", Patterns.effectivePrefix(app));
    }

    @Test
    public void fiveQuickTapsGiveTheRarePoseWithItsLine() {
        Avatars.Avatar exe = Avatars.current(app);
        // Each of the first four taps must give one of the current avatar's ordinary tap prefixes;
        // the fifth quick tap gives the rare "xwp_", and a sixth starts counting again.
        for (int i = 0; i < 4; i++) {
            TapReactions.onTap(app);
            assertTrue(Arrays.asList(exe.tapPrefixes).contains(TapReactions.activePrefix(app)));
        }
        TapReactions.onTap(app);
        assertEquals("xwp_", TapReactions.activePrefix(app));
        assertEquals("……で、何の用だ", Lines.bubbleLine(app));
        TapReactions.onTap(app);
        assertNotEquals("the count starts again", "xwp_", TapReactions.activePrefix(app));
    }

    @Test
    public void nightBandRunsPastMidnight() {
        // Hours 21, 23, 0 and 4 lie on both sides of midnight, while 5 and 20 check the hours just
        // outside the night band.
        for (int h : new int[]{21, 23, 0, 4}) {
            atHour(h);
            assertEquals("hour " + h, "es_", Patterns.bandPrefix(app));
        }
        for (int h : new int[]{5, 12, 20}) {
            atHour(h);
            assertNull("hour " + h, Patterns.bandPrefix(app));
        }
    }

    @Test
    public void bubbleLinePrefersReactionBirthdayAnniversaryHolidayThenBand() throws Exception {
        // Noon is set so that, once all special days are gone, the last assert can expect a midday
        // line.
        atHour(12);
        Calendar c = Calendar.getInstance();
        try (AutoCloseable holiday = Support.holidayToday("テストの日")) {
            prefs.edit().putString("reaction_line", "……なんだ").putLong("reaction_until", System.currentTimeMillis() + 60_000).apply();
            birthdayToday();
            SpecialDays.setAnniversary(app, "結婚記念日", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
            assertEquals("……なんだ", Lines.bubbleLine(app));
            // Only reaction_until is removed and the line itself stays stored, so the reaction
            // must end by its time alone.
            prefs.edit().remove("reaction_until").apply();
            assertEquals("誕生日か。……おめでとう", Lines.bubbleLine(app));
            SpecialDays.clearBirthday(app);
            assertEquals("今日は「結婚記念日」だそうだな", Lines.bubbleLine(app));
            SpecialDays.clearAnniversary(app);
            assertEquals("今日はテストの日か。休めるなら休め", Lines.bubbleLine(app));
        }
        // Closing the handle restores the real holiday table, so the midday check runs only when
        // today is not a real holiday.
        if (Holidays.name(c) == null) assertTrue(Arrays.asList("昼か。何か食え", "腹は減ってないか").contains(Lines.bubbleLine(app)));
    }
}
