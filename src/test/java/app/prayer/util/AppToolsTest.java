/*
 * Tests AppTools in three ways. Weather data must survive a save and load under a widget key, and
 * the zmanim calendar built from it is checked. Cities must be found by English name, Hebrew name,
 * coordinates and stored string. The fetch path through WeatherFetcher and HttpClient is run
 * against a local HTTP server started by WeatherStandIn. That last test passes the server address
 * and the day through the system properties weather.url and weather.date, and clears both in
 * finally so later tests never see them.
 */
package app.prayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import app.obnolix.City;
import app.obnolix.CityList;
import app.obnolix.GeoLocation;
import app.obnolix.HttpClient;
import app.obnolix.ObnolixCalendar;
import app.obnolix.WeatherData;
import app.obnolix.WeatherFetcher;
import app.obnolix.ZmanType;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.Calendar;
import java.util.TimeZone;

import stub.weather.WeatherStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppToolsTest {

    /**
     * Robolectric's application context, under which weather is saved and loaded.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void weatherIsSavedAndLoadedUnderItsKeyAndGivesTheZmanim() throws Exception {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
        time.setTimeInMillis(1718940000000L);
        // The constructor fills the coordinates, altitude, humidity, pressure, clouds, country,
        // sunrise, sunset and sky text that the assertions read back. Temperatures and wind speed
        // are set afterwards on the nested main and wind objects.
        WeatherData w = new WeatherData(0, "", "02d", "Jerusalem", "he", time, 0, 290, 31.769039, 35.216331, 754,
                48, 1012, 0, 0, 20, "IL", 1718937258, 1718988467, 0, "Clouds", "few clouds");
        w.main.temp = 24.56;
        w.main.tempMin = 21.5;
        w.main.tempMax = 28.25;
        w.wind.speed = 3.6;
        // Before any save the key gives null. After saving under TimesWidget, the WeatherWidget
        // key must still give null, so records are kept apart by key.
        assertNull(AppTools.loadWeather(context, "TimesWidget"));
        AppTools.saveWeather(context, w, "TimesWidget");
        assertNull(AppTools.loadWeather(context, "WeatherWidget"));

        // Every field must come back equal. This includes both the instant and the time zone of
        // main.time, so the stored form keeps the zone and not only the millis.
        WeatherData r = AppTools.loadWeather(context, "TimesWidget");
        assertEquals("Jerusalem", r.name);
        assertEquals(31.769039, r.coord.lat, 0);
        assertEquals(35.216331, r.coord.lon, 0);
        assertEquals(754, r.coord.altitude, 0);
        assertEquals("IL", r.sys.country);
        assertEquals(1718937258, r.sys.sunrise);
        assertEquals(1718988467, r.sys.sunset);
        assertEquals(24.56, r.main.temp, 0);
        assertEquals(21.5, r.main.tempMin, 0);
        assertEquals(28.25, r.main.tempMax, 0);
        assertEquals(48, r.main.humidity, 0);
        assertEquals(1012, r.main.pressure, 0);
        assertEquals(time.getTimeInMillis(), r.main.time.getTimeInMillis());
        assertEquals(time.getTimeZone(), r.main.time.getTimeZone());
        assertEquals(3.6, r.wind.speed, 0);
        assertEquals(290, r.wind.deg, 0);
        assertEquals(20, r.clouds.all);
        assertEquals("Clouds", r.weather.get(0).main);
        assertEquals("few clouds", r.weather.get(0).description);
        assertEquals("02d", r.weather.get(0).icon);

        // Netz is 4 minutes before the saved sunrise, Shkiya 4 minutes after the saved sunset.
        ObnolixCalendar zmanim = AppTools.buildZmanCalendar(context, r);
        // Expected times come from a default-zone Calendar at the saved epoch seconds shifted by
        // 240 s (4 minutes), times 1000 for millis. For example, sunrise 1718937258 becomes
        // 1718937018. Only hours and minutes are compared, so seconds may differ.
        Calendar netz = Calendar.getInstance();
        netz.setTimeInMillis((1718937258L - 240) * 1000);
        assertEquals(netz.get(Calendar.HOUR_OF_DAY), zmanim.getEntry(ZmanType.Netz).getHours());
        assertEquals(netz.get(Calendar.MINUTE), zmanim.getEntry(ZmanType.Netz).getMinutes());
        Calendar shkiya = Calendar.getInstance();
        shkiya.setTimeInMillis((1718988467L + 240) * 1000);
        assertEquals(shkiya.get(Calendar.HOUR_OF_DAY), zmanim.getEntry(ZmanType.Shkiya).getHours());
        assertEquals(shkiya.get(Calendar.MINUTE), zmanim.getEntry(ZmanType.Shkiya).getMinutes());
    }

    @Test
    public void citiesAreFoundByNameAndByCoordinatesAndStoredStringsGiveTheSameCity() {
        // Each built-in city must come back as the very same object, so findCity undoes
        // cityToString for every city in CityList.
        for (City city : CityList.getCities()) {
            assertSame(city, AppTools.findCity(AppTools.cityToString(city)));
        }
        // The coordinate string (32.81,34.99) is not exactly Haifa's listed latitude of 32.815559,
        // yet it must still give Haifa. An empty string must give null.
        City haifa = AppTools.findCity("Haifa");
        assertEquals(32.815559, haifa.getLatitude(), 0);
        assertSame(haifa, AppTools.findCity("חיפה"));
        assertSame(haifa, AppTools.findCity("(32.81,34.99)"));
        assertNull(AppTools.findCity(""));
    }

    @Test
    public void weatherIsFetchedFromTheStandInWithSunriseAndSunsetOfThePlaceAndDay() throws Exception {
        System.setProperty("weather.date", "2024-06-21");
        // Port 0 lets the system choose a free port; the server answers from the conditions file.
        HttpServer server = WeatherStandIn.start(0, Paths.get("stubs/weather/conditions.properties"));
        try {
            System.setProperty("weather.url", "http://127.0.0.1:" + server.getAddress().getPort());
            // The same server is expected to give 24.5 for Jerusalem in metric and 76.1 for New
            // York in imperial. Sunrise and sunset may be off by up to 120 seconds either way.
            WeatherData jerusalem = new WeatherFetcher().fetch(new GeoLocation("Jerusalem", 31.769, 35.2163, 0, false), "metric");
            assertEquals("Jerusalem", jerusalem.name);
            assertEquals(24.5, jerusalem.main.temp, 0.001);
            // 2024-06-21 in Jerusalem: sunrise about 02:34 UTC, sunset about 16:48 UTC.
            assertEquals(1718937240.0, jerusalem.sys.sunrise, 120);
            assertEquals(1718988480.0, jerusalem.sys.sunset, 120);

            WeatherData newYork = new WeatherFetcher().fetch(new GeoLocation("New York", 40.7143, -74.006, 0, false), "imperial");
            assertEquals(76.1, newYork.main.temp, 0.001);
            // Sunrise about 09:25 UTC, sunset about 00:31 UTC on the next UTC day.
            assertEquals(1718961900.0, newYork.sys.sunrise, 120);
            assertEquals(1719016260.0, newYork.sys.sunset, 120);

            // A body of several lines keeps its line breaks.
            server.createContext("/lines", exchange -> {
                byte[] body = "{\n\"a\": 1\n}".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            assertEquals("{\r\n\"a\": 1\r\n}\r\n", new HttpClient().fetchText(System.getProperty("weather.url") + "/lines"));
        } finally {
            // Runs even when an assertion fails, so the server stops and neither property leaks
            // into other tests.
            server.stop(0);
            System.clearProperty("weather.url");
            System.clearProperty("weather.date");
        }
    }
}
