/*
 * Chooses the character's speech for the bubble, tap reactions and morning or night greetings,
 * picking one of three line sets by the current avatar id. The id "exe" gets the EXE set,
 * "requiem" gets the requiem set, and any other id gets the normal set. bubbleLine checks in
 * priority order: an unexpired tap reaction stored by react, then the avatar's birthday, the
 * user's birthday, an anniversary, a holiday, and finally a time-band line. react and bubbleLine
 * share state through the "pet" preferences keys reaction_line and reaction_until. greetLine
 * follows the same priority, but only in the morning, and it rotates by day rather than by
 * 10-minute slot.
 */
package app.exe.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/** キャラのセリフ。時間帯とアバターでセリフの組が変わる。 */
public class Lines {

    /**
     * Used by react instead of a random EXE reaction when Patterns.effectivePrefix returns "ee_".
     */
    private static final String EXE_REACTION_EMBARRASSED = "クッ、何やってるんだか…。";

    // ─── 通常 ───
    private static final String[] MORNING = {"おはよう！今日もがんばろ♪", "よく眠れた？", "朝ごはん、ちゃんと食べるんだよ"};
    private static final String[] AM = {"お仕事がんばってる？", "水分とるの忘れずにね", "肩の力、抜いてこ"};
    private static final String[] PM = {"お昼食べた？", "少し休憩しよ？", "午後もマイペースにいこ"};
    private static final String[] EVENING = {"今日もお疲れ様！", "あと少し、無理しないで", "夕ごはん何食べるの？"};
    private static final String[] NIGHT = {"ねむいね…", "そろそろ寝よ？", "今日も一日お疲れ様", "Zzz…"};

    // ─── EXE ───
    private static final String[] EXE_MORNING = {"……もう朝か", "よく眠れたか"};
    private static final String[] EXE_AM = {"……静かだな", "邪魔はしない"};
    private static final String[] EXE_PM = {"昼か。何か食え", "腹は減ってないか"};
    private static final String[] EXE_EVENING = {"仕事は終わった。休め"};
    private static final String[] EXE_NIGHT = {"夜だ。寝ろ"};

    // ─── レクイエム ───
    private static final String[] REQUIEM_MORNING = {"おはよう…。レクイエム、まだ眠い…。トマトジュースで目を覚ます…"};
    private static final String[] REQUIEM_AM = {"ん…？ レクイエム、ここにいるよ…", "トマト100%…。レクイエムの宝物…。飲む？"};
    private static final String[] REQUIEM_PM = {"このジュース、冷たくておいしい…。レクイエムの元気の素…", "すぅ…すぅ…。レクイエム、夢の中…トマトのお城…"};
    private static final String[] REQUIEM_EVENING = {"おつかれさま…。今日もよくがんばったね…。レクイエムも…寝る準備"};
    private static final String[] REQUIEM_NIGHT = {"もう夜だよ…。レクイエム、ねむねむ…。おやすみ…", "zzz…。起こさないで…あと5分だけ…"};

    // ─── タップ時の返事（キャラ別） ───
    private static final String[] REACTIONS = {"くすぐったい！", "なあに？", "えへへ", "呼んだ？", "わっ！びっくりした", "もー、いたずらだめだよ", "♪"};
    private static final String[] EXE_REACTIONS = {"……なんだ", "好きにしろ"};
    private static final String[] REQUIEM_REACTIONS = {"つつかれた…。レクイエム、起きてる…たぶん", "ん…？ レクイエム、ここにいるよ…"};

