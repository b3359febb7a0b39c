/*
 * Lets the user choose a place and appearance for one home-screen weather widget, then saves them
 * and asks the widget to redraw. onCreate reads the widget id, marks the result cancelled,
 * restores settings stored under keys suffixed with that id, and starts a locality load chosen by
 * package name. Typing filters the autocomplete list and a click sets selectedPlace. The create
 * button resolves the place's timezone, fetching Places details first when a place id exists. The
 * timezone result saves preferences, broadcasts an update, returns RESULT_OK and logs analytics.
 */
package ru.zaltetor.appwidget;

import android.app.ListActivity;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.places.FetchPlaceListener;
import app.places.PlaceAutocompleteAdapter;
import app.places.PlaceItem;
import app.places.PlaceNotFoundListener;
import app.places.PopulateItemsTask;
import app.widget.R;
import app.widget.util.WidgetUtils;
import app.meteo.provider.LocalityLoader;
import app.meteo.provider.LocalityProvider;
import app.meteo.provider.MeteoLocalityProvider;
import app.meteo.provider.ProviderOptions;
import app.meteo.provider.TimezoneLoader;
import app.meteo.provider.TimezoneProvider;
import app.weather.model.CodeKey;
import app.weather.model.ForecastKey;
import app.weather.model.HourKey;
import app.weather.model.HourlyList;
import app.weather.model.PressureRef;
import app.weather.model.SlotKey;

import java.util.Arrays;
import java.util.List;

import ru.zaltetor.appwidget.providers.WeatherAppWidget42Provider;

