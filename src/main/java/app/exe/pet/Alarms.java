/*
 * Keeps the alarm list as one JSON array in the "pet" preferences and registers each alarm with
 * AlarmManager.setAlarmClock as a broadcast to AlarmReceiver. Separate request-code ranges keep
 * the main, snooze and test triggers for one id apart. fireIntent rebuilds the identical
 * PendingIntent so a cancel matches what was scheduled. Callers load, edit and save the list, then
 * call scheduleOne or scheduleAll; scheduling uses the alarm it is given and never saves.
 */
package app.exe.pet;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 複数アラームの永続化と {@link AlarmManager#setAlarmClock} スケジューリング。
 * 保存は1キー JSON（"alarms_json"）。各アラームは "alarm_id" Extra 付きの Intent で発火する。
 * アラーム本体(setAlarmClock) の Intent 組み立て・発火・キャンセルはこの1箇所に集約する。
 *
 * テストは固定 PendingIntent ID (REQ_TEST) によるワンショットで、
 * 実アラーム(各アラームの id 依存)とは別系統。
 */
public class Alarms {

    public static final int MAX = 5;

    public static final int REPEAT_ONCE = 0;
    public static final int REPEAT_DAILY = 1;
    public static final int REPEAT_WEEKDAYS = 2;

    // PendingIntent ID:
    //   メイン発火  = REQ_MAIN  + id
    //   スヌーズ発火= REQ_SNOOZE + id
    //   テスト       = REQ_TEST（固定値）
    public static final int TEST_ID = -1;
    /**
     * For example, id 3 uses 1003 for its main trigger and 2003 for its snooze; the ranges stay
     * distinct while ids are below 1000.
     */
    private static final int REQ_MAIN = 1000;
    private static final int REQ_SNOOZE = 2000;
    public static final int REQ_TEST = 3000;

    public static class Alarm {
        public int id;          // 安定ID
        public int hour = 7;
        public int min = 0;
        public String label = "";
        public boolean enabled = false;
        public int repeat = REPEAT_DAILY;
        public int daysMask = 0b1111111;   // REPEAT_WEEKDAYS 用: bit0=日 … bit6=土（それ以外は無視）
        public String soundUri = "";
        public String soundName = "";

        JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("id", id); o.put("hour", hour); o.put("min", min);
            o.put("label", label); o.put("enabled", enabled);
            o.put("repeat", repeat); o.put("days", daysMask);
            o.put("sound", soundUri); o.put("soundName", soundName);
            return o;
        }
        /**
         * Missing keys get the same defaults as the field initializers, and id defaults to 0.
         */
        static Alarm fromJson(JSONObject o) {
            Alarm a = new Alarm();
            a.id = o.optInt("id", 0);
            a.hour = o.optInt("hour", 7);
            a.min = o.optInt("min", 0);
            a.label = o.optString("label", "");
            a.enabled = o.optBoolean("enabled", false);
            a.repeat = o.optInt("repeat", REPEAT_DAILY);
            a.daysMask = o.optInt("days", 0b1111111);
            a.soundUri = o.optString("sound", "");
            a.soundName = o.optString("soundName", "");
            return a;
        }
        /** 繰り返し表示ラベル（設定リスト用）。 */
        public String repeatText() {
            switch (repeat) {
                case REPEAT_ONCE: return "1回だけ";
                case REPEAT_WEEKDAYS: {
                    String[] d = {"日", "月", "火", "水", "木", "金", "土"};
                    StringBuilder s = new StringBuilder();
                    // Bit i selects the i-th day name, so mask 62 gives the Monday-to-Friday names
                    // followed by the day suffix.
                    for (int i = 0; i < 7; i++) if ((daysMask & (1 << i)) != 0) s.append(d[i]);
                    return s.length() == 0 ? "曜日なし" : s.toString() + "曜日";
                }
                default: return "毎日";
            }
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("pet", Context.MODE_PRIVATE);
    }

    /** 保存済みアラームを返す。未保存のときは既定の 7:00 毎日(OFF)を1件返す。 */
    public static List<Alarm> load(Context c) {
        List<Alarm> list = new ArrayList<>();
        String json = prefs(c).getString("alarms_json", null);
        if (json == null) {
            Alarm a = new Alarm();
            a.id = 0; a.hour = 7; a.min = 0; a.label = "目覚まし"; a.enabled = false;
            list.add(a);
            return list;
        }
        // Unparseable JSON gives an empty list rather than the default alarm; items parsed before
        // a bad entry are kept.
        try {
            JSONArray ja = new JSONArray(json);
            for (int i = 0; i < ja.length(); i++) list.add(Alarm.fromJson(ja.getJSONObject(i)));
        } catch (Exception ignored) {}
        return list;
    }

    /**
     * Replaces the whole stored list; on a serialization error nothing is written.
     */
    public static void save(Context c, List<Alarm> list) {
        try {
            JSONArray ja = new JSONArray();
            for (Alarm a : list) ja.put(a.toJson());
            prefs(c).edit().putString("alarms_json", ja.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Reads and parses preferences on every call and returns null for an unknown id.
     */
    public static Alarm get(Context c, int id) {
        for (Alarm a : load(c)) if (a.id == id) return a;
        return null;
    }

    /**
     * Returns one more than the largest id, or 0 for an empty list.
     */
    public static int nextId(List<Alarm> list) {
        int max = -1;
        for (Alarm a : list) max = Math.max(max, a.id);
        return max + 1;
    }

    /** 次の発火時刻（System.currentTimeMillis 基準）を返す。対象外なら -1。 */
    public static long nextTrigger(Alarm a, long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        for (int i = 0; i <= 8; i++) {
            Calendar day = (Calendar) c.clone();
            day.add(Calendar.DAY_OF_YEAR, i);
            day.set(Calendar.HOUR_OF_DAY, a.hour);
            day.set(Calendar.MINUTE, a.min);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            if (day.getTimeInMillis() <= now) continue;
            if (a.repeat == REPEAT_WEEKDAYS) {
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the
                // bit0 = Sunday layout.
                int bit = 1 << (day.get(Calendar.DAY_OF_WEEK) - 1);
                if ((a.daysMask & bit) == 0) continue;
            }
            return day.getTimeInMillis();
        }
        return -1;
    }

    // キャンセル時に同じ PendingIntent を再構築するファクトリ
    private static PendingIntent fireIntent(Context c, int reqCode, int alarmId, boolean snooze) {
        Intent i = new Intent(c, AlarmReceiver.class);
        i.putExtra("alarm_id", alarmId);
        i.putExtra("snooze", snooze);
        return PendingIntent.getBroadcast(c, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    private static PendingIntent showIntent(Context c) {
        Intent si = new Intent(c, MainActivity.class);
        return PendingIntent.getActivity(c, 200, si,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 1件のアラームを（再）登録。無効・対象なしなら解除。 */
    public static void scheduleOne(Context c, Alarm a) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // setAlarmClock with an equal PendingIntent replaces the earlier registration; the snooze
        // trigger is left untouched.
        PendingIntent pi = fireIntent(c, REQ_MAIN + a.id, a.id, false);
        if (!a.enabled) { am.cancel(pi); return; }
        long t = nextTrigger(a, System.currentTimeMillis());
        if (t < 0) { am.cancel(pi); return; }
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, showIntent(c)), pi);
    }

    public static void scheduleAll(Context c) {
        for (Alarm a : load(c)) scheduleOne(c, a);
    }

    /** 1件のアラーム（メイン＋スヌーズ）を解除。 */
    public static void cancelOne(Context c, int id) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        am.cancel(fireIntent(c, REQ_MAIN + id, id, false));
        // The snooze intent is rebuilt with snooze=true and its own request code.
        am.cancel(fireIntent(c, REQ_SNOOZE + id, id, true));
    }

    /** スヌーズ9分後に再鳴動を1回だけ登録（メインアラームの repeat には一切触れない）。 */
    public static void scheduleSnooze(Context c, int alarmId) {
        // 9 minutes is 540000 ms from now; a negative id maps to request code 2000 while the extra
        // keeps the original id.
        long t = System.currentTimeMillis() + 9L * 60_000L;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = fireIntent(c, REQ_SNOOZE + Math.max(alarmId, 0), alarmId, true);
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, showIntent(c)), pi);
    }

    /** テスト：1分後にワンショット発火（固定IDなので他アラームに触れない）。 */
    public static void scheduleTest(Context c) {
        long t = System.currentTimeMillis() + 60_000L;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // The extra is TEST_ID, which AlarmReceiver handles as having no saved alarm: default
        // sound and no reschedule.
        PendingIntent pi = fireIntent(c, REQ_TEST, TEST_ID, false);
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, showIntent(c)), pi);
    }
}
