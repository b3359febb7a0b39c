// Stands in for the weather web API the widget calls over HTTPS (locality lists, time zone, sun
// times, current weather, hourly forecast). Answers are computed from the request, the data file
// weather-data.json and the clock.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/** HTTPS server on 127.0.0.1; its key store comes from the stubs.keystore and stubs.password properties. */
public final class WeatherApiServer {
    /** Paths (e.g. "/v1/weather/current") answered with HTTP 500 while listed here. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();

    /**
     * Every route parses the query first, then answers 404 for a longer path under its prefix, 500
     * for a path listed in failing, 401 without a key and 400 when the handler throws, in that
     * order, always as JSON. Handlers place the point at the nearest locality of the data file and
     * take that locality's time zone unless it lies over 300 km away. Times come from the system
     * clock, so the same request gives new answers as time passes.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private final HttpsServer http;
    private final JsonArray places;
    private final JsonArray stations;

    /** Binds at once and serves on a daemon thread until stop(). */
    public static WeatherApiServer start() throws Exception {
        return new WeatherApiServer(443);
    }

    private WeatherApiServer(int port) throws Exception {
        JsonObject data;
        try (Reader in = new InputStreamReader(WeatherApiServer.class.getResourceAsStream("weather-data.json"), UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        places = data.getAsJsonArray("localities");
        stations = data.getAsJsonArray("stations");

        char[] password = System.getProperty("stubs.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        route("/v1/geo/coastweather_localities", q -> localities(q, "id", "lat", "lon", "name", "country", "region", "link"));
        route("/v1/geo/localities", q -> localities(q, "lat", "lon", "name", "country", "region", "translit_name"));
        route("/v1/geo/timezone", this::timezone);
        route("/v1/geo/sun", this::sun);
        route("/v1/weather/current", this::current);
        route("/v1/weather/forecast/1h", this::forecast);
        // the server's dispatcher thread inherits the daemon flag of the thread that starts it
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** Closes the port at once, so that another server can bind it. */
    public void stop() {
        http.stop(0);
    }

    private void route(String path, Function<Map<String, String>, JsonElement> answer) {
        http.createContext(path, exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
            int status = 200;
            String body;
            try {
                if (!exchange.getRequestURI().getPath().equals(path)) {
                    status = 404;
                } else if (failing.contains(path)) {
                    status = 500;
                } else if (query.getOrDefault("key", "").isEmpty()) {
                    status = 401;
                }
                body = status == 200 ? answer.apply(query).toString() : null;
            } catch (RuntimeException e) {
                status = 400;
                body = null;
            }
            if (body == null) {
                body = "{\"error\":" + status + "}";
            }
            byte[] bytes = body.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** The data file's localities whose name or translit_name contains the input, if any. */
    private JsonArray localities(Map<String, String> query, String... fields) {
        String input = query.getOrDefault("input", "").trim().toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            if (text(place, "name").contains(input) || text(place, "translit_name").contains(input)) {
                JsonObject item = new JsonObject();
                for (String field : fields) {
                    item.add(field, place.get(field));
                }
                list.add(item);
            }
        }
        return list;
    }

    private JsonObject timezone(Map<String, String> query) {
        double lat = number(query, "lat");
        double lon = number(query, "lon");
        Instant at = query.containsKey("timestamp") ? Instant.ofEpochSecond(Long.parseLong(query.get("timestamp"))) : Instant.now();
        JsonObject answer = new JsonObject();
        answer.add("point", point(lat, lon, nearest(lat, lon), at, false));
        return answer;
    }

    /** Sunrise equation (mean anomaly, equation of centre, declination, hour angle). */
    private JsonObject sun(Map<String, String> query) {
        double lat = number(query, "lat");
        double lon = number(query, "lon");
        ZoneId zone = zone(lat, lon, nearest(lat, lon));
        LocalDate date = query.containsKey("date") ? LocalDate.parse(query.get("date")) : LocalDate.now(zone);
        // days since 2000-01-01T12:00Z at the point's mean solar noon
        double days = date.toEpochDay() - 10957 - lon / 360;
        double anomaly = Math.toRadians((357.5291 + 0.98560028 * days) % 360);
        double centre = 1.9148 * Math.sin(anomaly) + 0.02 * Math.sin(2 * anomaly) + 0.0003 * Math.sin(3 * anomaly);
        double longitude = anomaly + Math.toRadians(centre + 282.9372);
        double noon = days + 0.0053 * Math.sin(anomaly) - 0.0069 * Math.sin(2 * longitude);
        double declination = Math.asin(Math.sin(longitude) * Math.sin(Math.toRadians(23.4397)));
        double phi = Math.toRadians(lat);

        JsonObject answer = new JsonObject();
        answer.addProperty("date", date.toString());
        answer.addProperty("solar_noon", time(noon, zone));
        String[] names = {"sunrise", "sunset", "civil_twilight_", "nautical_twilight_", "astronomical_twilight_"};
        double[] altitudes = {-0.833, -6, -12, -18};
        for (int i = 0; i < altitudes.length; i++) {
            double cos = (Math.sin(Math.toRadians(altitudes[i])) - Math.sin(phi) * Math.sin(declination))
                    / (Math.cos(phi) * Math.cos(declination));
            double half = Math.acos(Math.max(-1, Math.min(1, cos))) / (2 * Math.PI);
            if (i == 0) {
                answer.addProperty("day_length", Math.round(2 * half * 86400));
            }
            if (Math.abs(cos) < 1) { // otherwise the sun does not cross this altitude that day
                answer.addProperty(i == 0 ? names[0] : names[i + 1] + "begin", time(noon - half, zone));
                answer.addProperty(i == 0 ? names[1] : names[i + 1] + "end", time(noon + half, zone));
            }
        }
        return answer;
    }

    /** Readings of the data file's stations within radius km (default 100) of the point. */
    private JsonObject current(Map<String, String> query) {
        double lat = number(query, "lat");
        double lon = number(query, "lon");
        double radius = query.containsKey("radius") ? number(query, "radius") : 100;
        JsonObject place = nearest(lat, lon);
        ZoneId zone = zone(lat, lon, place);
        Instant now = Instant.now();
        JsonObject answer = new JsonObject();
        answer.add("point", point(lat, lon, place, now, false));
        for (String group : new String[] {"ams", "ms", "metar"}) {
            answer.add(group, new JsonArray());
        }
        for (JsonElement element : stations) {
            JsonObject reading = element.getAsJsonObject().deepCopy();
            JsonObject station = reading.getAsJsonObject("station");
            if (km(lat, lon, station) <= radius) {
                Instant at = now.minus(reading.remove("age").getAsLong(), ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES);
                reading.addProperty("utc_datetime", STAMP.format(at.atOffset(ZoneOffset.UTC)));
                reading.addProperty("local_datetime", STAMP.format(at.atZone(zone)));
                answer.getAsJsonArray(station.get("type").getAsString()).add(reading);
            }
        }
        return answer;
    }

    /** 24 hours from the current hour: the nearest locality's bases plus a daily curve (warmest at 15:00). */
    private JsonObject forecast(Map<String, String> query) {
        double lat = number(query, "lat");
        double lon = number(query, "lon");
        JsonObject place = nearest(lat, lon);
        JsonObject base = place.getAsJsonObject("hourly");
        double altitude = query.containsKey("alt") ? number(query, "alt") : number(base, "alt");
        ZoneId zone = zone(lat, lon, place);
        Instant first = Instant.now().truncatedTo(ChronoUnit.HOURS);
        JsonObject answer = new JsonObject();
        answer.add("point", point(lat, lon, place, first, true));
        JsonArray hours = new JsonArray();
        for (int i = 0; i < 24; i++) {
            Instant at = first.plus(i, ChronoUnit.HOURS);
            ZonedDateTime local = at.atZone(zone);
            double hour = local.getHour() + local.getMinute() / 60.0;
            double day = Math.cos(2 * Math.PI * (hour - 15) / 24);
            double temperature = number(base, "t") + number(base, "amp") * day;
            double wind = number(base, "wind") * (1 + 0.3 * day);
            double pressure = number(base, "p") + 0.8 * Math.sin(2 * Math.PI * hour / 12);
            JsonObject item = new JsonObject();
            item.addProperty("utc_datetime", STAMP.format(at.atOffset(ZoneOffset.UTC)));
            item.addProperty("local_datetime", STAMP.format(local));
            item.addProperty("temperature", tenth(temperature));
            item.addProperty("felt_temperature", tenth(temperature - 0.7 * wind));
            item.addProperty("humidity", Math.max(0, Math.min(100, Math.round(number(base, "hum") - 2 * number(base, "amp") * day))));
            item.addProperty("wind_speed", tenth(wind));
            item.add("weather", base.getAsJsonArray("codes").get((int) hour / 6));
            item.addProperty("pressure_asl", tenth(pressure));
            item.addProperty("pressure_agl", tenth(pressure - altitude / 8.3));
            hours.add(item);
        }
        answer.add("forecast", hours);
        return answer;
    }

    private JsonObject point(double lat, double lon, JsonObject place, Instant at, boolean named) {
        ZoneId zone = zone(lat, lon, place);
        int seconds = zone.getRules().getOffset(at).getTotalSeconds();
        JsonObject point = new JsonObject();
        if (named) {
            point.add("name", place.get("name"));
        }
        point.addProperty("lat", lat);
        point.addProperty("lon", lon);
        point.addProperty("utc_diff", seconds % 3600 == 0 ? (Number) (seconds / 3600) : seconds / 3600.0);
        point.addProperty("time_zone", zone.getId());
        return point;
    }

    private JsonObject nearest(double lat, double lon) {
        JsonObject best = null;
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            if (best == null || km(lat, lon, place) < km(lat, lon, best)) {
                best = place;
            }
        }
        return best;
    }

    private static double km(double lat, double lon, JsonObject at) {
        double north = number(at, "lat") - lat;
        double east = (number(at, "lon") - lon) * Math.cos(Math.toRadians(lat));
        return 111.2 * Math.hypot(north, east);
    }

    /** The nearest locality's zone; more than 300 km from it, whole hours from the point's longitude. */
    private static ZoneId zone(double lat, double lon, JsonObject place) {
        return km(lat, lon, place) > 300 ? ZoneOffset.ofHours((int) Math.round(lon / 15))
                : ZoneId.of(place.get("time_zone").getAsString());
    }

    /** Days since 2000-01-01T12:00Z as a date-time at the zone's offset. */
    private static String time(double days, ZoneId zone) {
        return STAMP.format(Instant.ofEpochMilli(Math.round((days + 10957.5) * 86400000)).atZone(zone));
    }

    private static String text(JsonObject object, String field) {
        return object.get(field).getAsString().toLowerCase(Locale.ROOT);
    }

    private static double number(JsonObject object, String field) {
        return object.get(field).getAsDouble();
    }

    private static double number(Map<String, String> query, String field) {
        return Double.parseDouble(query.get(field));
    }

    private static double tenth(double value) {
        return Math.round(value * 10) / 10.0;
    }
}
