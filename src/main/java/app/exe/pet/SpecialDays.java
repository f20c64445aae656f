/*
 * Stores a yearly birthday and a labelled anniversary as month and day numbers in the "pet"
 * preferences, and checks them against today's date. Months are kept 1-based and 0 means unset, so
 * after the keys are cleared the default of 0 reports no date.
 */
package app.exe.pet;

import android.content.Context;
import android.content.SharedPreferences;

public class SpecialDays {

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("pet", Context.MODE_PRIVATE);
    }

    public static boolean hasBirthday(Context c) {
        // Whether a birthday is set depends on the month alone; the day is not checked.
        return prefs(c).getInt("birthday_month", 0) > 0;
    }

    public static int birthdayMonth(Context c) {
        return prefs(c).getInt("birthday_month", 0);
    }

    public static int birthdayDay(Context c) {
        return prefs(c).getInt("birthday_day", 0);
    }

    /**
     * No range check is done; storing a month of 0 here reads back as no birthday.
     */
    public static void setBirthday(Context c, int month, int day) {
        prefs(c).edit()
                .putInt("birthday_month", month)
                .putInt("birthday_day", day)
                .apply();
    }

    public static void clearBirthday(Context c) {
        prefs(c).edit()
                .remove("birthday_month")
                .remove("birthday_day")
                .apply();
    }

    public static boolean isBirthdayToday(Context c) {
        if (!hasBirthday(c)) return false;
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Calendar.MONTH counts from 0, so December gives 11, and adding 1 matches a stored 12.
        // The year is ignored, so a 2/29 date matches only in leap years.
        return (cal.get(java.util.Calendar.MONTH) + 1) == birthdayMonth(c)
                && cal.get(java.util.Calendar.DAY_OF_MONTH) == birthdayDay(c);
    }

    public static boolean hasAnniversary(Context c) {
        // An anniversary also needs a non-empty label, so a date saved with an empty label never
        // matches.
        return prefs(c).getInt("anniv_month", 0) > 0 && !annivLabel(c).isEmpty();
    }

    public static String annivLabel(Context c) {
        return prefs(c).getString("anniv_label", "");
    }

    public static int annivMonth(Context c) {
        return prefs(c).getInt("anniv_month", 0);
    }

    public static int annivDay(Context c) {
        return prefs(c).getInt("anniv_day", 0);
    }

    public static void setAnniversary(Context c, String label, int month, int day) {
        prefs(c).edit()
                .putString("anniv_label", label)
                .putInt("anniv_month", month)
                .putInt("anniv_day", day)
                .apply();
    }

    public static void clearAnniversary(Context c) {
        prefs(c).edit()
                .remove("anniv_label")
                .remove("anniv_month")
                .remove("anniv_day")
                .apply();
    }

    public static boolean isAnniversaryToday(Context c) {
        if (!hasAnniversary(c)) return false;
        java.util.Calendar cal = java.util.Calendar.getInstance();
        return (cal.get(java.util.Calendar.MONTH) + 1) == annivMonth(c)
                && cal.get(java.util.Calendar.DAY_OF_MONTH) == annivDay(c);
    }
}
