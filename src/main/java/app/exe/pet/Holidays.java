/*
 * Computes a table from month*100+day to holiday name for one year and memoizes it per year.
 * build() fills fixed dates first, then nth-Monday and equinox dates, then substitute days for
 * Sunday holidays, and last the sandwiched weekdays. Each step reads what the earlier steps added,
 * so the order matters.
 */
package app.exe.pet;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Japanese public holidays, computed per year with no library and no network.
 * Covers the fixed-date, Happy-Monday, vernal/autumn-equinox, 振替休日 (a Sunday
 * holiday pushes to the next non-holiday day), and 国民の休日 (a weekday
 * sandwiched between two holidays) rules. The equinoxes use an astronomical approximation.
 */
public class Holidays {

    /**
     * Maps each year to its table; ofYear fills it lazily and never evicts entries.
     */
    private static final Map<Integer, Map<Integer, String>> CACHE = new HashMap<>();

    /**
     * November 23 becomes 1123; build() splits keys back apart with /100 and %100.
     */
    private static int key(int month, int day) { return month * 100 + day; }

    /** month*100+day -> holiday name, for the given year. */
    public static synchronized Map<Integer, String> ofYear(int year) {
        // Synchronized because CACHE is a plain HashMap shared by all callers; every caller gets
        // the same cached map instance for a year.
        Map<Integer, String> m = CACHE.get(year);
        if (m != null) return m;
        m = build(year);
        CACHE.put(year, m);
        return m;
    }

    public static boolean isHoliday(Calendar c) {
        return name(c) != null;
    }

    public static String name(Calendar c) {
        return ofYear(c.get(Calendar.YEAR)).get(key(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
    }

    private static Map<Integer, String> build(int y) {
        Map<Integer, String> h = new HashMap<>();
        h.put(key(1, 1), "元日");
        h.put(key(2, 11), "建国記念の日");
        h.put(key(2, 23), "天皇誕生日");
        h.put(key(4, 29), "昭和の日");
        h.put(key(5, 3), "憲法記念日");
        h.put(key(5, 4), "みどりの日");
        h.put(key(5, 5), "こどもの日");
        h.put(key(8, 11), "山の日");
        h.put(key(11, 3), "文化の日");
        h.put(key(11, 23), "勤労感謝の日");

        // Happy-Mondays.
        h.put(key(1, nthMonday(y, 1, 2)), "成人の日");
        h.put(key(7, nthMonday(y, 7, 3)), "海の日");
        h.put(key(9, nthMonday(y, 9, 3)), "敬老の日");
        h.put(key(10, nthMonday(y, 10, 2)), "スポーツの日");

        // Equinoxes (approximation).
        double dy = y - 1980;
        // For y − 1980 = 44: 20.8431 + 10.6565 − 11 = 20.4996, which floors to the 20th. The
        // autumn formula gives 22.9053, the 22nd.
        int vernal = (int) Math.floor(20.8431 + 0.242194 * dy - Math.floor(dy / 4));
        int autumn = (int) Math.floor(23.2488 + 0.242194 * dy - Math.floor(dy / 4));
        h.put(key(3, vernal), "春分の日");
        h.put(key(9, autumn), "秋分の日");

        // 振替休日: a holiday falling on Sunday -> next non-holiday day.
        for (int k : new HashSet<>(h.keySet())) {
            int mo = k / 100, da = k % 100;
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(y, mo - 1, da);
            if (c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) continue;
            Calendar s = (Calendar) c.clone();
            // Steps past consecutive holidays: a Sunday May 3 skips May 4 and 5 and lands on May
            // 6.
            do { s.add(Calendar.DAY_OF_YEAR, 1); }
            while (h.containsKey(key(s.get(Calendar.MONTH) + 1, s.get(Calendar.DAY_OF_MONTH))));
            // A substitute day that would fall in the next year is dropped, since this table
            // covers only year y.
            if (s.get(Calendar.YEAR) == y)
                h.put(key(s.get(Calendar.MONTH) + 1, s.get(Calendar.DAY_OF_MONTH)), "振替休日");
        }

        // 国民の休日: weekday sandwiched between two existing holidays.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, 0, 1);
        int days = c.getActualMaximum(Calendar.DAY_OF_YEAR);
        // Runs after the substitute days are added, so a substitute day can form one side of a
        // sandwich.
        for (int i = 0; i < days; i++) {
            Calendar t = (Calendar) c.clone();
            t.add(Calendar.DAY_OF_YEAR, i);
            int k = key(t.get(Calendar.MONTH) + 1, t.get(Calendar.DAY_OF_MONTH));
            if (h.containsKey(k)) continue;
            int w = t.get(Calendar.DAY_OF_WEEK);
            if (w == Calendar.SUNDAY || w == Calendar.SATURDAY) continue;
            Calendar prev = (Calendar) t.clone(); prev.add(Calendar.DAY_OF_YEAR, -1);
            Calendar next = (Calendar) t.clone(); next.add(Calendar.DAY_OF_YEAR, 1);
            boolean p = h.containsKey(key(prev.get(Calendar.MONTH) + 1, prev.get(Calendar.DAY_OF_MONTH)));
            // The day after December 31 belongs to another year, so it never counts as the second
            // holiday.
            boolean n = next.get(Calendar.YEAR) == y
                    && h.containsKey(key(next.get(Calendar.MONTH) + 1, next.get(Calendar.DAY_OF_MONTH)));
            if (p && n) h.put(k, "国民の休日");
        }
        return h;
    }

    /** Day-of-month of the nth Monday (1=first) in a month. */
    private static int nthMonday(int year, int month, int nth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        int w = c.get(Calendar.DAY_OF_WEEK); // 1=Sun..7=Sat
        // Offset from the 1st to the first Monday: if the 1st is a Wednesday (w=4), (2−4+7)%7 = 5,
        // so the first Monday is the 6th and the second is the 13th.
        int first = 1 + ((2 - w + 7) % 7);
        return first + (nth - 1) * 7;
    }
}
