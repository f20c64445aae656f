/*
 * Holds the built-in avatar definitions and picks which one is active, storing every choice in the
 * "pet" SharedPreferences. In fixed mode the stored avatar_id names the avatar. In random mode
 * current() draws one avatar from the pool once per day and caches its id with a day key, so
 * repeated calls on the same day return the same avatar. Pool membership, mode and the fixed id
 * are separate preferences, and turning random mode on clears the cached daily pick. The birthday
 * check reads whichever avatar current() returns.
 */
package app.exe.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Avatar registry, current selection (fixed or random per day) and daytime bands.
 */
public class Avatars {

    /**
     * A daytime band: hours from startHour up to but not including endHourExclusive map to a frame
     * prefix and a label. End values above 24 occur, as in the built-in band 21 to 29.
     */
    public static class Band {
        public final int startHour;
        public final int endHourExclusive;
        public final String prefix;
        public final String label;
        Band(int s, int e, String p, String l) { startHour = s; endHourExclusive = e; prefix = p; label = l; }
    }

    /**
     * Immutable bundle of frame prefixes and lines for one avatar. Any prefix or line may be null
     * when the avatar lacks that behavior, as the built-in entry shows for its alarm, hidden and
     * second wake-loop slots.
     */
    public static class Avatar {
        public final String id;
        public final String name;
        /**
         * Parallel to cycleNames: index i of each array describes the same cycle, so both must
         * keep the same length and order.
         */
        public final String[] cyclePrefixes;
        public final String[] cycleNames;      // display names, one per cycle prefix
        public final Band[] bands;
        public final String landPrefix;
        public final String alarmPrefix;
        public final String birthdayPrefix;
        public final String birthdayLine;
        public final String[] tapPrefixes;
        public final String[] tapLines;
        public final String rareTapPrefix;
        public final String rareTapLine;
        public final String hiddenPrefix;
        public final String hiddenLine;
        public final String wakeLoopPrefix;
        public final String wakeLoopLine;
        public final String wakeLoopLine2;
        public final String wakeStopPrefix;
        public final String wakeStopLine;
        public final String sleepPrefix;
        public final int avatarBirthMonth;     // 1-12; 0 = no birthday
        public final int avatarBirthDay;
        public final String avatarBirthdayLine;

        /**
         * Arguments are purely positional and many share the type String, so a misplaced argument
         * still compiles; the static block below must follow this exact order.
         */
        Avatar(String id, String name, String[] cyclePrefixes, String[] cycleNames, Band[] bands,
               String landPrefix, String alarmPrefix, String birthdayPrefix, String birthdayLine,
               String[] tapPrefixes, String[] tapLines, String rareTapPrefix, String rareTapLine, String hiddenPrefix,
               String hiddenLine, String wakeLoopPrefix, String wakeLoopLine, String wakeLoopLine2, String wakeStopPrefix,
               String wakeStopLine, String sleepPrefix, int avatarBirthMonth, int avatarBirthDay, String avatarBirthdayLine) {
            this.id = id; this.name = name; this.cyclePrefixes = cyclePrefixes; this.cycleNames = cycleNames;
            this.bands = bands; this.landPrefix = landPrefix; this.alarmPrefix = alarmPrefix;
            this.birthdayPrefix = birthdayPrefix; this.birthdayLine = birthdayLine;
            this.tapPrefixes = tapPrefixes; this.tapLines = tapLines;
            this.rareTapPrefix = rareTapPrefix; this.rareTapLine = rareTapLine; this.hiddenPrefix = hiddenPrefix; this.hiddenLine = hiddenLine;
            this.wakeLoopPrefix = wakeLoopPrefix; this.wakeLoopLine = wakeLoopLine; this.wakeLoopLine2 = wakeLoopLine2; this.wakeStopPrefix = wakeStopPrefix; this.wakeStopLine = wakeStopLine;
            this.sleepPrefix = sleepPrefix; this.avatarBirthMonth = avatarBirthMonth; this.avatarBirthDay = avatarBirthDay; this.avatarBirthdayLine = avatarBirthdayLine;
        }
    }

    // ---- Built-in avatars (add additional avatars to this list) ---------------------
    private static final List<Avatar> ALL = new ArrayList<>();
    static {
        // Arguments follow the constructor order. The trailing 0, 0, null gives this avatar no
        // birthday of its own, so isAvatarBirthdayToday always returns false for it.
        ALL.add(new Avatar(
                "exe", "Exe（エクス）",
                new String[]{"ex_", "ee_", "es_", "et_", "eh_", "ea_", "ei_", "en_", "ey_", "ec_"},
                new String[]{"通常", "照れ（弱弱弱）", "ねむねむ", "端末チェック", "ホログラム操作",
                        "腕組み", "ため息", "指鳴らし", "あくび我慢", "爪カチカチ"},
                new Band[]{ new Band(21, 29, "es_", "ねむねむ（夜）") },
                "ex_",
                null,
                "eb_", "誕生日か。……おめでとう",
                new String[]{"xan_", "xig_", "xsg_", "xsy_"},
                new String[]{
                        "……鬱陶しい",
                        "………",
                        "はぁ…好きにしろ",
                        "クッ、何やってるんだか…。",
                },
                // rare tap / hidden / wake loop / wake stop
                "xwp_",
                "……で、何の用だ",
                null, null,
                "xwl_", "起きろ……俺は寝る", null,
                "xws_", "…起きたな。じゃあ俺は寝る",
                "es_", 0, 0, null
        ));
    }

