/*
 * Decides which drawable prefix the pet shows, and keeps the pattern choice in the "pet"
 * preferences under the keys pattern, auto_rotate, auto_last and time_poses. effectivePrefix walks
 * a fixed priority order: an active tap reaction, the avatar's birthday, the user's birthday, the
 * "requiem" conditions, the hour band when time poses are on, and finally the selected cycle
 * pattern. A prefix counts only when its "001" drawable exists, so a choice with no art falls
 * through to the next one. cycle and maybeAutoAdvance move the stored index, and selected always
 * reads it back through a modulo.
 */
package app.exe.pet;

import android.content.Context;
import android.content.SharedPreferences;

public class Patterns {

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("pet", Context.MODE_PRIVATE);
    }

    public static int count(Context c) { return Avatars.current(c).cyclePrefixes.length; }
    public static String[] prefixes(Context c) { return Avatars.current(c).cyclePrefixes; }
    public static String[] names(Context c) { return Avatars.current(c).cycleNames; }

    public static int selected(Context c) {
        int n = count(c);
        // The stored index is folded into range because the cycle list may have changed since it
        // was saved: stored 5 with 3 patterns gives 2, and -1 gives -1 here and then 2 on the next
        // step. A cycle list of length zero makes this throw ArithmeticException.
        int i = prefs(c).getInt("pattern", 0) % n;
        return i < 0 ? i + n : i;
    }

    public static void cycle(Context c) {
        // Goes through selected so a stale index is normalised first; with 3 patterns, index 2
        // wraps to 0.
        prefs(c).edit().putInt("pattern", (selected(c) + 1) % count(c)).apply();
    }

    public static boolean isAuto(Context c) {
        return prefs(c).getBoolean("auto_rotate", false);
    }

    public static void setAuto(Context c, boolean enabled) {
        SharedPreferences.Editor ed = prefs(c).edit().putBoolean("auto_rotate", enabled);
        // Stamping the time on enable makes the first automatic step come a full interval later;
        // disabling leaves the old stamp in place.
        if (enabled) ed.putLong("auto_last", System.currentTimeMillis());
        ed.apply();
    }

    // Advances to the next pattern once every 30 minutes while auto-rotate is on.
    public static void maybeAutoAdvance(Context c) {
        if (!isAuto(c)) return;
        long last = prefs(c).getLong("auto_last", 0L);
        long now = System.currentTimeMillis();
        // Zero means no stamp was ever stored, so the clock starts now instead of advancing at
        // once.
        if (last == 0L) {
            prefs(c).edit().putLong("auto_last", now).apply();
            return;
        }
        // 1800000 ms is 30 minutes. However long the gap, one call advances only one step and
        // resets the stamp.
        if (now - last >= 1800000L) {
            prefs(c).edit().putLong("auto_last", now).apply();
            cycle(c);
        }
    }

    public static boolean isTimePosesEnabled(Context c) {
        return prefs(c).getBoolean("time_poses", true);
    }

    public static void setTimePosesEnabled(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("time_poses", enabled).apply();
    }

    public static String bandPrefix(Context c) {
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        for (Avatars.Band band : Avatars.current(c).bands) {
            int h = hour;
            // A band whose end is past 24 wraps past midnight: for a band from 22 to 30, hour 3
            // becomes 27 and matches, while hour 23 is used unchanged.
            if (h < band.startHour && band.endHourExclusive > 24) h += 24;
            // Bands are tried in list order, and the first one whose hours match and whose "001"
            // drawable exists wins; null means no band applied.
            if (h >= band.startHour && h < band.endHourExclusive
                    && c.getResources().getIdentifier(band.prefix + "001", "drawable", c.getPackageName()) != 0) {
                // On a full-moon night the "rne_" band is swapped for "rfm_" when that art exists.
                if ("rne_".equals(band.prefix) && isFullMoonNight() && exists(c, "rfm_")) return "rfm_";
                return band.prefix;
            }
        }
        return null;
    }

    private static boolean exists(Context c, String prefix) {
        return c.getResources().getIdentifier(prefix + "001", "drawable", c.getPackageName()) != 0;
    }

    private static String requiemConditional(Context c) {
        if (!"requiem".equals(Avatars.current(c).id)) return null;
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // The Monday poses follow the time-poses switch, but the charging pose below does not.
        if (isTimePosesEnabled(c) && cal.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.MONDAY) {
            int hr = cal.get(java.util.Calendar.HOUR_OF_DAY);
            if (hr >= 12 && hr < 14 && exists(c, "rmd_")) return "rmd_";
            if (hr >= 19 && hr < 23 && exists(c, "rms_")) return "rms_";
        }
        if (isCharging(c) && exists(c, "rch_")) return "rch_";
        return null;
    }

    private static boolean isCharging(Context c) {
        // With a null receiver this only reads the sticky battery broadcast and registers nothing;
        // a FULL status also counts as charging.
        android.content.Intent b = c.registerReceiver(null, new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
        if (b == null) return false;
        int s = b.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1);
        return s == android.os.BatteryManager.BATTERY_STATUS_CHARGING
                || s == android.os.BatteryManager.BATTERY_STATUS_FULL;
    }

    public static boolean isFullMoonNight() {
        // Milliseconds since the fixed reference become days, reduced modulo the cycle length;
        // negative results, for clocks set before the reference, are lifted into range below.
        double phase = (System.currentTimeMillis() - 947183940000L) / 86400000.0 % 29.530588853;
        if (phase < 0.0) phase += 29.530588853;
        // True within one day of mid-cycle: a phase of 14.0 is about 0.77 away and passes, while
        // 16.0 is about 1.23 away and fails.
        return Math.abs(phase - 14.7652944265) <= 1.0;
    }

    public static String effectivePrefix(Context c) {
        String tap = TapReactions.activePrefix(c);
        // A tap reaction outranks everything else, and each candidate needs its art, so a missing
        // one falls through to the next.
        if (tap != null && exists(c, tap)) return tap;
        Avatars.Avatar av = Avatars.current(c);
        if (Avatars.isAvatarBirthdayToday(c) && exists(c, av.birthdayPrefix)) return av.birthdayPrefix;
        if (SpecialDays.isBirthdayToday(c) && exists(c, av.birthdayPrefix)) return av.birthdayPrefix;
        String cond = requiemConditional(c);
        // These prefixes were already checked for art inside requiemConditional.
        if (cond != null) return cond;
        if (isTimePosesEnabled(c)) {
            String b = bandPrefix(c);
            if (b != null) return b;
        }
        // Last resort; selected always yields an index inside the cycle list.
        return av.cyclePrefixes[selected(c)];
    }

    public static String nameOf(Context c, String prefix) {
        Avatars.Avatar av = Avatars.current(c);
        for (int i = 0; i < av.cyclePrefixes.length; i++) {
            if (av.cyclePrefixes[i].equals(prefix)) return av.cycleNames[i];
        }
        for (Avatars.Band band : av.bands) {
            if (band.prefix.equals(prefix)) return band.label;
        }
        if (av.birthdayPrefix.equals(prefix)) return "お誕生日";
        if (av.landPrefix.equals(prefix)) return "横画面（寝そべり）";
        // An unknown prefix comes back unchanged as its own label.
        return prefix;
    }
}
