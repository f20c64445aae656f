/*
 * Keeps the widget animation alive. The service loop writes a throttled heartbeat to preferences,
 * and a repeating inexact alarm delivers check. check reschedules itself, then restarts the
 * animation only when widgets exist, the service is not running and the heartbeat is older than
 * three minutes.
 */
package app.exe.pet;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * WidgetAnimService（ウィジェットのアニメーション）を守る番犬。
 *
 * サービスの tick が {@link #beat} で生存を刻み、30分ごとのアラーム
 * （{@link WatchdogReceiver}）から {@link #check} が呼ばれる。ウィジェットが
 * 置かれているのにサービスが動いておらず、刻みも古すぎればアニメーションを
 * 再始動する。それ以外は {@link #schedule} で次の予約だけ入れる。
 */
public class Watchdog {
    /** この時間以上刻みが無ければアニメーションが止まっているとみなす */
    static final long STALE_MS = 3 * 60 * 1000L;
    /** 番犬の巡回周期（30分） */
    static final long CHECK_INTERVAL_MS = 30 * 60 * 1000L;
    static final String KEY_HEARTBEAT = "watchdog_heartbeat";

    /** {@link #beat} の書き込み間引き（このミリ秒以内の連続刻みはスキップ） */
    private static final long BEAT_WRITE_MS = 20 * 1000L;

    /**
     * Held in memory only, so the first beat after a process start always writes.
     */
    private static long lastBeatWrite = 0;

    private Watchdog() {}

    private static SharedPreferences prefs(Context ctx) { return ctx.getSharedPreferences("pet", Context.MODE_PRIVATE); }

    /** アニメーションループから呼ぶ生存刻み。書き込みは秒スケールで間引く */
    public static void beat(Context ctx) {
        long now = System.currentTimeMillis();
        // Throttling to 20 s keeps the stored heartbeat at most 20 s behind, well inside the
        // three-minute staleness limit.
        if (now - lastBeatWrite < BEAT_WRITE_MS) return;
        lastBeatWrite = now;
        prefs(ctx).edit().putLong(KEY_HEARTBEAT, now).apply();
    }

    /** 次の番犬起動を予約（exact ではない。30分間隔の監視には十分） */
    public static void schedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try {
            // A SecurityException is swallowed, leaving no further alarm from this call.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + CHECK_INTERVAL_MS, fireIntent(ctx));
        } catch (SecurityException ignored) {}
    }

    /** 番犬の巡回本体。必ず次の予約を入れ、刻みが古ければアニメーションを再始動する */
    public static void check(Context ctx) {
        // Scheduling comes first so the chain of alarms continues even when one of the early
        // returns below is taken.
        schedule(ctx);
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        if (mgr.getAppWidgetIds(new ComponentName(ctx, PetWidgetProvider.class)).length == 0) return;
        if (WidgetAnimService.isRunning()) return;

        long hb = prefs(ctx).getLong(KEY_HEARTBEAT, 0L);
        if (System.currentTimeMillis() - hb < STALE_MS) return;

        // アニメーションが止まっている → 再始動し、現在のフレームもすぐ反映する
        PetWidgetProvider.tryStartAnim(ctx);
        PetWidgetProvider.pushCurrentFrame(ctx);
    }

    private static PendingIntent fireIntent(Context ctx) {
        // A fixed request code with FLAG_UPDATE_CURRENT makes every call target the same
        // PendingIntent, so a new alarm replaces the pending one rather than adding another.
        return PendingIntent.getBroadcast(ctx, 41,
                new Intent(ctx, WatchdogReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
