/*
 * Base for current-weather providers; subclasses implement parse and share two helpers.
 * pickNearest sorts copies of a station list by distance to a location and by newest local time.
 * It takes the freshest entry when that entry's station lies close to the nearest one. fillWeather
 * copies measured fields from a chosen entry into Conditions, and the Listener receives every
 * outcome through overloaded onResult methods.
 */
package app.meteo.provider;

import android.content.Context;
import app.places.Conditions;
import app.places.PlaceItem;
import app.weather.model.LocationId;
import app.weather.model.ReadingRef;
import app.weather.model.StationId;
import app.widget.util.WidgetUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.OffsetDateTime;

public abstract class WeatherProvider {
    public Context context;
    /**
     * Public and possibly unset; the callbacks check it for null before each event.
     */
    public Listener listener = null;
    public ProviderOptions options = null;
    public WeatherProvider(Context context) {
        this.context = context;
    }
    public abstract Conditions parse(String string);
    /**
     * Missing numeric keys become 0.0. The two timestamp keys are parsed as ISO offset date-times,
     * so an absent or malformed one makes this method throw DateTimeParseException.
     */
    public Conditions fillWeather(Conditions data, JSONObject weather) {

        data.temperature = (float) weather.optDouble("temperature", 0.0);
        data.comfortTemperature = (float) weather.optDouble("felt_temperature", 0.0);
        weather.optDouble("pressure_asl", 0.0);
        data.pressure = (float) weather.optDouble("pressure_agl", 0.0);
        data.humidity = (float) weather.optDouble("humidity",0.0);
        data.windSpeed = (float) weather.optDouble("wind_speed", 0.0);
        data.windDirection = (float) weather.optDouble("wind_direction",0.0);
        String utcTime = weather.optString("utc_datetime");
        data.location = OffsetDateTime.parse(utcTime);
        String localTime = weather.optString("local_datetime");
        data.observer = OffsetDateTime.parse(localTime);
        return data;
    }
    /**
     * Returns null for a null or empty list or a null location; otherwise it sorts copies, so the
     * caller's list order is untouched.
     */
    public JSONObject pickNearest(List<JSONObject> list, PlaceItem location) {

        JSONObject closest = null;
        if ((list != null) && (!list.isEmpty()) && (location != null)) {
            // Collections.sort is stable, so entries tied under a comparator keep their input
            // order.
            List<JSONObject> distances = new ArrayList<>(list);
            Collections.sort(distances, new DistanceComparator(location.latitude, location.longitude));
            List<JSONObject> times  = new ArrayList<>(list);
            Collections.sort(times, new LocalTimeComparator());
            // Because both comparators put nulls last, a null head means every entry is null.
            JSONObject nearestDistance = distances.get(0);
            JSONObject latestUpdate = times.get(0);

            if ( nearestDistance != null) {
                if (latestUpdate != null) {
                    // Coordinates missing from a station object default to 0.0; an entry without a
                    // station object throws NullPointerException here.
                    float lat = (float) nearestDistance.optJSONObject("station").optDouble("lat", 0.0);
                    float lon = (float) nearestDistance.optJSONObject("station").optDouble("lon", 0.0);
                    float latest_lat = (float) latestUpdate.optJSONObject("station").optDouble("lat", 0.0);
                    float latest_lon = (float) latestUpdate.optJSONObject("station").optDouble("lon", 0.0);
                    // The threshold below is 0.05 squared, about 0.0025, compared against the
                    // value WidgetUtils.squaredDistance returns.
                    float distance = WidgetUtils.squaredDistance(lat, lon, latest_lat, latest_lon);
                    // Prefer the freshest reading when its station lies close to the nearest one
                    if (distance < Math.pow(0.05f, 2.0)) {
                        // A squared distance of 0.001 lands here, while 0.004 falls through to the
                        // nearest entry below.
                        closest = latestUpdate;
                    } else {
                        closest = nearestDistance;
                    }
                } else {
                    closest = nearestDistance;
                }
            } else {
                // Reached only when every entry is null, so this yields null.
                closest = latestUpdate;
            }
        }
        return closest;
    }
    /**
     * Wraps each array element with optJSONObject, which gives null for non-object elements, and
     * those nulls sort last. A null array or location returns null here, while an empty array
     * reaches the list overload and gets null there.
     */
    public JSONObject pickNearest(JSONArray list, PlaceItem location) {
        JSONObject closest = null;
        if ((list != null) && (location != null)) {
            List<JSONObject> stations = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject station = list.optJSONObject(i);
                stations.add(station);
            }
            return pickNearest(stations, location);
        }
        return closest;
    }
    /**
     * Overloads by key type: StationCallback sends a LocationId on failure and a ReadingRef with
     * the parsed conditions on success.
     */
    public interface Listener extends EventListener {
        void onResult(StationId request);
        void onResult(LocationId request);
        void onResult(ReadingRef request);
    }
    /**
     * Sorts by ascending squared distance to the reference point, with nulls last.
     */
    protected class DistanceComparator implements Comparator {
        /**
         * Reference point the distances are measured from.
         */
        public float lat, lon;
        public DistanceComparator(float lat, float lon) {
            this.lat = lat;
            this.lon = lon;
        }
        @Override
        public int compare(Object o1, Object o2) {
            JSONObject left = (JSONObject) o1;
            JSONObject right = (JSONObject) o2;
            if ((left == null) && (right == null)) {
                return 0;
            } else if (left == null) {
                return 1;
            } else if (right == null) {
                return -1;
            }
            // An entry without a station object throws NullPointerException; missing coordinates
            // count as 0.0.
            float lat1 = (float) left.optJSONObject("station").optDouble("lat", 0.0);
            float lon1 = (float) left.optJSONObject("station").optDouble("lon", 0.0);
            float distance1 = WidgetUtils.squaredDistance(lon1, lat1, this.lon, this.lat);
            float lat2 = (float) right.optJSONObject("station").optDouble("lat", 0.0);
            float lon2 = (float) right.optJSONObject("station").optDouble("lon", 0.0);
            float distance2 = WidgetUtils.squaredDistance(lon2, lat2, this.lon, this.lat);
            if (distance1 > distance2) {
                return 1;
            }
            if (distance1 < distance2) {
                return -1;
            }
            String type1 = left.optJSONObject("station").optString("type", "");
            String type2 = right.optJSONObject("station").optString("type", "");
            // Only equal distances reach here. A left "ams" entry comes first, a left "metar"
            // entry comes later, and other ties are equal.
            if (("ams".equals(type1)) && (!"ams".equals(type2))) {
                return -1;
            }
            if (("metar".equals(type1)) && (!"metar".equals(type2))) {
                return 1;
            }
            return 0;
        }
    }
    /**
     * Sorts newest first, because the compareTo result is negated. Entries whose parsed time is
     * null follow the others, nulls come last, and ties use the station-type order.
     */
    protected class LocalTimeComparator implements Comparator {
        public LocalTimeComparator() {
        }
        @Override
        public int compare(Object o1, Object o2) {
            JSONObject left = (JSONObject) o1;
            JSONObject right = (JSONObject) o2;
            if ((left == null) && (right == null)) {
                return 0;
            } else if (left == null) {
                return 1;
            } else if (right == null) {
                return -1;
            }
            // A missing or malformed local_datetime makes OffsetDateTime.parse throw
            // DateTimeParseException, which escapes Collections.sort and pickNearest.
            String local_datetime_left = left.optString("local_datetime");
            OffsetDateTime update1 = OffsetDateTime.parse(local_datetime_left);
            String local_datetime_right = right.optString("local_datetime");
            OffsetDateTime update2 = OffsetDateTime.parse(local_datetime_right);
            if ((update1 != null) && (update2 != null)) {
                // Negating compareTo puts later instants first: for 12:00+03:00 against
                // 10:00+00:00, the second is the later instant and sorts first.
                int change = update1.compareTo(update2);
                return -change;
            } else if (update1 != null) {
                return -1;
            } else if (update2 != null) {
                return 1;
            }
            // Same type tie-break as DistanceComparator; an entry without a station object throws
            // NullPointerException.
            String type1 = left.optJSONObject("station").optString("type", "");
            String type2 = right.optJSONObject("station").optString("type", "");
            if (("ams".equals(type1)) && (!"ams".equals(type2))) {
                return -1;
            }
            if (("metar".equals(type1)) && (!"metar".equals(type2))) {
                return 1;
            }
            return 0;
        }
    }
}