    /**
     * Returns the registry list itself, not a copy; current() also uses this list as its fallback
     * pool.
     */
    public static List<Avatar> all() { return ALL; }

    /**
     * Linear search by exact id that returns null when nothing matches; callers in this class turn
     * that null into a fallback.
     */
    public static Avatar byId(String id) {
        for (Avatar a : ALL) if (a.id.equals(id)) return a;
        return null;
    }

    // ---- Selection / state ------------------------------------------
    /** The chosen avatar regardless of mode; falls back to the first avatar. */
    public static Avatar fixed(Context ctx) {
        // A stored id that no longer matches any avatar makes byId return null, and ALL.get(0)
        // then keeps the result non-null.
        Avatar a = byId(prefs(ctx).getString("avatar_id", "exe"));
        return a != null ? a : ALL.get(0);
    }

    /** Today's avatar (fixed mode = fixed(ctx) / random mode = one random pick from the pool per day). */
    public static Avatar current(Context ctx) {
        if (!isRandomMode(ctx)) return fixed(ctx);
        SharedPreferences sp = prefs(ctx);
        String key = dayKey();
        String cachedId = sp.getString("avatar_day_id", null);
        Avatar cached = cachedId != null ? byId(cachedId) : null;
        boolean sameDay = key.equals(sp.getString("avatar_day_key", ""));
        // Draws a new pick when the day key has changed, the stored id no longer resolves, or the
        // cached avatar was removed from the pool; otherwise the same avatar is returned all day.
        if (!sameDay || cached == null || !inPool(ctx, cached.id)) {
            List<Avatar> pool = new ArrayList<>();
            for (Avatar x : ALL) if (inPool(ctx, x.id)) pool.add(x);
            // If every avatar is excluded, the whole registry serves as the pool, so current()
            // never returns null; today's pick from it then stays for the day.
            if (pool.isEmpty()) {
                if (cached != null && sameDay) return cached;
                pool = ALL;
            }
            // Math.random() is in [0,1), so the product floors to an index from 0 to size-1; with
            // 3 avatars, 0.7 gives index 2.
            cached = pool.get((int) (Math.random() * pool.size()));
            // Key and id are written together so the next call sees a matching pair; apply()
            // updates the in-memory prefs at once.
            sp.edit().putString("avatar_day_key", key).putString("avatar_day_id", cached.id).apply();
        }
        return cached;
    }

    public static void setCurrent(Context ctx, String id) {
        prefs(ctx).edit().putString("avatar_id", id).apply();
    }

    public static boolean isRandomMode(Context ctx) {
        return "random".equals(prefs(ctx).getString("avatar_mode", "fixed"));
    }

    public static void setRandomMode(Context ctx, boolean on) {
        SharedPreferences.Editor e = prefs(ctx).edit().putString("avatar_mode", on ? "random" : "fixed");
        // Dropping the cached pick makes the next current() draw afresh instead of reusing a pick
        // from an earlier random session.
        if (on) e.remove("avatar_day_key").remove("avatar_day_id");
        e.apply();
    }

    /** Included-in-rotation toggle. Default = included. */
    public static boolean inPool(Context ctx, String id) {
        // A missing key means included, so new avatars join the rotation without any setup.
        return prefs(ctx).getBoolean("avatar_pool_" + id, true);
    }

    public static void setInPool(Context ctx, String id, boolean on) {
        prefs(ctx).edit().putBoolean("avatar_pool_" + id, on).apply();
    }

    /** "yyyy-mm-dd" of the current day; the day rolls over at 5 AM. */
    private static String dayKey() {
        Calendar c = Calendar.getInstance();
        // Hours 0 to 4 count as the previous day: at 02:00 the key names yesterday, so the daily
        // pick only changes at 05:00.
        if (c.get(Calendar.HOUR_OF_DAY) < 5) c.add(Calendar.DAY_OF_YEAR, -1);
        // Calendar months are zero-based, hence +1; zero padding keeps every key the same width
        // for plain string comparison.
        return String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Is today the current avatar's own birthday (and does it have a birthday line). */
    public static boolean isAvatarBirthdayToday(Context ctx) {
        Avatar a = current(ctx);
        // A month of 0 or less, or a missing line, means the avatar has no birthday.
        if (a.avatarBirthMonth <= 0 || a.avatarBirthdayLine == null) return false;
        Calendar c = Calendar.getInstance();
        // Uses the plain calendar date, not the 5 AM-shifted day key, so between midnight and
        // 05:00 it can disagree with the day that current() has cached.
        return (c.get(Calendar.MONTH) + 1) == a.avatarBirthMonth && c.get(Calendar.DAY_OF_MONTH) == a.avatarBirthDay;
    }

    private static SharedPreferences prefs(Context ctx) {
        // All state lives in the same "pet" preference file that the other helpers use.
        return ctx.getSharedPreferences("pet", Context.MODE_PRIVATE);
    }
}
