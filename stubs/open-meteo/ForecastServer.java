/*
 * Stand-in for the Open-Meteo forecast API, which no machine here can reach; own code on the
 * JDK's HTTP server. It answers GET /v1/forecast with latitude, longitude, daily, forecast_days
 * and timezone: for each daily variable asked for, an array of forecast_days values of the place
 * in places.csv nearest to the asked position. Anything else gets an error status with a reason.
 *
 * Run: java stubs/open-meteo/ForecastServer.java [port] [places.csv]   (default 8089)
 * Then point the app at it: "weather_url" = http://127.0.0.1:8089/v1/forecast in the "pet" preferences.
 */
package openmeteo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ForecastServer {

    /** One place: its position and, per variable, the values for each day from today. */
    static final class Place {
        final String name;
        final double lat, lon;
        final Map<String, List<String>> daily = new LinkedHashMap<>();
        Place(String name, double lat, double lon) { this.name = name; this.lat = lat; this.lon = lon; }
    }

    private final List<Place> places;

    ForecastServer(List<Place> places) { this.places = places; }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/open-meteo/places.csv");
        HttpServer s = start(port, data);
        System.out.println("forecast stand-in on http://127.0.0.1:" + s.getAddress().getPort() + "/v1/forecast");
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one); stop it with HttpServer.stop. */
    public static HttpServer start(int port, Path data) throws IOException {
        ForecastServer f = new ForecastServer(load(data));
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", f::handle);
        s.start();
        return s;
    }

    static List<Place> load(Path data) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String l : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!l.isBlank() && !l.startsWith("#")) lines.add(l.trim());
        }
        String[] head = lines.get(0).split(",");
        Map<String, Place> byName = new LinkedHashMap<>();
        for (String l : lines.subList(1, lines.size())) {
            String[] c = l.split(",");
            Place p = byName.computeIfAbsent(c[0],
                    n -> new Place(n, Double.parseDouble(c[1]), Double.parseDouble(c[2])));
            for (int i = 3; i < head.length; i++) {
                Double.parseDouble(c[i]);   // a value that is not a number is refused at load
                p.daily.computeIfAbsent(head[i], k -> new ArrayList<>()).add(c[i]);
            }
        }
        return new ArrayList<>(byName.values());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"GET".equals(ex.getRequestMethod())) { send(ex, 405, error("method not allowed")); return; }
            if (!"/v1/forecast".equals(ex.getRequestURI().getPath())) { send(ex, 404, error("not found")); return; }
            send(ex, 200, forecast(query(ex.getRequestURI().getRawQuery())));
        } catch (IllegalArgumentException e) {
            send(ex, 400, error(e.getMessage()));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    String forecast(Map<String, String> q) {
        double lat = number(q, "latitude"), lon = number(q, "longitude");
        if (lat < -90 || lat > 90 || lon < -180 || lon > 180) throw new IllegalArgumentException("position out of range");
        int days = q.containsKey("forecast_days") ? (int) number(q, "forecast_days") : 7;
        if (!q.containsKey("daily")) throw new IllegalArgumentException("daily is required");
        if (!q.containsKey("timezone")) throw new IllegalArgumentException("timezone is required");
        // The values come from the nearest listed place, not from a forecast computed for the
        // exact position as Open-Meteo gives.
        Place p = nearest(lat, lon);
        int known = p.daily.values().iterator().next().size();
        if (days < 1 || days > known) throw new IllegalArgumentException("forecast_days must be between 1 and " + known);
        StringBuilder time = new StringBuilder();
        // The dates start at LocalDate.now() in the server's own zone, and the timezone parameter
        // is only echoed back. Open-Meteo gives the dates of the requested zone and resolves
        // "auto" to a zone name.
        for (int d = 0; d < days; d++) time.append(d == 0 ? "" : ",").append('"').append(LocalDate.now().plusDays(d)).append('"');
        StringBuilder daily = new StringBuilder("\"time\":[" + time + "]");
        for (String var : q.get("daily").split(",")) {
            List<String> v = p.daily.get(var);
            if (v == null) throw new IllegalArgumentException("unknown daily variable " + var);
            daily.append(",\"").append(var).append("\":[").append(String.join(",", v.subList(0, days))).append(']');
        }
        // The answer carries a "place" field that Open-Meteo does not send. It also leaves out
        // fields such as daily_units, elevation and utc_offset_seconds that Open-Meteo includes.
        return "{\"latitude\":" + p.lat + ",\"longitude\":" + p.lon + ",\"place\":\"" + p.name
                + "\",\"timezone\":\"" + q.get("timezone") + "\",\"daily\":{" + daily + "}}";
    }

    private static double number(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null) throw new IllegalArgumentException(key + " is required");
        try { return Double.parseDouble(v); }
        catch (NumberFormatException e) { throw new IllegalArgumentException(key + " is not a number"); }
    }

    /** The place with the shortest great-circle distance to the position. */
    Place nearest(double lat, double lon) {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : places) {
            double dLat = Math.toRadians(p.lat - lat), dLon = Math.toRadians(p.lon - lon);
            double h = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLon / 2), 2);
            if (h < bestD) { bestD = h; best = p; }
        }
        return best;
    }

    private static String error(String reason) { return "{\"error\":true,\"reason\":\"" + reason + "\"}"; }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
