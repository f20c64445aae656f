/*
 * Decides whether the current local time lies in the user's active hours, stored as minutes since
 * midnight in the "pet" preferences.
 */
package app.exe.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * 稼働時間の窓（07:00-23:00 など）。
 *
 * WidgetAnimService はこの窓の外ではウィジェットを更新しない。
 * 開始＝終了はオールデイ、開始＜終了で日中完結、開始＞終了は日またぎ
 * （23:00→07:00 は 23:00-翌07:00）。
 */
public class TimeWindow {
    public static SharedPreferences prefs(Context ctx) { return ctx.getSharedPreferences("pet", Context.MODE_PRIVATE); }

    public static boolean isEnabled(Context ctx) { return prefs(ctx).getBoolean("window_enabled", false); }

    /** 開始時刻（0-1439。分／60が時、分%60が分） */
    public static int startMin(Context ctx) { return prefs(ctx).getInt("window_start", 7 * 60); }

    /** 終了時刻（0-1439） */
    public static int endMin(Context ctx) { return prefs(ctx).getInt("window_end", 23 * 60); }

    /** 今この瞬間、時間窓の内側か（機能オフ・オールデイは常に true） */
    public static boolean isActive(Context ctx) {
        if (!isEnabled(ctx)) return true;
        int start = startMin(ctx), end = endMin(ctx);
        if (start == end) return true;

        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // Overnight case: with start 23:00 (1380) and end 07:00 (420), 02:00 (120) is outside
        // [420, 1380) and so active, while 12:00 (720) is inside and inactive.
        return start < end
                ? (now >= start && now < end)
                : !(now >= end && now < start);
    }

    // ── 表示ヘルパ ────────────────────────

    public static String format(int min) {
        // Renders minutes as HH:MM, e.g. 425 becomes 07:05.
        return String.format("%02d:%02d", min / 60, min % 60);
    }
}
