/*
 * Robolectric tests of ConfigActivity against one WeatherApiServer shared by the class; its
 * failing set selects the paths that fail and is emptied after each test. Helpers place a widget
 * and launch the configure intent, wait for the place list, type a search and wait for an exact
 * name list, and pick a row. create taps the button with every WeatherWidgetProvider unregistered,
 * so the saved preferences, the result and the update broadcast can be checked without a provider
 * acting on them.
 */
package ru.zaltetor.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.widget.Filter;

import app.meteo.provider.LocalityProvider;
import app.meteo.provider.MeteoLocalityProvider;
import app.places.PlaceAutocompleteAdapter;
import app.places.PlaceItem;
import app.weather.model.ForecastKey;
import app.weather.model.HourKey;
import app.weather.model.HourlyList;
import app.weatherwidget.WeatherWidgetProvider;
import app.widget.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import ru.zaltetor.appwidget.providers.WeatherAppWidget21Provider;
import ru.zaltetor.appwidget.providers.WeatherAppWidget42Provider;
import stubs.WeatherApiServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    private static WeatherApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WeatherApiServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void clearFailing() {
        server.failing.clear();
    }

    private static ConfigActivity open(Class<?> provider, int id) {
        // The widget must be bound before launch, and the activity reads its id from
        // EXTRA_APPWIDGET_ID.
        Host.placeWidget(provider, id);
        Intent launch = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(ConfigActivity.class, launch).setup().get();
    }

    private static ConfigActivity openLoaded(int id) {
        ConfigActivity activity = open(WeatherAppWidget42Provider.class, id);
        Host.waitFor(() -> activity.getListAdapter().getCount() > 0);
        return activity;
    }

    /**
     * Reads the adapter's current rows, which reflect the last filter applied.
     */
    private static List<String> names(ConfigActivity activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            names.add(((PlaceItem) activity.getListAdapter().getItem(i)).name);
        }
        return names;
    }

    private static void search(ConfigActivity activity, String query, String... expected) {
        activity.searchView.setQuery(query, false);
        // Waits for an exact list, order included, so both the filter and its sort are checked.
        Host.waitFor(() -> names(activity).equals(Arrays.asList(expected)));
    }

    private static void pick(ConfigActivity activity, int position) {
        // Clicks through the list view, so the activity's item-click handling runs.
        shadowOf(activity.getListView()).performItemClick(position);
    }

    /** Taps create, waits for the close and the analytics event; the providers' update is not run. */
    private static void create(ConfigActivity activity) {
        // The receiver list is copied because unregistering changes it during the loop.
        for (ShadowApplication.Wrapper wrapper
                : new ArrayList<>(shadowOf(Host.app()).getRegisteredReceivers())) {
            if (wrapper.broadcastReceiver instanceof WeatherWidgetProvider) {
                Host.app().unregisterReceiver(wrapper.broadcastReceiver);
            }
        }
        activity.createButton.performClick();
        // Finishing alone is not enough; the weather_widget_configured log entry must also appear.
        Host.waitFor(() -> activity.isFinishing() && ShadowLog.getLogsForTag("FirebaseAnalytics")
                .stream().anyMatch(l -> l.msg.startsWith("logEvent: weather_widget_configured")));
    }

    @Test
    public void opensForWidgetIdWithClockOnlyFor42() {
        ConfigActivity big = openLoaded(7);
        // Create stays disabled until a place is picked, and the clock switch is on and usable for
        // the 4x2 widget.
        assertFalse(big.createButton.isEnabled());
        assertTrue(big.clockSwitch.isChecked());
        assertTrue(big.clockSwitch.isEnabled());

        ConfigActivity small = open(WeatherAppWidget21Provider.class, 8);
        Host.waitFor(() -> small.getListAdapter().getCount() > 0);
        // For WeatherAppWidget21Provider the clock switch is off and disabled.
        assertFalse(small.clockSwitch.isChecked());
        assertFalse(small.clockSwitch.isEnabled());

        // Without a widget id, the activity finishes during create.
        assertTrue(Robolectric.buildActivity(ConfigActivity.class, new Intent()).create().get()
                .isFinishing());
    }

    @Test
    public void loadsLocalityListThroughEitherProvider() {
        // Five places come from the server, and they are not in name order.
        assertEquals(Arrays.asList("Сочи", "Владивосток", "Мурманск", "Москва", "Мумбаи"),
                names(openLoaded(7)));

        // the other package's provider, driven directly: the app's package here is ru.zaltetor.app
        MeteoLocalityProvider provider = new MeteoLocalityProvider(Host.app());
        MeteoLocalityProvider.LocalityOptions options = new MeteoLocalityProvider.LocalityOptions();
        options.apiKey = "key";
        options.input = "соч";
        provider.options = options;
        AtomicReference<HourlyList> result = new AtomicReference<>();
        provider.listener = new LocalityProvider.LocalityListener() {
            @Override
            public void onStart(HourKey request) {
            }

            @Override
            public void onError(ForecastKey request) {
            }

            @Override
            public void onResult(HourlyList list) {
                result.set(list);
            }
        };
        // fetch runs asynchronously; the listener's onResult fills the reference that the wait
        // checks.
        provider.fetch(1);
        Host.waitFor(() -> result.get() != null);

        assertEquals(1, result.get().localities.size());
        // Only one locality matches соч, and its fields are mapped from the Meteo response.
        PlaceItem place = result.get().localities.get(0);
        assertEquals("Сочи", place.name);
        assertEquals("Краснодарский край", place.address);
        assertEquals(43.5855f, place.latitude, 0f);
        assertEquals(39.7231f, place.longitude, 0f);
        assertEquals("Sochi", place.overviewPath);
    }

    @Test
    public void failedLoadOffersRefreshThatLoads() {
        server.failing.add("/v1/geo/coastweather_localities");
        ConfigActivity activity = open(WeatherAppWidget42Provider.class, 7);
        Host.waitFor(() -> activity.refreshPlacesButton.getVisibility() == View.VISIBLE);
        // With the localities path failing, the status label shows cfa_places_not_loaded and the
        // refresh button appears.
        assertEquals(activity.getString(R.string.cfa_places_not_loaded),
                activity.placesStatusLabel.getText().toString());

        server.failing.clear();
        activity.refreshPlacesButton.performClick();
        // Refresh reloads all five places and hides the button again.
        Host.waitFor(() -> activity.getListAdapter().getCount() == 5);
        assertEquals(View.GONE, activity.refreshPlacesButton.getVisibility());
    }

    @Test
    public void searchNarrowsBestMatchFirstThenAsksPlaces() {
        ConfigActivity activity = openLoaded(7);
        // Matching ignores case: upper-case А finds the lower-case а in four names. Their order
        // follows where the first match falls (index 3, 4, 4, 5), with the tie putting Мумбаи
        // before Мурманск by name; Сочи has no match.
        search(activity, "А", "Владивосток", "Мумбаи", "Мурманск", "Москва");
        // No local name contains Berl, so Berlin comes from the remote place search.
        search(activity, "Berl", "Berlin");
    }

    @Test
    public void pickSetsLabelAndSliderSetsPreviewAlpha() {
        ConfigActivity activity = openLoaded(7);
        pick(activity, 1);
        // The label is prefixed with Place:, and picking a place enables create.
        assertEquals("Place: Владивосток", activity.placeNameLabel.getText().toString());
        assertTrue(activity.createButton.isEnabled());

        activity.opacitySlider.setProgress(30);
        // Preview alpha is the progress divided by the slider maximum.
        assertEquals(30f / activity.opacitySlider.getMax(), activity.opacityPreview.getAlpha(), 1e-6f);
    }

    @Test
    public void createSavesLocalityWidgetAndNotifies() {
        ConfigActivity activity = openLoaded(7);
        pick(activity, 0);
        activity.opacitySlider.setProgress(40);
        // The switch starts on for the 4x2 widget, so one click saves widgetUseClock7 as false.
        activity.clockSwitch.performClick();
        long before = System.currentTimeMillis();
        create(activity);

        PlaceItem place = PlaceItem.fromJson(Host.prefs().getString("place7", ""));
        // utcOffset 3.0 comes from the timezone request made during create.
        assertEquals(3.0f, place.utcOffset, 0f);
        assertEquals(43.5855f, place.latitude, 0f);
        assertEquals(39.7231f, place.longitude, 0f);
        assertEquals("WeatherAppWidget42Provider", Host.prefs().getString("widgetClass7", ""));
        assertFalse(Host.prefs().getBoolean("widgetUseClock7", true));
        int color = Host.prefs().getInt("widgetBackgroundColor7", 0);
        // Opacity 40 gives alpha 102, which is 40 percent of 255, over the fixed colour 0x202830.
        assertEquals(102, Color.alpha(color));
        assertEquals(0x202830, color & 0xffffff);
        long installed = Host.prefs().getLong("widgetInstallTimestamp7", 0L);
        // The install time is bracketed by readings taken before and after create.
        assertTrue(installed >= before && installed <= System.currentTimeMillis());

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // RESULT_OK with the widget id tells the host that configuration succeeded.
        assertEquals(7, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The update goes explicitly to WeatherAppWidget42Provider, for id 7 only.
        assertTrue(shadowOf(Host.app()).getBroadcastIntents().stream().anyMatch(i ->
                AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                && WeatherAppWidget42Provider.class.getName()
                        .equals(i.getComponent().getClassName())
                && Arrays.equals(new int[] {7},
                        i.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))));
    }

    @Test
    public void createFetchesPlacesDetailsFirst() {
        ConfigActivity activity = openLoaded(7);
        search(activity, "Berl", "Berlin");
        pick(activity, 0);
        create(activity);

        PlaceItem place = PlaceItem.fromJson(Host.prefs().getString("place7", ""));
        // A place from the remote search is saved with its placeId and the coordinates fetched for
        // it before saving.
        assertEquals("city-berlin", place.placeId);
        assertEquals(52.52f, place.latitude, 0f);
        assertEquals(13.405f, place.longitude, 0f);
    }

    @Test
    public void failedTimezoneSavesNothing() {
        server.failing.add("/v1/geo/timezone");
        ConfigActivity activity = openLoaded(7);
        pick(activity, 0);
        activity.createButton.performClick();
        // the failure has no visible sign: give the local answer ample time
        long end = System.currentTimeMillis() + 1500L;
        Host.waitFor(() -> System.currentTimeMillis() > end);

        // Neither the place nor the widget class is stored, the result stays cancelled and the
        // activity stays open.
        assertFalse(Host.prefs().contains("place7"));
        assertFalse(Host.prefs().contains("widgetClass7"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void settingsOpensFirstResolvableScreen() {
        ConfigActivity activity = openLoaded(7);
        activity.settingsButton.performClick();
        // With nothing resolvable, no activity starts.
        assertNull(shadowOf(activity).getNextStartedActivity());

        resolvable(Settings.ACTION_SETTINGS);
        activity.settingsButton.performClick();
        assertEquals(Settings.ACTION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        resolvable(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        activity.settingsButton.performClick();
        // Once both actions resolve, ACTION_MANAGE_APPLICATIONS_SETTINGS is preferred over
        // ACTION_SETTINGS.
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Registers a ResolveInfo for the action, so that resolving an intent with it finds a matching
     * activity.
     */
    private static void resolvable(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "com.android.settings.Settings";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    @Test
    public void filterRules() {
        ConfigActivity activity = openLoaded(7);
        // all three start with "м": the tie falls back to name order
        search(activity, "м", "Москва", "Мумбаи", "Мурманск");
        // An empty query restores the full list in its load order.
        search(activity, "", "Сочи", "Владивосток", "Мурманск", "Москва", "Мумбаи");
        // A fresh adapter holds no places, so filtering it yields zero.
        assertEquals(0, Results.count(new PlaceAutocompleteAdapter(activity).filter, ""));
    }

    /** Filter.FilterResults is visible only inside a Filter subclass. */
    private abstract static class Results extends Filter {
        static int count(PlaceAutocompleteAdapter.PlaceAutocompleteFilter filter, String query) {
            return filter.performFiltering(query).count;
        }
    }
}