/** Configuration screen for the weather app widgets. */
public class ConfigActivity extends ListActivity implements
        SearchView.OnQueryTextListener, View.OnClickListener, TimezoneProvider.TimezoneListener,
        LocalityProvider.LocalityListener, SeekBar.OnSeekBarChangeListener {
    public static final String logTag = ConfigActivity.class.getSimpleName();

    /**
     * Stays INVALID_APPWIDGET_ID until it is read from the launching intent. Every preference key
     * for this widget is suffixed with it, e.g. "place" + widgetId.
     */
    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    public SearchView searchView;
    public String meteoApiKey;
    public String placesApiKey;
    public PlacesClient placesClient;
    public Button createButton;
    public Button refreshPlacesButton;
    public Button settingsButton;
    public SwitchCompat clockSwitch;
    public TextView placeNameLabel;
    public TextView placesStatusLabel;
    public View opacityPreview;
    public SeekBar opacitySlider;
    /**
     * Set from stored preferences or from a list click. The create button is enabled only while it
     * is non-null, and onClick relies on that.
     */
    public PlaceItem selectedPlace;

    /**
     * Kept fully opaque. The chosen transparency is held separately in opacity, in the range 0 to
     * 1, and the two are merged only when saving.
     */
    public int backgroundColor;
    public float opacity;

    public FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "WidgetConfiguration", null);

        analytics.setMinimumSessionDuration(300L);

        // Read from the manifest meta-data. The same key is handed to the locality and timezone
        // loaders.
        meteoApiKey = WidgetUtils.getMetaData(this).getString("ru.zaltetor.appwidget.METEOSERVICE_API_KEY");

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            this.widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (this.widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Without a valid id there is nothing to configure, so the rest of setup is skipped.
            finish();

            return;
        }

        // Set the result to CANCELED. This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultValue);

        // Set the view layout resource to use.
        setContentView(R.layout.widget_config);

        // Set up searchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = findViewById(R.id.cfa_search);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);

        // Set up settings button
        settingsButton = findViewById(R.id.cfa_settings_button);
        settingsButton.setOnClickListener(this);

        // Set up create widget button
        createButton = findViewById(R.id.cfa_widget_create_button);
        createButton.setOnClickListener(this);

        placeNameLabel = findViewById(R.id.place_name);

        // Set up widget specific settings
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // A widget not yet configured has no stored string and gets "" here. The branch below
        // handles the case where no place results.
        selectedPlace = PlaceItem.fromJson(
                prefs.getString("place" + widgetId, ""));

        if (selectedPlace != null) {
            createButton.setEnabled(true);
            createButton.setText(R.string.cfa_update_widget);

            placeNameLabel.setText(getString(R.string.cfa_place_name_prefix, selectedPlace.name));
        } else {
            createButton.setEnabled(false);
            createButton.setText(R.string.cfa_create_widget);

            placeNameLabel.setText(getString(R.string.cfa_place_name_default));
        }

        backgroundColor = prefs.getInt("widgetBackgroundColor" + widgetId,
                ContextCompat.getColor(this, R.color.widget_background_color));

        // Splits the stored colour into two parts. For example, alpha 0x80 gives opacity 128/255,
        // about 0.502, and the next line makes the colour opaque for the preview.
        opacity = Color.alpha(backgroundColor) / 255f;
        backgroundColor = ColorUtils.setAlphaComponent(backgroundColor, 0xff);

        opacitySlider = findViewById(R.id.cfa_background_opacity_slider);
        // The listener is attached only after this call, so the initial setProgress does not reach
        // onProgressChanged, which would use opacityPreview before it is found.
        opacitySlider.setProgress((int)(opacitySlider.getMax() * opacity));
        opacitySlider.setOnSeekBarChangeListener(this);
        // Re-reads opacity from the slider so it matches what is displayed. For example, with a
        // max of 100, 0.502 becomes progress 50 and opacity 0.5.
        opacity = (float)opacitySlider.getProgress() / (float)opacitySlider.getMax();

        opacityPreview = findViewById(R.id.cfa_background_opacity_preview);
        opacityPreview.setBackgroundColor(backgroundColor);
        // The preview shows the opaque colour through view alpha, the same split that onResult
        // later recombines.
        opacityPreview.setAlpha(opacity);

        clockSwitch = findViewById(R.id.cfa_clock_switch);

        // Only WeatherAppWidget42Provider widgets offer the clock. For any other provider the
        // switch is forced off and disabled, so false is what gets saved.
        if (WeatherAppWidget42Provider.class.equals(WidgetUtils.getProviderClass(this, widgetId))) {
            clockSwitch.setChecked(
                    prefs.getBoolean("widgetUseClock" + widgetId, true));

            clockSwitch.setEnabled(true);
        } else {
            clockSwitch.setChecked(false);
            clockSwitch.setEnabled(false);
        }

        // setups list of places
        placesStatusLabel = findViewById(R.id.cfa_places_load_status_label);
        refreshPlacesButton = findViewById(R.id.cfa_refresh_places_button);
        refreshPlacesButton.setOnClickListener(this);
        // Stays hidden until a locality load fails; onError shows it.
        refreshPlacesButton.setVisibility(View.GONE);

        // Initialize the SDK
        placesApiKey = WidgetUtils.getMetaData(this).getString("com.google.android.geo.API_KEY");

        // The SDK is initialised with the manifest key before the client below is created.
        Places.initialize(getApplicationContext(), placesApiKey);

        // Create a new PlacesClient instance
        placesClient = Places.createClient(this);

        // setup list adapter
        final PlaceAutocompleteAdapter adapter = new PlaceAutocompleteAdapter(this);
        // The client is handed to the adapter, whose filter is driven by onQueryTextChange.
        adapter.placesClient = placesClient;

        setListAdapter(adapter);

        ListView listView = getListView();
        listView.setTextFilterEnabled(true);

        // the locality provider depends on the app flavour
        ProviderOptions providerOptions = null;

        LocalityProvider localityProvider = null;

        // Only two package names get a locality provider, each with its own options type. Any
        // other package shows the default status and loads nothing.
        if ("ru.zaltetor.app".equals(getPackageName())) {
            placesStatusLabel.setText(R.string.cfa_loading_places);
            localityProvider = new LocalityLoader(this);

            LocalityLoader.LocalityQuery localityQuery =
                    new LocalityLoader.LocalityQuery();

            localityQuery.key = meteoApiKey;

            providerOptions = localityQuery;
        } else if ("ru.meteo.weather.gis.widget".equals(getPackageName())) {
            placesStatusLabel.setText(R.string.cfa_loading_places);
            localityProvider = new MeteoLocalityProvider(this);

            MeteoLocalityProvider.LocalityOptions localityOptions = new MeteoLocalityProvider.LocalityOptions();
            localityOptions.apiKey = meteoApiKey;

            providerOptions = localityOptions;
        } else {
            placesStatusLabel.setText(R.string.cfa_places_load_status_default);
        }

        // Options and listener are set before fetch so the provider's results and errors reach
        // this activity's callbacks.
        if (localityProvider != null) {
            localityProvider.options = providerOptions;
            localityProvider.listener = this;

            localityProvider.fetch(widgetId);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.i(logTag, "onQueryTextSubmit: " + query);

        searchView.clearFocus();

        // Returning true consumes the submit, so SearchView does not launch its default search
        // intent; the list already follows each text change.
        return true;
    }

    /** Called when the search text has changed */
    @Override
    public boolean onQueryTextChange(String newText) {
        Log.i(logTag, "onQueryTextChange: " + newText);

        ((PlaceAutocompleteAdapter)getListAdapter())
                .filter
                .filter(newText);

        return true;
    }

    // Selects the clicked place for the widget.
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Adapter items are cast to PlaceItem.
        final PlaceItem place = (PlaceItem)l.getItemAtPosition(position);

        Log.i(logTag, "place clicked: " + place.name + ", " + place.address);

        selectedPlace = place;

        placeNameLabel.setText(getString(R.string.cfa_place_name_prefix, place.name));

        // Enabling create only here and in onCreate's stored-place branch keeps selectedPlace
        // non-null whenever the button can be pressed.
        createButton.setEnabled(true);

        searchView.clearFocus();
    }

    @Override
    public void onClick(View v) {
        if (settingsButton == v) {
            // the first settings screen that can be resolved is opened
            Intent[] settingsActivities = new Intent[3];

            // getLaunchIntentForPackage returns null when that vendor package is not installed,
            // which the loop below skips.
            settingsActivities[0] = getPackageManager()
                    .getLaunchIntentForPackage("com.samsung.android.sm");

            // or application settings
            settingsActivities[1] = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);

            // general settings fallback
            settingsActivities[2] = new Intent(android.provider.Settings.ACTION_SETTINGS);

            // Tries the entries in order and opens only the first that resolves. If none resolves,
            // the click does nothing.
            for (Intent intent : settingsActivities) {
                if (intent == null)
                    continue;

                if (intent.resolveActivity(getPackageManager()) == null)
                    continue;

                startActivity(intent);

                break;
            }

            return;
        }

        if (refreshPlacesButton == v) {
            // The status is reset and the button hidden again until this load finishes or fails.
            placesStatusLabel.setText(R.string.cfa_loading_places);
            refreshPlacesButton.setVisibility(View.GONE);

            ProviderOptions providerOptions = null;
            LocalityProvider localityProvider = null;

            if ("ru.zaltetor.app".equals(getPackageName())) {
                localityProvider = new LocalityLoader(this);

                LocalityLoader.LocalityQuery localityQuery =
                        new LocalityLoader.LocalityQuery();

                localityQuery.key = meteoApiKey;
                // The two providers get different options on refresh: forceRefresh on
                // LocalityLoader, useCache on MeteoLocalityProvider.
                localityQuery.forceRefresh = true;

                providerOptions = localityQuery;
            } else if ("ru.meteo.weather.gis.widget".equals(getPackageName())) {
                localityProvider = new MeteoLocalityProvider(this);

                MeteoLocalityProvider.LocalityOptions localityOptions =
                        new MeteoLocalityProvider.LocalityOptions();

                localityOptions.apiKey = meteoApiKey;
                localityOptions.useCache = true;

                providerOptions = localityOptions;
            }

            if (localityProvider != null) {
                localityProvider.options = providerOptions;
                localityProvider.listener = this;

                localityProvider.fetch(widgetId);
            }

            return;
        }

        if (createButton == v) {
            // The loader's listener is this activity, whose onResult(PressureRef) reads
            // response.timezone to finish configuration.
            TimezoneLoader timezoneLoader = new TimezoneLoader(this);

            TimezoneLoader.TimezoneQuery query = new TimezoneLoader.TimezoneQuery();
            query.key = meteoApiKey;

            timezoneLoader.options = query;
            timezoneLoader.listener = this;

            if (selectedPlace.placeId != null) {
                // the place comes from Google Places, so its details are fetched first
                List<Place.Field> placeFields = Arrays.asList(
                        Place.Field.ID,
                        Place.Field.NAME,
                        Place.Field.LAT_LNG,
                        Place.Field.PLUS_CODE);

                // Construct a request object, passing the place ID and fields array.
                final FetchPlaceRequest request = FetchPlaceRequest.builder(selectedPlace.placeId, placeFields).build();

                // The fetch is asynchronous. The success listener receives this activity and the
                // prepared timezone loader, and failures go to PlaceNotFoundListener on the main
                // thread.
                Task<FetchPlaceResponse> fetchPlaceTask = placesClient.fetchPlace(request);

                fetchPlaceTask.addOnSuccessListener(new FetchPlaceListener(this, timezoneLoader));

                fetchPlaceTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, new PlaceNotFoundListener(this));
            } else {
                // the place comes from meteoservice
                timezoneLoader.fetch(selectedPlace, widgetId); // query timezone
            }

            return;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // nothing to do
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the opacity slider is handled here. Opacity follows its progress, e.g. progress 30
        // of 100 gives 0.3, and only the preview changes until save.
        if (opacitySlider.equals(seekBar)) {
            opacity = (float)opacitySlider.getProgress() / (float)opacitySlider.getMax();

            opacityPreview.setAlpha(opacity);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // nothing to do
    }

    @Override
    public void onStart(CodeKey request) {
        // nothing to do
    }

    // the timezone of the selected place is resolved, so the widget is saved and updated
    @Override
    public void onResult(PressureRef response) {
        // Set before toJson below so the stored place carries its UTC offset.
        selectedPlace.utcOffset = response.timezone.utcOffset;

        Class providerClass = WidgetUtils.getProviderClass(this, widgetId);

        // save place and widget settings to shared preferences
        SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();

        editor.putString("place" + widgetId, selectedPlace.toJson());

        // Records the provider class's simple name for this widget id.
        editor.putString("widgetClass" + widgetId, providerClass.getSimpleName());
        editor.putLong("widgetInstallTimestamp" + widgetId, WidgetUtils.currentTimeMillis(this));

        // opacity is in range [0, 1]
        int color = ColorUtils.setAlphaComponent(backgroundColor, (int) (opacity * 255.0F));
        // For example, opacity 0.5 gives alpha (int) 127.5 = 127, so the saved colour reloads in
        // onCreate as an opacity of about 0.498.
        editor.putInt("widgetBackgroundColor" + widgetId, color);

        // if applicable
        editor.putBoolean("widgetUseClock" + widgetId, clockSwitch.isChecked());

        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new values when the update broadcast below is handled.
        editor.apply();

        // Push widget update to surface.
        Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE,
                null, this, providerClass);

        // The explicit provider component and a one-element id array make only this widget
        // refresh.
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                new int[] {widgetId});

        sendBroadcast(updateIntent);

        // Make sure we pass back the original appWidgetId.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // RESULT_OK with the original id tells the host to keep the widget it placed.
        setResult(RESULT_OK, resultValue);

        finish();

        moveTaskToBack(true);

        // report the configured widget to analytics
        final Bundle bundle = new Bundle();

        // finish does not end this method, so the analytics event below is still built and logged.
        bundle.putInt("widget_place_meteoservice_id", selectedPlace.serviceId);
        bundle.putString("widget_place_google_id", selectedPlace.placeId);
        bundle.putString("widget_place_name", WidgetUtils.truncate(selectedPlace.name.trim(), 100));
        // This is the opaque colour; the chosen opacity is only in the colour saved to
        // preferences.
        bundle.putInt("widget_background_color", backgroundColor);
        bundle.putBoolean("widget_use_clock", clockSwitch.isChecked());
        bundle.putString("widget_class", providerClass.getSimpleName());

        analytics.logEvent("weather_widget_configured", bundle);
    }

    /**
     * Errors of this type are ignored, so the activity stays open with its result still cancelled.
     */
    @Override
    public void onError(SlotKey error) {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onResult(HourlyList localities) {
        // Locality results may arrive off the main thread, so populating the list is posted to the
        // UI thread through PopulateItemsTask.
        runOnUiThread(new PopulateItemsTask(this, localities));
    }

    @Override
    public void onStart(HourKey request){
        // nothing to do
    }

    @Override
    public void onError(ForecastKey error) {
        // Places the error message in the label as well, and offers the refresh button so a reload
        // can be retried. Like the result, it is shown on the UI thread.
        runOnUiThread(() -> {
            Toast.makeText(this, R.string.cfa_places_not_loaded, Toast.LENGTH_LONG).show();

            placesStatusLabel.setText(R.string.cfa_places_not_loaded);

            refreshPlacesButton.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Static accessors that return this activity's fields without null checks.
     */
    public static PlaceItem getSelectedPlace(final ConfigActivity activity) {
        return activity.selectedPlace;
    }

    public static String getLogTag() {
        return logTag;
    }

    public static int getWidgetId(final ConfigActivity activity) {
        return activity.widgetId;
    }
}
