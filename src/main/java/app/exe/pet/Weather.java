/*
 * Fetches today's forecast for the last known location, or a fixed default, and caches
 * temperatures, weather code and precipitation chance in the "pet" preferences under today's date.
 * maybeFetch may be called often, but it starts at most one background thread and only when
 * today's data is missing. hasFresh and the getters read the cache, and weatherLine turns it into
 * one bubble sentence. A failed fetch writes nothing, so the next maybeFetch simply tries again.
 */
package app.exe.pet;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Open-Meteo でその日の最高／最低気温と天気・降水確率を取得して、
 * 日付つきでキャッシュする（その日の分が取れていれば取り直さない）。
 *
 * 取得は別スレッドで行い、多重には走らせない。
 * 失敗したときは何もせず、次の {@link #maybeFetch} でまた試す。
 */
public class Weather {
    private static SharedPreferences prefs(Context ctx) { return ctx.getSharedPreferences("pet", Context.MODE_PRIVATE); }

    public static boolean isEnabled(Context ctx) { return prefs(ctx).getBoolean("weather_enabled", true); }
    public static void setEnabled(Context ctx, boolean on) { prefs(ctx).edit().putBoolean("weather_enabled", on).apply(); }

    /** The forecast endpoint; the "weather_url" setting points it elsewhere. */
    private static final String DEF_URL = "https://api.open-meteo.com/v1/forecast";
    private static final double DEF_LAT = 35.6762;   // 東京
    private static final double DEF_LON = 139.6503;
    private static final AtomicBoolean FETCHING = new AtomicBoolean(false);

    /**
     * The key uses the device's default time zone, so the cache turns stale at local midnight.
     */
    private static String todayKey() { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); }

    public static boolean hasFresh(Context ctx) {
        // weather_ok is written true only together with the date, so both checks pass only after a
        // successful fetch today.
        return todayKey().equals(prefs(ctx).getString("weather_date", "")) && prefs(ctx).getBoolean("weather_ok", false);
    }
    /**
     * Integer.MIN_VALUE and -1 mark values that were never fetched or that the forecast lacked.
     */
    public static int maxTemp(Context ctx) { return prefs(ctx).getInt("weather_max", Integer.MIN_VALUE); }
    public static int minTemp(Context ctx) { return prefs(ctx).getInt("weather_min", Integer.MIN_VALUE); }
    public static int code(Context ctx) { return prefs(ctx).getInt("weather_code", -1); }
    public static int precipProb(Context ctx) { return prefs(ctx).getInt("weather_precip", -1); }

    /** 雨か（天気コード51-67／71-77／80-99、または降水確率が70%以上） */
    public static boolean isRainy(Context ctx) {
        int c = code(ctx);
        if (c >= 51 && c <= 67) return true;
        if (c >= 71 && c <= 77) return true;
        if (c >= 80 && c <= 99) return true;
        // An unknown code of -1 matches no range and an unknown probability of -1 is below 70, so
        // missing data never counts as rain.
        return precipProb(ctx) >= 70;
    }

    /** 今日の天気に合わせた一言。無ければ null。
        優先度順に最初に当たったものを返す: 雨／猛暑／真夏／冷え込み／寒暖差
        （そのどれでもなければ、当たり障りのない総合コメント） */
    public static String weatherLine(Context ctx) {
        if (!hasFresh(ctx)) return null;
        int max = maxTemp(ctx), min = minTemp(ctx);
        if (max == Integer.MIN_VALUE) return null;
        // The first match wins. With max 35 and no rain the heat warning is returned; with max 25
        // and min 14 the 11-degree gap gives the layering advice.
        if (isRainy(ctx)) return "今日は雨かも。傘、忘れずにね";
        if (max >= 34) return "今日は" + max + "度まで上がるって。水分しっかりとって！";
        if (max >= 30) return "今日は暑いよ（" + max + "度）。水分とるの忘れずにね";
        if (max <= 18) return "今日は冷えるよ（" + max + "度）。暖かくしてね";
        // The sentinel check keeps max - min from being computed against Integer.MIN_VALUE.
        if (min != Integer.MIN_VALUE && max - min >= 10) return "今日は気温差が大きい日。羽織るものがあると安心だよ";
        return "今日は" + max + "度くらい。いい日になるといいね";
    }

    /** キャッシュが今日分でなければ、バックグラウンドで取りに行く（多重起動しない）。即return */
    public static void maybeFetch(Context ctx) {
        if (!isEnabled(ctx)) return;
        if (hasFresh(ctx)) return;
        // compareAndSet lets only one caller start a thread; the finally block clears the flag
        // even if the fetch throws.
        if (!FETCHING.compareAndSet(false, true)) return;
        new Thread(() -> {
            try { fetchNow(ctx); } finally { FETCHING.set(false); }
        }, "weather-fetch").start();
    }

    private static void fetchNow(Context ctx) {
        double[] pos = locate(ctx);
        // Locale.US keeps a dot as the decimal separator in the coordinates. forecast_days=1 and
        // timezone=auto make each daily array hold a single entry for the local day at that
        // position.
        String urlStr = prefs(ctx).getString("weather_url", DEF_URL) + String.format(Locale.US,
                "?latitude=%.4f&longitude=%.4f"
                + "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max"
                + "&forecast_days=1&timezone=auto", pos[0], pos[1]);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            // A non-200 status returns before anything is written.
            if (conn.getResponseCode() != 200) return;
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String ln;
            while ((ln = r.readLine()) != null) sb.append(ln);
            r.close();
            JSONObject daily = new JSONObject(sb.toString()).getJSONObject("daily");
            // 天気コードは weather_code が無ければ weathercode を読む
            int code = firstInt(daily, "weather_code", "weathercode");
            // A missing temperature is stored as Integer.MIN_VALUE, the mark of an unknown value.
            double hi = firstDouble(daily, "temperature_2m_max"), lo = firstDouble(daily, "temperature_2m_min");
            int max = Double.isNaN(hi) ? Integer.MIN_VALUE : (int) Math.round(hi);
            int min = Double.isNaN(lo) ? Integer.MIN_VALUE : (int) Math.round(lo);
            // Passing null as the alternative skips the fallback key; a missing probability is
            // stored as -1.
            int precip = firstInt(daily, "precipitation_probability_max", null);
            prefs(ctx).edit()
                    .putString("weather_date", todayKey())
                    .putBoolean("weather_ok", true)
                    .putInt("weather_max", max)
                    .putInt("weather_min", min)
                    .putInt("weather_code", code)
                    .putInt("weather_precip", precip)
                    .apply();
        } catch (Exception ignored) {
            // ネットワーク無し／解析失敗時は何もしない（次の maybeFetch でまた試す）
        } finally {
            // disconnect runs on every path, including early returns and exceptions.
            if (conn != null) conn.disconnect();
        }
    }

    private static int firstInt(JSONObject daily, String key, String alt) {
        try {
            JSONArray a = daily.optJSONArray(key);
            if (a == null && alt != null) a = daily.optJSONArray(alt);
            // Returns -1 when neither key exists, the array is empty or the value cannot be read
            // as an int.
            return (a == null || a.length() == 0) ? -1 : a.getInt(0);
        } catch (Exception e) { return -1; }
    }
    private static double firstDouble(JSONObject daily, String key) {
        try {
            JSONArray a = daily.optJSONArray(key);
            return (a == null || a.length() == 0) ? Double.NaN : a.getDouble(0);
        } catch (Exception e) { return Double.NaN; }
    }

    /** 最後に分かっている位置を使う（権限なし・未取得なら既定＝東京）。新規計測はしない */
    private static double[] locate(Context ctx) {
        try {
            if (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) {
                    Location best = null;
                    for (String p : lm.getProviders(true)) {
                        Location l = lm.getLastKnownLocation(p);
                        // Keeps the fix with the newest timestamp across all enabled providers.
                        if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                    }
                    if (best != null) return new double[]{best.getLatitude(), best.getLongitude()};
                }
            }
        } catch (Exception ignored) {}
        // Reached when permission is missing, no provider has a fix or any call throws.
        return new double[]{DEF_LAT, DEF_LON};
    }
}
