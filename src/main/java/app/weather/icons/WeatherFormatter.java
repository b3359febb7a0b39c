/*
 * Produces display strings for readings, using the Context to fetch unit and direction labels from
 * string resources by built names. Number formatting follows one pattern: negative digit counts
 * become 0, a default-locale DecimalFormat rounds half up to that many fractional digits, and a
 * suffix is appended. Subclasses reuse the night check to pick icon variants.
 */
package app.weather.icons;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;

import app.places.Conditions;
import app.places.DayInfo;
import app.places.DirectionLength;
import app.places.PressureUnit;
import app.places.SpeedUnit;
import app.places.TemperatureUnit;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * Custom formatting methods.
 */
public class WeatherFormatter {

    public static final String logTag = "g";

    public final Context context;

    /**
     * With day info, a daylight length strictly between 0 and 86400 seconds decides by time: night
     * when the location time is at or before sunrise, or at or after sunset. Otherwise only 0
     * means night; 86400 or more, and negatives, mean day.
     */
    public boolean isNightTime(Conditions reading, DayInfo today) {
        boolean is = true;

        if (today != null) {
            if (today.utcOffset > 0 && today.utcOffset < 1440 * 60) {
                // Compare against sunrise and sunset
                is = !reading.location.isAfter(today.sunrise) || !reading.location.isBefore(today.sunset);
            } else {
                // No daylight at all means night, a full day means day
                is = today.utcOffset == 0;
            }
        } else {
            // Without day info the observer's hour decides: night runs from 21:00 through 04:59,
            // so 20:30 counts as day.
            Log.w(logTag, "Generic determination of isNightTime");
            is = reading.observer.getHour() < 5 || reading.observer.getHour() > 20;
        }

        return is;
    }

    public WeatherFormatter(Context context) {
        this.context = context;
    }

    public CharSequence superscriptSuffix(String input) {
        Spannable spannable = new SpannableString(input);
        // Marks the last two characters, so "12°C" gets a small raised "°C"; shorter input gives a
        // negative start, which setSpan rejects with an exception.
        spannable.setSpan(new SuperscriptSpan(), spannable.length() - 2, spannable.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new RelativeSizeSpan(0.5f), spannable.length() - 2, spannable.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return spannable;
    }

    public String formatNumber(float input, int digits) {
        if (digits < 0)
            digits = 0;

        final DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(digits);
        format.setRoundingMode(RoundingMode.HALF_UP);

        // Appends a percent sign; 45.5 with digits -2 is treated as 0 digits and gives "46%".
        return format.format(input) + "%";
    }

    public String formatPressure(PressureUnit unit, float input, int digits) {
        Resources r = this.context.getResources();
        // The label is the string resource named after the lower-cased unit, so INHG reads
        // pressure_unit_inhg; a missing resource makes getString throw
        // Resources.NotFoundException.
        final String suffix = r.getString(
                r.getIdentifier("pressure_unit_" + unit.toString().toLowerCase(),
                        "string", this.context.getPackageName()));

        if (digits < 0)
            digits = 0;

        final DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(digits);
        format.setRoundingMode(RoundingMode.HALF_UP);

        return format.format(input) + " " + suffix;
    }

    public String formatSpeed(SpeedUnit unit, float input, int digits) {
        Resources r = this.context.getResources();
        // Same lookup with the speed_unit_ prefix, so KPH reads speed_unit_kph.
        final String suffix = r.getString(
                r.getIdentifier("speed_unit_" + unit.toString().toLowerCase(),
                        "string", this.context.getPackageName()));

        if (digits < 0)
            digits = 0;

        final DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(digits);
        format.setRoundingMode(RoundingMode.HALF_UP);

        return format.format(input) + " " + suffix;
    }

    public String formatTemperature(TemperatureUnit unit, float input, int digits) {
        final String suffix = unit.toString();

        if (digits < 0)
            digits = 0;

        final DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(digits);
        format.setRoundingMode(RoundingMode.HALF_UP);

        // Avoid "-0" temperatures
        if (Math.abs(input) < 1f)
            try {
                // -0.3 with 0 digits formats as "-0" and parses back as -0.0, which equals 0f, so
                // input becomes positive zero and prints "0". On a parse failure the original
                // value is kept.
                if (format.parse(format.format(input)).floatValue() == 0f) {
                    input = 0f;
                }
            } catch (ParseException ex) {
                ex.printStackTrace();
            }

        // Only values above zero get a plus sign: 12.46 with 1 digit gives "+12.5°C", while a
        // zeroed input gets none.
        return (input > 0 ? "+" : "") + format.format(input) + "°" + suffix;
    }

    public String formatWindDirection(DirectionLength len, float value) {
        // Rounding to the nearest 45 degrees maps 200 to 4 and 350 to 8, which names
        // wind_direction_short_8 or wind_direction_long_8.
        int idx = Math.round(value / 45f);      // 0 .. 8 -> N .. N
        String nameType = len == DirectionLength.SHORT ? "wind_direction_short_" : "wind_direction_long_";
        return context.getString(context.getResources().getIdentifier(nameType + Integer.toString(idx),
                "string", context.getPackageName()));
    }
}