    private static final String[] GREET_MORNING = {"おはよう、たろう。今日もいい日になりますように", "おはよう！よく眠れた？今日もマイペースにいこ", "おはよう、たろう。朝ごはん、食べるんだよ"};
    private static final String[] GREET_NIGHT = {"おやすみ、たろう。今日もお疲れ様", "おやすみ。いい夢見てね", "おやすみ、たろう。明日も一緒だよ"};
    private static final String[] EXE_GREET_MORNING = {"……朝だ。起きろ", "もう朝だ。無理はするな"};
    private static final String[] EXE_GREET_NIGHT = {"夜だ。寝ろ", "今日は終わりだ。休め"};
    private static final String[] REQUIEM_GREET_MORNING = {"おはよう…。レクイエム、まだ眠い…。トマトジュースで目を覚ます…"};
    private static final String[] REQUIEM_GREET_NIGHT = {"もう夜だよ…。レクイエム、ねむねむ…。おやすみ…"};

    /**
     * Both checks re-read Avatars.current on every call, so an avatar change takes effect
     * immediately.
     */
    private static boolean isExe(Context ctx) { return "exe".equals(Avatars.current(ctx).id); }
    private static boolean isRequiem(Context ctx) { return "requiem".equals(Avatars.current(ctx).id); }

    /**
     * A single preferences file holds both the tap reaction state and the bubble toggle.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("pet", Context.MODE_PRIVATE);
    }

    /** バブル(小窓)に出す文。タップの返事があればその間はそれを出し、
     *  それ以外は特別な日・祝日を優先し、普段は10分ごとに時間帯のセリフが変わる。 */
    public static String bubbleLine(Context ctx) {
        long now = System.currentTimeMillis();
        // A reaction is shown only while now is before reaction_until. The default of 0 means no
        // reaction is active, and a missing or empty line falls through to the normal lines.
        if (now < prefs(ctx).getLong("reaction_until", 0L)) {
            String r = prefs(ctx).getString("reaction_line", null);
            if (r != null && !r.isEmpty()) return r;
        }
        boolean exe = isExe(ctx);
        boolean requiem = isRequiem(ctx);

        // アバターの誕生日
        if (Avatars.isAvatarBirthdayToday(ctx)) {
            return Avatars.current(ctx).avatarBirthdayLine;
        }

        // ユーザーの誕生日：アバター別のセリフ
        if (SpecialDays.isBirthdayToday(ctx)) {
            return Avatars.current(ctx).birthdayLine;
        }
        // 記念日
        if (SpecialDays.isAnniversaryToday(ctx)) {
            if (exe) return "今日は「" + SpecialDays.annivLabel(ctx) + "」だそうだな";
            if (requiem) return "今日は「" + SpecialDays.annivLabel(ctx) + "」の日…。おめでとう…";
            return "今日は「" + SpecialDays.annivLabel(ctx) + "」だね。おめでとう♪";
        }
        // 祝日
        String hol = Holidays.name(Calendar.getInstance());
        if (hol != null) {
            if (exe) return "今日は" + hol + "か。休めるなら休め";
            if (requiem) return "今日は" + hol + "…。ゆっくりできる日…？";
            return "今日は" + hol + "。祝日は休みかな？ゆっくりしてね";
        }
        // Counts 10-minute slots since the epoch. For example, now = 1,800,000 ms gives cell 3.
        // The slot count fits in an int.
        int cell = (int) (now / 600000L);
        String[] band = bandLines(ctx);
        // 通常アバターは1枠おきに天気のセリフを出す
        if (!exe && !requiem) {
            String wx = Weather.weatherLine(ctx);
            // The weather line takes only even cells and only when one is available, so normal
            // avatars alternate between weather and time-band lines.
            if (wx != null && cell % 2 == 0) return wx;
        }
        // With AM's 3 lines, cell 3 gives 3 % 3 = 0, the first line. A band with a single line
        // always returns that line.
        return band[cell % band.length];
    }

    private static String[] bandLines(Context ctx) {
        boolean exe = isExe(ctx);
        boolean requiem = isRequiem(ctx);
        // The bands are 5–8 morning, 9–11 AM, 12–16 PM, 17–20 evening, and everything else (21–4)
        // night.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h >= 5 && h < 9) return requiem ? REQUIEM_MORNING : exe ? EXE_MORNING : MORNING;
        if (h >= 9 && h < 12) return requiem ? REQUIEM_AM : exe ? EXE_AM : AM;
        if (h >= 12 && h < 17) return requiem ? REQUIEM_PM : exe ? EXE_PM : PM;
        if (h >= 17 && h < 21) return requiem ? REQUIEM_EVENING : exe ? EXE_EVENING : EVENING;
        return requiem ? REQUIEM_NIGHT : exe ? EXE_NIGHT : NIGHT;
    }

