/*
 * Static shortcuts over Alarms: access to the shared "pet" preferences, rescheduling every saved
 * alarm, and cancelling each saved alarm's main and snooze triggers.
 */
package app.exe.pet;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アラーム処理を {@link Alarms} に委ねる薄いラッパ。
 */
public class AlarmHelper {

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pet", Context.MODE_PRIVATE);
    }

    /** 全アラームを（再）登録する。 */
    public static void schedule(Context context) {
        Alarms.scheduleAll(context);
    }

    /** 全アラームを解除する。 */
    public static void cancel(Context context) {
        // Saved enabled flags are left as they are, so a later schedule registers them again.
        for (Alarms.Alarm a : Alarms.load(context)) Alarms.cancelOne(context, a.id);
    }
}
