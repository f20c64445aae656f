/*
 * Builds the current month as a styled text grid for a widget, and shows or hides it based on a
 * flag stored in the "pet" preferences. applyTo reads that flag, then either hides calendarText or
 * fills it with build's result. build reads today's date, writes a Sunday-first weekday header,
 * pads up to the first weekday, and then lays out the days seven per row.
 */
package app.exe.pet;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Map;

/**
 * 今月カレンダー（表示ON/OFF）
 */
public class WidgetCalendar {

    private static final int RED = Color.rgb(198, 40, 40);
    private static final int TODAY_BG = Color.argb(70, 60, 110, 220);

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("pet", Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context ctx) {
        // The calendar is shown by default when the flag has never been saved.
        return prefs(ctx).getBoolean("calendar_enabled", true);
    }

    public static void setEnabled(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("calendar_enabled", on).apply();
    }

    /**
     * calendarText に今月カレンダーを描く。OFFのときは非表示にする。
     */
    public static void applyTo(RemoteViews views, Context ctx) {
        if (isEnabled(ctx)) {
            views.setViewVisibility(R.id.calendarText, View.VISIBLE);
            // The text is rebuilt from the current date on each call, so it only updates when
            // applyTo runs again.
            views.setTextViewText(R.id.calendarText, build(ctx));
        } else {
            views.setViewVisibility(R.id.calendarText, View.GONE);
        }
    }

    public static CharSequence build(Context ctx) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int today = cal.get(Calendar.DAY_OF_MONTH);
        Map<Integer, String> hol = Holidays.ofYear(year);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Calendar.MONTH is zero-based, so one is added for display and for holiday keys.
        sb.append(String.format("%d年%d月\n", year, month + 1));

        // 1=日曜日が先頭。曜日ヘッダ
        String[] base = {"日", "月", "火", "水", "木", "金", "土"};
        for (int i = 0; i < 7; i++) {
            int start = sb.length();
            // Every cell is three characters wide, matching the three-space padding and the "%2d "
            // day cells, so the columns line up.
            sb.append(" ").append(base[i]).append(" ");
            if (i == 0) sb.setSpan(new ForegroundColorSpan(RED),
                    start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        sb.append("\n");

        Calendar first = (Calendar) cal.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int startDow = first.get(Calendar.DAY_OF_WEEK); // 1=日曜
        int daysInMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        int col = 0;
        // For example, if the 1st is a Wednesday (startDow 4), three blank cells are added and col
        // becomes 3.
        for (int i = 1; i < startDow; i++) { sb.append("   "); col++; }

        for (int day = 1; day <= daysInMonth; day++) {
            // For example, with startDow 4, day 5 gives (3+4)%7+1 = 1, a Sunday.
            int dow = ((startDow - 1) + (day - 1)) % 7 + 1;
            // Holidays are keyed as month*100+day, so May 3 is looked up as 503.
            boolean isHoliday = hol.containsKey((month + 1) * 100 + day);
            int start = sb.length();
            sb.append(String.format("%2d", day));
            int end = sb.length();
            if (dow == Calendar.SUNDAY || isHoliday) {
                sb.setSpan(new ForegroundColorSpan(RED), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (day == today) {
                sb.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new BackgroundColorSpan(TODAY_BG), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            sb.append(" ");
            col++;
            // A row break is added only when more days follow, so the text never ends with a
            // newline.
            if (col == 7 && day < daysInMonth) { sb.append("\n"); col = 0; }
        }
        return sb;
    }
}
