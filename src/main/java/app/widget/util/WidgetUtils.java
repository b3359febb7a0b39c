/*
 * Reads the package's manifest meta-data and preference store, and builds a corrected clock on
 * that store: currentTimeMillis adds the stored deviceDeltaTimestamp to system time, and now
 * presents that instant at a fixed UTC offset. The remaining methods look up a widget's provider
 * class, test whether an intent resolves to an activity, and do small text, distance and tick-age
 * checks.
 */
package app.widget.util;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;

import org.threeten.bp.Instant;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneOffset;

/**
 * Helpers shared by the configuration screen, the widget providers and the clock.
 */
public final class WidgetUtils {

    /** The application's meta-data from the manifest. */
    public static Bundle getMetaData(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The failure becomes an unchecked exception, so callers need no handling for the
            // app's own package.
            throw new IllegalStateException(e);
        }
    }

    /** The app's preferences, the store that the configuration screen writes. */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Now in milliseconds, corrected by the offset that NtpTimeSync stores. */
    public static long currentTimeMillis(Context context) {
        // With no stored offset the delta is 0 and the result is plain system time; a stored 90000
        // puts the clock 90 s ahead.
        return System.currentTimeMillis() + getPreferences(context).getLong("deviceDeltaTimestamp", 0L);
    }

    /** The corrected now at a UTC offset given in hours, e.g. 3 or 5.5. */
    public static OffsetDateTime now(Context context, float utcOffset) {
        // Hours become whole seconds, so 5.5 gives 19800; ZoneOffset rejects results beyond 18
        // hours either way.
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(currentTimeMillis(context)),
                ZoneOffset.ofTotalSeconds(Math.round(utcOffset * 3600f)));
    }

    /** The provider class of a widget, or null when the id is not bound. */
    public static Class getProviderClass(Context context, int appWidgetId) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
        if (info == null) {
            return null;
        }
        try {
            // Loads the class named by the provider component; a missing class becomes an
            // unchecked exception.
            return Class.forName(info.provider.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the intent is not null and an activity resolves it. */
    public static boolean canResolve(Context context, Intent intent) {
        return intent != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    /** The text cut to at most maxLength characters. */
    public static String truncate(String text, int maxLength) {
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /** The squared planar distance between two points, in degrees. */
    public static float squaredDistance(float x1, float y1, float x2, float y2) {
        // No square root is taken, so the value suits comparisons only, and latitude and longitude
        // are treated as flat coordinates.
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }

    /** True when the device is interactive. */
    public static boolean isInteractive(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /** True when the last clock tick lies less than a minute before now. */
    public static boolean isRecentTick(long lastTick, long now) {
        // A tick after now, as when the clock was set back, is not recent, and a tick exactly
        // 60000 ms old is not recent either.
        return lastTick <= now && now - lastTick < 60000L;
    }
}
