/*
 * Turns a tap on the pet into either a short pose animation with a speech line or, when no pose
 * applies, an expression change plus a bubble reaction. onTap reads a pruned tap-time log, picks a
 * hidden, rare or normal pose, and stores the chosen prefix and end times in the shared "pet"
 * preferences. The animation service polls isActive and activePrefix each tick to see whether a
 * reaction pose is playing. frameCount gives the pose length and also confirms that a pose has
 * drawables.
 */
package app.exe.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * タップへのリアクション。タップを検知して対応ポーズを再生し、キャラが持つ
 * 「タッチ時の台詞」から1つ選んでバブルに出す。
 * 一部のアバターはレアポーズ／隠しポーズを持つ: 高速タップや極低確率で出現し、その
 * ときは専用の台詞に切り替わる。
 *
 * 再生中のポーズは tap_prefix / tap_until、台詞は reaction_line / reaction_until に保存する。
 *
 * タップの窓内回数はタップごとに時刻を追記するカンマ区切りのタイムスタンプ列で管理
 * する（tap_log）。古い時刻は onTap のたびに間引く。
 */
public class TapReactions {
    /** この窓（ミリ秒）内に {@link #RAPID_TAP_COUNT} 回タップされたら「連打」とみなしてレアポーズが出る。 */
    public static final long RAPID_WINDOW_MS = 3000;
    /** 連打とみなすタップ回数。 */
    public static final int RAPID_TAP_COUNT = 5;
    /** 隠しポーズが出現する確率（毎タップ、他の判定より先に抽選）。 */
    public static final double HIDDEN_PROBABILITY = 0.01;
    /** ポーズの再生終了後も台詞を出しておく猶予 */
    public static final long LINE_GRACE_MS = 4000;

    /** タップログの保持上限（これより古い時刻は破棄する） */
    private static final long LOG_KEEP_MS = 10_000;

    // 接頭辞ごとのフレーム数はキャッシュ
    private static final Map<String, Integer> FRAME_COUNTS = new HashMap<>();

    private static SharedPreferences prefs(Context ctx) { return ctx.getSharedPreferences("pet", Context.MODE_PRIVATE); }

    /** このアバターがタップ時のポーズを1つでも持つか */
    public static boolean hasPool(Context ctx) {
        // A pool exists if any of the three sources is set; the normal pool also needs at least
        // one entry.
        Avatars.Avatar a = Avatars.current(ctx);
        return (a.tapPrefixes != null && a.tapPrefixes.length > 0)
                || a.rareTapPrefix != null
                || a.hiddenPrefix != null;
    }

