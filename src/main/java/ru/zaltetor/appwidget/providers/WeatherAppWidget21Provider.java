/*
 * Picks the widget_2_1 layout for a widget id when its data is ready, else widget_initial_2_1, and
 * wraps it in RemoteViews from this app's package.
 */
package ru.zaltetor.appwidget.providers;

import android.widget.RemoteViews;

import app.weatherwidget.WeatherWidgetProvider;
import app.places.LayoutIds;

public class WeatherAppWidget21Provider extends WeatherWidgetProvider {

    @Override
    public RemoteViews createRemoteViews(int appWidgetId) {
        final int layoutId;

        // Both checks must pass for the full layout; a widget with no weather data yet, or failing
        // the load-status check, gets the initial layout.
        if (!hasNoLoadStatus(appWidgetId) && hasWeatherData(appWidgetId)) {
            layoutId = LayoutIds.widget_2_1;
        } else {
            layoutId = LayoutIds.widget_initial_2_1;
        }

        return new RemoteViews(context.getPackageName(), layoutId);
    }
}