    /** タップ時の返事をランダムに1つ選び、1分間バブルに出るよう保存する */
    public static void react(Context ctx) {
        String line;
        if (isExe(ctx)) {
            if ("ee_".equals(Patterns.effectivePrefix(ctx))) {
                line = EXE_REACTION_EMBARRASSED;
            } else {
                // Math.random is in [0,1), so the truncated product ranges from 0 to length−1.
                line = EXE_REACTIONS[(int) (Math.random() * EXE_REACTIONS.length)];
            }
        } else if (isRequiem(ctx)) {
            line = REQUIEM_REACTIONS[(int) (Math.random() * REQUIEM_REACTIONS.length)];
        } else {
            line = REACTIONS[(int) (Math.random() * REACTIONS.length)];
        }
        // The reaction stays visible in the bubble for 60 seconds after the tap. The apply call
        // writes asynchronously.
        prefs(ctx).edit()
                .putString("reaction_line", line)
                .putLong("reaction_until", System.currentTimeMillis() + 60000L)
                .apply();
    }

    /** 朝(morning=true)または夜の挨拶。朝は誕生日・記念日・祝日の挨拶を優先する。
     *  普段の挨拶は日付ごとに変わる。 */
    public static String greetLine(Context ctx, boolean morning) {
        boolean exe = isExe(ctx);
        boolean requiem = isRequiem(ctx);
        // アバターの誕生日
        if (morning && Avatars.isAvatarBirthdayToday(ctx)) {
            return Avatars.current(ctx).avatarBirthdayLine;
        }
        // ユーザーの誕生日
        if (morning && SpecialDays.isBirthdayToday(ctx)) {
            // Unlike bubbleLine, the normal avatar uses a fixed birthday greeting here instead of
            // its birthdayLine.
            if (exe || requiem) return Avatars.current(ctx).birthdayLine;
            return "おはよう、たろう。お誕生日おめでとう！今日は特別な日だね♪";
        }
        // 記念日
        if (morning && SpecialDays.isAnniversaryToday(ctx)) {
            if (exe) return "今日は「" + SpecialDays.annivLabel(ctx) + "」だそうだな";
            if (requiem) return "今日は「" + SpecialDays.annivLabel(ctx) + "」の日…。おめでとう…";
            return "おはよう、たろう。今日は「" + SpecialDays.annivLabel(ctx) + "」だよ。いい一日にしようね";
        }
        if (morning) {
            String hol = Holidays.name(Calendar.getInstance());
            if (hol != null) {
                if (exe) return "今日は" + hol + "だ。休めるなら休め";
                if (requiem) return "今日は" + hol + "…。ゆっくりできる日…？";
                return "おはよう、たろう。今日は" + hol + "、祝日だよ。休みかな？";
            }
        }
        String[] band;
        if (requiem) band = morning ? REQUIEM_GREET_MORNING : REQUIEM_GREET_NIGHT;
        else if (exe) band = morning ? EXE_GREET_MORNING : EXE_GREET_NIGHT;
        else band = morning ? GREET_MORNING : GREET_NIGHT;
        // For example, day 100 with 3 lines gives 100 % 3 = 1, the second line. With EXE's 2 lines
        // it gives 0, the first.
        int d = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        return band[d % band.length];
    }

    public static boolean isBubbleEnabled(Context ctx) {
        // The bubble is enabled by default until setBubbleEnabled stores a value.
        return prefs(ctx).getBoolean("bubble_enabled", true);
    }

    public static void setBubbleEnabled(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("bubble_enabled", on).apply();
    }
}
