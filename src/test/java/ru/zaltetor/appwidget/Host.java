/*
 * Gives the Robolectric tests one way to reach the application, its preferences file, the widget
 * manager, a bound widget id and a polling wait. placeWidget registers ids through the manager's
 * shadow so that later reads through that shadow can find what the provider drew. waitFor pumps
 * the main looper between checks, so work posted back from other threads runs before each test of
 * the condition.
 */
package ru.zaltetor.appwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the tests need of the widget host: placing widgets, the preferences, waiting. */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // The file named after the package, opened with mode 0 (MODE_PRIVATE), is where the tests
        // put and read per-widget keys such as place1.
        return app().getSharedPreferences(app().getPackageName(), 0);
    }

    static AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(app());
    }

    /** Binds a widget of the provider class under the id, as a launcher does. */
    static int placeWidget(Class<?> provider, int widgetId) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app(), provider);
        // Registering through the shadow makes the id known to the manager without a real host or
        // bind permission.
        shadowOf(widgets()).addBoundWidget(widgetId, info);
        return widgetId;
    }

    /** Runs the main looper until the condition holds; network answers come on other threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000L;
        while (true) {
            // Idling first runs all posted main-thread work, such as results handed back from
            // network threads, before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met on the last pass
            // still counts. The 20 ms sleep leaves other threads time to answer.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 60 s");
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
