/*
 * Picks the widget_4_2 layout for a widget id once its weather data is ready, otherwise the shared
 * widget_initial layout, and returns it as RemoteViews built from this app's package.
 */
package ru.zaltetor.appwidget.providers;

import android.widget.RemoteViews;

import app.weatherwidget.WeatherWidgetProvider;
import app.places.LayoutIds;

public class WeatherAppWidget42Provider extends WeatherWidgetProvider {

    private final String TAG = WeatherAppWidget42Provider.class.getSimpleName();

    @Override
    public RemoteViews createRemoteViews(int appWidgetId) {
        final int layoutId;

        // Same two-part check as the other providers; only the chosen full layout differs.
        if (!hasNoLoadStatus(appWidgetId) && hasWeatherData(appWidgetId)) {
            layoutId = LayoutIds.widget_4_2;
        } else {
            layoutId = LayoutIds.widget_initial;
        }

        return new RemoteViews(context.getPackageName(), layoutId);
    }
}
