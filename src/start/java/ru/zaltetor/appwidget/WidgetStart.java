/*
 * Runs the whole widget flow once under Robolectric against a local WeatherApiServer and writes
 * what the widget shows to standard output. The steps depend on their order: only the 4x2 provider
 * may remain registered before configuration starts, and the configuration screen must finish its
 * first list load before a query is typed. The printout waits until the preferences show that the
 * sun, current and hourly loads have ended and the widget host holds a view.
 */
package ru.zaltetor.appwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.weatherwidget.WeatherWidgetProvider;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import ru.zaltetor.appwidget.providers.WeatherAppWidget42Provider;
import stubs.WeatherApiServer;

/**
 * The start: Robolectric hosts the app as a launcher would. It places a 4x2 widget, configures it
 * through ConfigActivity (query, first place, create), lets the update reach the provider and
 * prints what the widget shows. The weather API stand-in from stubs/ runs in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetStart {

    @Test
    public void run() throws Exception {
        // The server is started first and stopped in the finally block, so a failed step still
        // releases it.
        WeatherApiServer server = WeatherApiServer.start();
        try {
            Application app = Host.app();
            int widgetId = Host.placeWidget(WeatherAppWidget42Provider.class, 1);
            // Robolectric hands an explicit broadcast to every receiver whose filter takes its
            // action; a device hands it to the named provider alone, so the other sizes leave.
            for (ShadowApplication.Wrapper wrapper
                    : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
                // The receiver list is copied before the loop because unregistering changes the
                // set being walked.
                if (wrapper.broadcastReceiver instanceof WeatherWidgetProvider
                        && !(wrapper.broadcastReceiver instanceof WeatherAppWidget42Provider)) {
                    app.unregisterReceiver(wrapper.broadcastReceiver);
                }
            }

            Intent launch = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class, launch)
                    .setup().get();
            // The first wait covers the initial list load; the second, after the query is set,
            // expects a non-empty result to pick from.
            Host.waitFor(() -> activity.getListAdapter().getCount() > 0);
            // The query can be overridden with the query system property; the default is Сочи.
            activity.searchView.setQuery(System.getProperty("query", "Сочи"), false);
            Host.waitFor(() -> activity.getListAdapter().getCount() > 0);
            // Picking position 0 fills placeNameLabel, which is printed next.
            shadowOf(activity.getListView()).performItemClick(0);
            System.out.println("picked: " + activity.placeNameLabel.getText());
            activity.createButton.performClick();
            Host.waitFor(activity::isFinishing);

            SharedPreferences prefs = Host.prefs();
            // A missing load status reads as 2, so the wait continues until each status has been
            // stored below 2.
            Host.waitFor(() -> prefs.contains("sunInfo" + widgetId)
                    && prefs.getInt("currentWeatherLoadStatus" + widgetId, 2) < 2
                    && prefs.getInt("weatherHourlyForecastLoadStatus" + widgetId, 2) < 2
                    && prefs.contains("widgetLastUpdate" + widgetId)
                    && shadowOf(Host.widgets()).getViewFor(widgetId) != null);
            // The pause and the main-looper idle let work still pending after the wait reach the
            // widget view before it is printed.
            Thread.sleep(500L);
            shadowOf(Looper.getMainLooper()).idle();
            print(shadowOf(Host.widgets()).getViewFor(widgetId));
        } finally {
            server.stop();
        }
    }

    /** Prints each shown text and the name of each shown drawable, in layout order. */
    private static void print(View view) {
        // A hidden view's whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() == View.NO_ID ? ""
                : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            System.out.println(name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // A positive id means the drawable came from a resource and is printed by its entry
            // name; anything else is printed as text image.
            int resId = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println(name + ": " + (resId > 0
                    ? "drawable " + view.getResources().getResourceEntryName(resId) : "text image"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
