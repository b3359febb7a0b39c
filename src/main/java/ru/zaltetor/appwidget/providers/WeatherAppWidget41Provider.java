/*
 * Picks the widget_4_1 layout for a widget id once its weather data is ready, otherwise the shared
 * widget_initial layout, and wraps the choice in RemoteViews.
 */
package ru.zaltetor.appwidget.providers;

import android.widget.RemoteViews;

import app.weatherwidget.WeatherWidgetProvider;
import app.places.LayoutIds;

public class WeatherAppWidget41Provider extends WeatherWidgetProvider {

    @Override
    public RemoteViews createRemoteViews(int appWidgetId) {
        final int layoutId;

        // The full layout needs both checks to pass; any other case falls back to widget_initial,
        // which the 4x2 provider also uses.
        if (!hasNoLoadStatus(appWidgetId) && hasWeatherData(appWidgetId)) {
            layoutId = LayoutIds.widget_4_1;
        } else {
            layoutId = LayoutIds.widget_initial;
        }

        return new RemoteViews(context.getPackageName(), layoutId);
    }
}