    /**
     * タップイベントから呼ぶ。
     * 連打・極低確率の条件を満たせばレアポーズ／隠しポーズ、なければ通常タップ
     * ポーズ＋その台詞を選ぶ。再生できるポーズが無ければ表情サイクルを進めて
     * ふきだしリアクションを出す。
     */
    public static void onTap(Context ctx) {
        Avatars.Avatar a = Avatars.current(ctx);
        long now = System.currentTimeMillis();

        // タップログに追記し、窓内のタップ数を数える（保持上限より古い時刻は readLog で間引き済み）
        List<Long> log = readLog(ctx, now);
        // The current tap counts too, so the fifth tap inside the window already qualifies: taps
        // at 0, 0.5, 1.0, 1.5 and 2.0 s give recent = 5.
        log.add(now);
        int recent = 0;
        for (long t : log) {
            if (now - t <= RAPID_WINDOW_MS) recent++;
        }

        // どのポーズ／台詞を再生するか決める
        double roll = Math.random();
        // Each branch also requires frameCount > 0, so a hidden or rare pose without drawables
        // falls through to the next branch instead.
        String prefix = null;
        String line = null;
        boolean rapid = false;
        // 隠しポーズ…極低確率
        if (a.hiddenPrefix != null && roll < HIDDEN_PROBABILITY
                && frameCount(ctx, a.hiddenPrefix) > 0) {
            prefix = a.hiddenPrefix;
            line = a.hiddenLine;
        // レアポーズ…直近窓内のタップが連打数に達したとき
        } else if (a.rareTapPrefix != null && recent >= RAPID_TAP_COUNT
                && frameCount(ctx, a.rareTapPrefix) > 0) {
            prefix = a.rareTapPrefix;
            line = a.rareTapLine;
            rapid = true;
        // 通常タップ…通常プールからランダム（その台詞も同じ選択に結びつける）
        } else if (a.tapPrefixes != null && a.tapPrefixes.length > 0) {
            // Pose and line share index k; if the picked pose has no frames, no other normal pose
            // is tried and the fallback below runs.
            int k = (int) (Math.random() * a.tapPrefixes.length);
            if (frameCount(ctx, a.tapPrefixes[k]) > 0) {
                prefix = a.tapPrefixes[k];
                line = a.tapLines[k];
            }
        }

        // Without the reset, every further tap within three seconds would trigger the rare pose
        // again; now five fresh taps are needed.
        if (rapid) log.clear();     // 連打が発動したらカウントをリセット

        // The pruned log is written back even when no pose is chosen, so old entries never pile
        // up.
        writeLog(ctx, log);

        // 再生するポーズが無ければ表情サイクルを進め、ふきだしリアクションを出して終了
        if (prefix == null) {
            Patterns.cycle(ctx);
            Lines.react(ctx);
            return;
        }

        // 専用ポーズを再生する：フレーム数×50ms の間ポーズ、その後猶予分まで台詞を出す
        long durationMs = (long) frameCount(ctx, prefix) * 50;
        prefs(ctx).edit()
                .putString("tap_prefix", prefix)
                .putLong("tap_until", now + durationMs)
                .putString("reaction_line", line == null ? "" : line)
                .putLong("reaction_until", now + durationMs + LINE_GRACE_MS)
                .apply();
    }

    /** 今再生中のリアクションポーズのフレーム接頭辞（終了していれば null） */
    public static String activePrefix(Context ctx) {
        if (!isActive(ctx)) return null;
        return prefs(ctx).getString("tap_prefix", null);
    }

    /** リアクションポーズの再生中か */
    public static boolean isActive(Context ctx) {
        // With no tap ever recorded the default 0 makes this false.
        return System.currentTimeMillis() < prefs(ctx).getLong("tap_until", 0);
    }

    /** 接頭辞に続く連番 drawable（001〜最大200）の数を数える。結果はキャッシュする */
    public static int frameCount(Context ctx, String prefix) {
        // Counts are kept in a static map for the life of the process, including 0 for prefixes
        // with no frames.
        Integer c = FRAME_COUNTS.get(prefix);
        if (c != null) return c;
        int n = 0;
        for (int i = 1; i <= 200; i++) {
            String name = String.format("%s%03d", prefix, i);
            // Counting stops at the first missing number: foo001 to foo012 present and foo013
            // missing gives 12 even if foo014 exists.
            if (ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName()) == 0) break;
            n = i;
        }
        FRAME_COUNTS.put(prefix, n);
        return n;
    }

    /** 窓内判定のためログを {@link #LOG_KEEP_MS} で間引いて読み出す */
    private static List<Long> readLog(Context ctx, long now) {
        List<Long> out = new ArrayList<>();
        String s = prefs(ctx).getString("tap_log", "");
        if (s == null || s.isEmpty()) return out;
        for (String part : s.split(",")) {
            try {
                long t = Long.parseLong(part.trim());
                // Entries older than LOG_KEEP_MS and unparsable parts are dropped here.
                if (now - t <= LOG_KEEP_MS) out.add(t);
            } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    private static void writeLog(Context ctx, List<Long> log) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < log.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(log.get(i));
        }
        prefs(ctx).edit().putString("tap_log", sb.toString()).apply();
    }
}
