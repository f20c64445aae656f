/*
 * Tests Weather against a local ForecastServer, started on a free port before each test and
 * stopped after it, with data from stubs/open-meteo/places.csv. The fetch tests point the
 * weather_url preference at a path on that server and wait for the background fetch to end. The
 * line tests skip the network and write a cache entry for today straight into the "pet"
 * preferences.
 */
package app.exe.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import openmeteo.ForecastServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("pet", 0);
    private HttpServer server;
    private String base;

    @Before
    public void startStandIn() throws Exception {
        // Port 0 lets the server pick a free port, which is read back from its address to build
        // the base URL.
        server = ForecastServer.start(0, Path.of("stubs/open-meteo/places.csv"));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopStandIn() { server.stop(0); }

    /** Points the setting at a path of the stand-in, fetches, and waits until the fetch thread has ended. */
    private void fetchFrom(String path) throws InterruptedException {
        prefs.edit().putString("weather_url", base + path).apply();
        Weather.maybeFetch(app);
        // FETCHING is a private static flag read by reflection. The loop waits while it is set, up
        // to 100 times 50 ms (about 5 s), and a further 50 ms pause follows once it is clear.
        AtomicBoolean fetching = ReflectionHelpers.getStaticField(Weather.class, "FETCHING");
        for (int i = 0; i < 100 && fetching.get(); i++) Thread.sleep(50);
        Thread.sleep(50);
    }

    @Test
    public void fetchFromTheSettingCachesTodayAndGivesItsLine() throws Exception {
        fetchFrom("/v1/forecast");
        assertTrue(Weather.hasFresh(app));
        // Tokyo, the position without location permission: code 1, 24.6 / 13.8 degrees, 10 %.
        assertEquals(25, Weather.maxTemp(app));
        assertEquals(14, Weather.minTemp(app));
        assertEquals(1, Weather.code(app));
        assertEquals(10, Weather.precipProb(app));
        assertEquals("今日は気温差が大きい日。羽織るものがあると安心だよ", Weather.weatherLine(app));
    }

    @Test
    public void answerOtherThan200CachesNothingAndNextCallTriesAgain() throws Exception {
        // The server answers an unknown path with 404, so nothing is cached and maxTemp reports
        // Integer.MIN_VALUE; a later fetch from the right path must still succeed.
        fetchFrom("/v1/nowhere");
        assertFalse(Weather.hasFresh(app));
        assertEquals(Integer.MIN_VALUE, Weather.maxTemp(app));
        fetchFrom("/v1/forecast");
        assertTrue(Weather.hasFresh(app));
    }

    private String lineFor(int code, int max, int min, int precip) {
        // The entry is dated today in yyyy-MM-dd form and marked weather_ok, so the asserts can
        // expect weatherLine to answer from exactly these values.
        prefs.edit().putString("weather_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))
                .putBoolean("weather_ok", true).putInt("weather_code", code).putInt("weather_max", max)
                .putInt("weather_min", min).putInt("weather_precip", precip).apply();
        return Weather.weatherLine(app);
    }

    @Test
    public void weatherLineOrderRainHeatColdGap() {
        String rain = "今日は雨かも。傘、忘れずにね";
        // The pairs trace the order. A rain code alone, or a precipitation chance of 70, gives the
        // rain line, while 69 falls through to heat. Maximums of 35 and 31 give two different heat
        // lines, and a maximum of 18 gives the cold line. A spread of 10 degrees gives the gap
        // line, while 9 gives the plain line.
        assertEquals(rain, lineFor(61, 35, 20, 10));
        assertEquals(rain, lineFor(1, 35, 20, 70));
        assertEquals("今日は35度まで上がるって。水分しっかりとって！", lineFor(1, 35, 20, 69));
        assertEquals("今日は暑いよ（31度）。水分とるの忘れずにね", lineFor(2, 31, 29, 0));
        assertEquals("今日は冷えるよ（18度）。暖かくしてね", lineFor(3, 18, 2, 0));
        assertEquals("今日は気温差が大きい日。羽織るものがあると安心だよ", lineFor(3, 25, 15, 0));
        assertEquals("今日は25度くらい。いい日になるといいね", lineFor(3, 25, 16, 0));
    }
}
