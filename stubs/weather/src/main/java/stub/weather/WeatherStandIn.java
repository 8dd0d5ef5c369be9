// Stand-in for the OpenWeatherMap current-weather service (used in tests and local runs; never the real server).
package stub.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Stands in for the OpenWeatherMap current-weather service, which cannot be reached from here.
 * It answers GET /data/2.5/weather?lat=&lon=&units= on the loopback address with the JSON fields
 * app.obnolix.WeatherData reads. Sunrise and sunset are computed for the asked place and date with
 * NOAA's solar position equations; the other conditions come from conditions.properties beside it.
 * units: metric gives Celsius and m/s, imperial Fahrenheit and mph, anything else Kelvin and m/s.
 * The date is today at the place, or the system property weather.date (yyyy-MM-dd) when set.
 *
 * Run: WeatherStandIn [port [conditions file]] (defaults 8089 and stubs/weather/conditions.properties),
 * then start the app with -Dweather.url=http://127.0.0.1:PORT
 */
public class WeatherStandIn {

    public static HttpServer start(int port, Path conditionsFile) throws IOException {
        final Properties conditions = new Properties();
        try (Reader reader = Files.newBufferedReader(conditionsFile, StandardCharsets.UTF_8)) {
            conditions.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/weather", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, conditions);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = start(port, Paths.get(args.length > 1 ? args[1] : "stubs/weather/conditions.properties"));
        System.out.println("Weather stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather");
    }

    private static void answer(HttpExchange exchange, Properties c) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        // Every parameter but lat, lon and units is ignored, so appid is never checked, whereas
        // OpenWeatherMap answers 401 when it is missing or invalid; a lookup by q alone ends in
        // the 400 below.
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        int status = 200;
        String body;
        try {
            double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
            String units = query.containsKey("units") ? query.get("units") : "";
            String date = System.getProperty("weather.date");
            long[] sun = sunriseSunset(lat, lon, date != null ? LocalDate.parse(date)
                    : Instant.now().plusSeconds((long) (lon * 240)).atZone(ZoneOffset.UTC).toLocalDate());
            // Every place gets the same conditions from the file, unlike the real service; only
            // the name and country vary, taken from the nearest place.* entry within 0.25 degrees
            // (squared distance at most 0.0625, so a place 0.2 north and 0.2 east at 0.08 is not
            // used), else the file's own name and country.
            String[] place = {c.getProperty("name", ""), c.getProperty("country", "")};
            double nearest = 0.25 * 0.25;
            for (String key : c.stringPropertyNames()) {
                if (!key.startsWith("place.")) continue;
                String[] p = c.getProperty(key).split(",");
                double d = Math.pow(Double.parseDouble(p[2]) - lat, 2) + Math.pow(Double.parseDouble(p[3]) - lon, 2);
                if (d <= nearest) {
                    nearest = d;
                    place = new String[]{p[0].trim(), p[1].trim()};
                }
            }
            double speed = num(c, "wind.speed") * ("imperial".equals(units) ? 2.2369363 : 1);
            // The body holds only these fields; the service's answer also carries others, such as
            // id, timezone and visibility.
            body = String.format(Locale.ROOT, "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},"
                            + "\"weather\":[{\"id\":%d,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s\"}],\"base\":\"stations\","
                            + "\"main\":{\"temp\":%.2f,\"pressure\":%d,\"humidity\":%d,\"temp_min\":%.2f,\"temp_max\":%.2f},"
                            + "\"wind\":{\"speed\":%.2f,\"deg\":%d},\"clouds\":{\"all\":%d},\"dt\":%d,"
                            + "\"sys\":{\"country\":\"%s\",\"sunrise\":%d,\"sunset\":%d},\"name\":\"%s\",\"cod\":200}",
                    lon, lat, (int) num(c, "id"), esc(c.getProperty("main")), esc(c.getProperty("description")), esc(c.getProperty("icon")),
                    temperature(num(c, "temp"), units), (int) num(c, "pressure"), (int) num(c, "humidity"),
                    temperature(num(c, "temp_min"), units), temperature(num(c, "temp_max"), units),
                    speed, (int) num(c, "wind.deg"), (int) num(c, "clouds"), Instant.now().getEpochSecond(),
                    esc(place[1]), sun[0], sun[1], esc(place[0]));
        } catch (RuntimeException badQuery) {
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}";
        }
        // One line: the app's HttpClient appends "rn" after every line it reads.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Sunrise and sunset in epoch seconds (UTC) on the given date at the place (latitude north,
     * longitude east positive), by NOAA's solar position equations (as in its solar calculator):
     * the sun's declination and the equation of time at the place's solar noon, and the hour angle
     * of the sun's centre 0.833 degrees below the horizon (refraction and the solar disc).
     */
    static long[] sunriseSunset(double lat, double lon, LocalDate date) {
        double t = (date.toEpochDay() - 10957 - lon / 360) / 36525;           // Julian centuries from J2000.0 at local noon
        double l0 = Math.toRadians((280.46646 + t * (36000.76983 + t * 0.0003032)) % 360);
        double m = Math.toRadians(357.52911 + t * (35999.05029 - 0.0001537 * t));
        double e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
        double center = Math.sin(m) * (1.914602 - t * (0.004817 + 0.000014 * t)) + Math.sin(2 * m) * (0.019993 - 0.000101 * t) + Math.sin(3 * m) * 0.000289;
        double omega = Math.toRadians(125.04 - 1934.136 * t);
        double lambda = Math.toRadians(Math.toDegrees(l0) + center - 0.00569 - 0.00478 * Math.sin(omega));
        double epsilon = Math.toRadians(23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60 + 0.00256 * Math.cos(omega));
        double dec = Math.asin(Math.sin(epsilon) * Math.sin(lambda));
        double y = Math.pow(Math.tan(epsilon / 2), 2);
        double eqTime = 4 * Math.toDegrees(y * Math.sin(2 * l0) - 2 * e * Math.sin(m) + 4 * e * y * Math.sin(m) * Math.cos(2 * l0)
                - 0.5 * y * y * Math.sin(4 * l0) - 1.25 * e * e * Math.sin(2 * m));     // minutes
        double phi = Math.toRadians(lat);
        double cosH = Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(dec)) - Math.tan(phi) * Math.tan(dec);
        double hourAngle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH))));   // polar day or night: clamped
        double noon = 720 - 4 * lon - eqTime;                                           // minutes after 00:00 UTC
        long midnight = date.toEpochDay() * 86400;
        return new long[]{midnight + Math.round((noon - 4 * hourAngle) * 60), midnight + Math.round((noon + 4 * hourAngle) * 60)};
    }

    private static double temperature(double celsius, String units) {
        return "metric".equals(units) ? celsius : "imperial".equals(units) ? celsius * 9 / 5 + 32 : celsius + 273.15;
    }

    private static double num(Properties c, String key) {
        return Double.parseDouble(c.getProperty(key).trim());
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
