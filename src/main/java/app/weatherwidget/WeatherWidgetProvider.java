/*
 * Drives a home-screen weather widget: for each widget id it requests sun times, current
 * conditions and an hourly forecast over HTTP, keeps each reply as JSON in shared preferences
 * under keys ending in that id, and redraws the widget from what is stored. Current weather and
 * forecast each keep a load status in preferences (-1 never set, 2 pending, 1 loaded, 0 failed),
 * which the listener callbacks write as requests start and settle. Callers redraw through
 * populateFields only when neither status is 2. onUpdate shows the spinner and starts a load,
 * while clock ticks and option changes repaint from stored data without loading. onDeleted logs an
 * analytics event and removes every key of the widget.
 */
package app.weatherwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.google.gson.GsonBuilder;

import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.places.Conditions;
import app.places.DayInfo;
import app.places.DirectionLength;
import app.places.Forecast;
import app.places.ImperialUnitPreference;
import app.places.MetricUnitPreference;
import app.places.PlaceItem;
import app.places.PressureUnit;
import app.places.R;
import app.places.SpeedUnit;
import app.places.TemperatureUnit;

import app.weather.icons.DetailedIconNames;
import app.weather.icons.IconLookup;
import app.weather.icons.IconResolver;

import app.weather.model.DayKey;
import app.weather.model.ForecastRef;
import app.weather.model.LocationId;
import app.weather.model.ReadingRef;
import app.weather.model.StationId;
import app.weather.model.SunTimesRef;
import app.weather.model.TimeKey;
import app.weather.model.UnitKey;
import app.weather.model.WeekKey;

import app.meteo.provider.ForecastCallback;
import app.meteo.provider.ForecastLoader;
import app.meteo.provider.ForecastProvider;
import app.meteo.provider.MeteoWeatherProvider;
import app.meteo.provider.ProviderOptions;
import app.meteo.provider.StationCallback;
import app.meteo.provider.StationProvider;
import app.meteo.provider.StationsCallback;
import app.meteo.provider.SunLoader;
import app.meteo.provider.UserAgentInterceptor;
import app.meteo.provider.WeatherProvider;

import app.widget.util.TextBitmaps;
import app.widget.util.WidgetUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.zaltetor.appwidget.ConfigActivity;
import ru.zaltetor.appwidget.services.ClockService;
import ru.zaltetor.appwidget.services.ClockWorker;
import ru.zaltetor.appwidget.services.SntpService;
import ru.zaltetor.appwidget.services.SntpWorker;

/**
 * One instance creates the three loaders in loadWeather and registers itself as their listener, so
 * all callbacks below run later on that same instance, after the requests it started return.
 */
public class WeatherWidgetProvider extends AppWidgetProvider implements
		WeatherProvider.Listener, ForecastProvider.ForecastListener, StationProvider.StationListener{
	
	public static final String logTag = WeatherWidgetProvider.class.getSimpleName();
	
	/**
	 * appWidgetManager and context are set by onUpdate, onAppWidgetOptionsChanged and the clock
	 * branch of onReceive before anything reads them. The loader callbacks rely on the values set
	 * then, because getPreferences and populateFields read these fields.
	 */
	public AppWidgetManager appWidgetManager;
	public Context context;

	/**
	 * Status 1 is stored before the reading, so populateFields sees both. The repaint waits while
	 * the other request is at status 2, so the widget is redrawn once, after the last pending
	 * request settles. The replies come on OkHttp threads, so each store and check is synchronized.
	 */
	@Override
	public synchronized void onResult(ReadingRef ref) {
		Log.i(logTag, "onMessageEvent called: new current weather data received for widget #" + ref.requestId);
		setCurrentWeatherLoadStatus(ref.requestId, 1);
		setCurrentWeather(ref.requestId, ref.reading);
		if (!isLoading(ref.requestId)) {
			populateFields(ref.requestId, true);
		}
	}

	@Override
	public void onError(DayKey error) {
		
	}

	/**
	 * Marks the current-weather request failed (0) and repaints, unless the forecast is still at
	 * 2. The last stored reading stays in preferences, but populateFields shows current values
	 * from it only at status 1.
	 */
	@Override
	public synchronized void onResult(LocationId ref) {
		setCurrentWeatherLoadStatus(ref.value, 0);
		if (!isLoading(ref.value))
			populateFields(ref.value, true);
	}

	/**
	 * Called from loadWeather just before the current-weather request is enqueued. Status 2 makes
	 * isLoading true, so a forecast reply that arrives first does not repaint.
	 */
	@Override
	public void onResult(StationId ref) {
		setCurrentWeatherLoadStatus(ref.value, 2);
	}

	/**
	 * Same order as the current-weather reply: status 1 first, then the forecast JSON, then a
	 * repaint unless current weather is still at 2.
	 */
	@Override
	public synchronized void onResult(ForecastRef ref) {
		Log.i(logTag, "onMessageEvent called: new hourly forecast data received for widget #" + ref.requestId);
		setHourlyForecastLoadStatus(ref.requestId, 1);
		setHourlyForecast(ref.requestId, ref.forecast);
		if (!isLoading(ref.requestId)) {
			populateFields(ref.requestId, true);
		}
	}

	/**
	 * Called from loadWeather when the sun request starts. Sun times have no load status, so their
	 * request never holds back or triggers a repaint.
	 */
	@Override
	public void onStart(WeekKey ref) {
		
	}

	/**
	 * Called from loadWeather just before the forecast request is enqueued, so a current-weather
	 * reply does not repaint while the forecast is pending.
	 */
	@Override
	public void onStart(UnitKey ref) {
		setHourlyForecastLoadStatus(ref.value, 2);
	}

	/**
	 * On forecast failure the previous forecast JSON is kept, and populateFields still fills the
	 * hourly strip from it.
	 */
	@Override
	public synchronized void onError(TimeKey ref) {
		setHourlyForecastLoadStatus(ref.value, 0);
		if (!isLoading(ref.value)) {
			populateFields(ref.value, true);
		}
	}

	/**
	 * Sun times are stored with no status change and no repaint. They are read at the next
	 * populateFields to choose day or night icons. A null payload leaves the earlier times in
	 * place.
	 */
	@Override
	public void onResult(SunTimesRef ref) {
		Log.i(logTag, "onMessageEvent called: sun info data received for widget #" + ref.requestId);
		setSunInfo(ref.requestId, ref.times);
	}

	/**
	 * When the stored place parses to null, nothing is sent and both statuses stay as they were.
	 * Otherwise each of the three requests takes the same steps: register this provider as
	 * listener, report the start, build the URI from the place coordinates and the options set,
	 * log it without the key, and enqueue it with a callback that carries appWidgetId, so the
	 * reply updates that widget's keys.
	 */
	private void loadWeather(int appWidgetId) {
		PlaceItem place = PlaceItem.fromJson(getPreferences().getString("place" + appWidgetId, ""));
		if (place != null) {
			String apiKey = WidgetUtils.getMetaData(context).getString("ru.zaltetor.appwidget.METEOSERVICE_API_KEY");

			StationProvider sunLoader = new SunLoader(context);
			SunLoader.SunQuery sunQuery = new SunLoader.SunQuery();
			// The date is taken at the place's UTC offset, not the device's, so near midnight it
			// can differ from the device date.
			sunQuery.date = WidgetUtils.now(context, place.utcOffset).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
			sunQuery.apiKey = apiKey;
			sunLoader.options = sunQuery;

			WeatherProvider weatherLoader = new MeteoWeatherProvider(context);
			MeteoWeatherProvider.WeatherOptions weatherOptions = new MeteoWeatherProvider.WeatherOptions();
			weatherOptions.apiKey = apiKey;
			weatherLoader.options = weatherOptions;

			ForecastProvider forecastLoader = new ForecastLoader(context);
			ForecastLoader.ForecastQuery forecastQuery = new ForecastLoader.ForecastQuery();
			forecastQuery.apiKey = apiKey;
			forecastLoader.options = forecastQuery;

			// sun times
			sunLoader.listener = this;
			StationProvider.StationListener sunListener = sunLoader.listener;
			if (sunListener != null) {
				sunListener.onStart(new WeekKey(appWidgetId));
			}
			Request.Builder sunRequestBuilder = new Request.Builder();
			ProviderOptions sunOptions = sunLoader.options;
			// Casting a null options value yields null, so the null check below still guards the
			// field reads.
			SunLoader.SunQuery sunParams = (SunLoader.SunQuery) sunOptions;
			Uri.Builder sunUriBuilder = Uri.parse("https://api.forecast-host.example/v1/geo/sun").buildUpon()
				.appendQueryParameter("lat", Float.toString(place.latitude))
				.appendQueryParameter("lon", Float.toString(place.longitude));
			if (sunOptions != null) {
				String date = sunParams.date;
				if (date != null) {
					sunUriBuilder.appendQueryParameter("date", date);
				}
				String key = sunParams.apiKey;
				if (key != null) {
					sunUriBuilder.appendQueryParameter("key", key);
				}
			}
			Uri sunUri = sunUriBuilder.build();
			Log.d(SunLoader.TAG, withoutApiKey(sunUri));
			sunRequestBuilder.url(sunUri.toString());
			Request sunRequest = sunRequestBuilder.build();
			OkHttpClient.Builder sunClientBuilder = sunLoader.client;
			sunClientBuilder.addNetworkInterceptor(new UserAgentInterceptor(sunLoader.context));
			// enqueue returns at once; the reply comes later through StationsCallback, which holds
			// appWidgetId.
			sunClientBuilder.build().newCall(sunRequest).enqueue(new StationsCallback(sunLoader, appWidgetId));

			// current weather
			weatherLoader.listener = this;
			WeatherProvider.Listener weatherListener = weatherLoader.listener;
			if (weatherListener != null) {
				// This sets the current-weather status to 2 through onResult(StationId) before the
				// request goes out.
				weatherListener.onResult(new StationId(appWidgetId));
			}
			Request.Builder weatherRequestBuilder = new Request.Builder();
			ProviderOptions weatherProviderOptions = weatherLoader.options;
			MeteoWeatherProvider.WeatherOptions weatherParams = (MeteoWeatherProvider.WeatherOptions) weatherProviderOptions;
			Uri.Builder weatherUriBuilder = Uri.parse("https://api.forecast-host.example/v1/weather/current").buildUpon()
				.appendQueryParameter("lat", Float.toString(place.latitude))
				.appendQueryParameter("lon", Float.toString(place.longitude));
			if (weatherProviderOptions != null) {
				// The four unit fields are turned into text without a null check, so they must all
				// be set whenever options are present.
				weatherUriBuilder.appendQueryParameter("temperature_unit", weatherParams.temperatureUnit.toString())
					.appendQueryParameter("speed_unit", weatherParams.speedUnit.toString())
					.appendQueryParameter("pressure_unit", weatherParams.pressureUnit.toString())
					.appendQueryParameter("cloudiness_unit", weatherParams.cloudinessUnit.toString());
				float radius = weatherParams.radius;
				// NEGATIVE_INFINITY marks an unset radius; any other value, including 0 or a
				// negative one, is sent.
				if (radius > Float.NEGATIVE_INFINITY) {
					weatherUriBuilder.appendQueryParameter("radius", Float.toString(radius));
				}
				String locale = weatherParams.locale;
				if (locale != null) {
					weatherUriBuilder.appendQueryParameter("locale", locale);
				}
				String key = weatherParams.apiKey;
				if (key != null) {
					weatherUriBuilder.appendQueryParameter("key", key);
				}
			}
			Uri weatherUri = weatherUriBuilder.build();
			Log.d(MeteoWeatherProvider.TAG, withoutApiKey(weatherUri));
			weatherRequestBuilder.url(weatherUri.toString());
			Request weatherRequest = weatherRequestBuilder.build();
			// Unlike the sun and forecast requests, this one builds a new client instead of using
			// the loader's client builder.
			OkHttpClient.Builder weatherClientBuilder = new OkHttpClient().newBuilder();
			weatherClientBuilder.addNetworkInterceptor(new UserAgentInterceptor(weatherLoader.context));
			weatherClientBuilder.build().newCall(weatherRequest).enqueue(new StationCallback(weatherLoader, appWidgetId));

			// hourly forecast
			forecastLoader.listener = this;
			ForecastProvider.ForecastListener forecastListener = forecastLoader.listener;
			if (forecastListener != null) {
				forecastListener.onStart(new UnitKey(appWidgetId));
			}
			Request.Builder forecastRequestBuilder = new Request.Builder();
			ProviderOptions forecastOptions = forecastLoader.options;
			ForecastLoader.ForecastQuery forecastParams = (ForecastLoader.ForecastQuery) forecastOptions;
			Uri.Builder forecastUriBuilder = Uri.parse("https://api.forecast-host.example/v1/weather/forecast/1h").buildUpon()
				.appendQueryParameter("lat", Float.toString(place.latitude))
				.appendQueryParameter("lon", Float.toString(place.longitude));
			if (forecastOptions != null) {
				forecastUriBuilder.appendQueryParameter("temperature_unit", forecastParams.temperatureUnit.toString())
					.appendQueryParameter("speed_unit", forecastParams.speedUnit.toString())
					.appendQueryParameter("pressure_unit", forecastParams.pressureUnit.toString())
					.appendQueryParameter("cloudiness_unit", forecastParams.cloudinessUnit.toString());
				float altitude = forecastParams.altitude;
				// Altitude uses the same NEGATIVE_INFINITY marker for unset as the radius above.
				if (altitude > Float.NEGATIVE_INFINITY) {
					forecastUriBuilder.appendQueryParameter("alt", Float.toString(altitude));
				}
				String locale = forecastParams.locale;
				if (locale != null) {
					forecastUriBuilder.appendQueryParameter("locale", locale);
				}
				String key = forecastParams.apiKey;
				if (key != null) {
					forecastUriBuilder.appendQueryParameter("key", key);
				}
			}
			Uri forecastUri = forecastUriBuilder.build();
			Log.d(ForecastLoader.TAG, withoutApiKey(forecastUri));
			forecastRequestBuilder.url(forecastUri.toString());
			Request forecastRequest = forecastRequestBuilder.build();
			OkHttpClient.Builder forecastClientBuilder = forecastLoader.client;
			forecastClientBuilder.addNetworkInterceptor(new UserAgentInterceptor(forecastLoader.context));
			forecastClientBuilder.build().newCall(forecastRequest).enqueue(new ForecastCallback(forecastLoader, appWidgetId));

			Log.i(logTag, String.format("loadWeather called: widget #%d, place #(%d, %s)", appWidgetId, place.serviceId, place.placeId));
		}
	}

	// request URI for logging, with the API key left out
	private static String withoutApiKey(Uri uri) {
		// clearQuery keeps scheme, host and path. Each parameter except key is then added back
		// with all its values, so a query lat=55.7&lon=37.6&key=K logs as lat=55.7&lon=37.6.
		Uri.Builder builder = uri.buildUpon().clearQuery();
		for (String name : uri.getQueryParameterNames()) {
			if (!"key".equals(name)) {
				for (String value : uri.getQueryParameters(name)) {
					builder.appendQueryParameter(name, value);
				}
			}
		}
		return builder.build().toString();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(logTag, "onReceive");
		// install the time-zone rules initializer once
		AndroidThreeTen.init(context);
		// A clock tick repaints with updateData false, so the last-update time is kept. Widgets
		// with a request at status 2 are skipped.
		if ("ru.zaltetor.appwidget.action.CLOCK_UPDATE".equals(intent.getAction())) {
			// A receiver instance has neither field set until an entry point sets them. Without
			// this, populateFields and the preference helpers would read null.
			this.context = context;
			appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisWidget = new ComponentName(context, getClass());
			// The ComponentName uses getClass(), so only widgets bound to this exact provider
			// class are repainted on a tick.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			for (int appWidgetId : appWidgetIds) {
				if (!isLoading(appWidgetId)) {
					Log.i(logTag, "onReceive, before populateFields call " + appWidgetId);
					populateFields(appWidgetId, false);
				}
			}
			Log.i(logTag, "onReceive, clock update called at " + new Date());
		} else {
			// Any other action goes to the base class, which dispatches to onUpdate, onDeleted,
			// onEnabled, onDisabled or onAppWidgetOptionsChanged.
			super.onReceive(context, intent);
		}
	}

	private SharedPreferences getPreferences() {
		return WidgetUtils.getPreferences(context);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.i(logTag, "onDeleted: " + Arrays.toString(appWidgetIds));
		super.onDeleted(context, appWidgetIds);
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
		SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		for (int appWidgetId: appWidgetIds) {
			long installedAt = preferences.getLong("widgetInstallTimestamp" + appWidgetId, Long.MIN_VALUE);
			// Lifespan is counted in whole days, truncated, so 36 hours gives 1. With no install
			// timestamp the default Long.MIN_VALUE gives MIN_VALUE, and no event is logged; a
			// negative lifespan, or a widget with no stored place, is not logged either.
			long lifespan = installedAt > 0L ? TimeUnit.MILLISECONDS.toDays(WidgetUtils.currentTimeMillis(context) - installedAt): Long.MIN_VALUE;
			if (lifespan >= 0L && preferences.contains("place" + appWidgetId)) {
				PlaceItem place = PlaceItem.fromJson(preferences.getString("place" + appWidgetId, ""));
				Bundle bundle = new Bundle();
				bundle.putInt("widget_place_meteoservice_id", place.serviceId);
				bundle.putString("widget_place_google_id", place.placeId);
				bundle.putString("widget_place_name", WidgetUtils.truncate(place.name.trim(), 100));
				bundle.putLong("widget_lifespan", lifespan);
				bundle.putString("widget_class", preferences.getString("widgetClass" + appWidgetId, ""));
				analytics.logEvent("weather_widget_deleted", bundle);
			}
			// Every per-widget key is removed whether or not an event was logged. The removals are
			// written together by the single apply after the loop.
			editor.remove("place" + appWidgetId);
			editor.remove("widgetClass" + appWidgetId);
			editor.remove("widgetInstallTimestamp" + appWidgetId);
			editor.remove("widgetLastUpdate" + appWidgetId);
			editor.remove("widgetClockLastTick" + appWidgetId);
			editor.remove("widgetUseClock" + appWidgetId);
			editor.remove("widgetBackgroundColor" + appWidgetId);
			editor.remove("currentWeather" + appWidgetId);
			editor.remove("currentWeatherLoadStatus" + appWidgetId);
			editor.remove("weatherHourlyForecast" + appWidgetId);
			editor.remove("weatherHourlyForecastLoadStatus" + appWidgetId);
			editor.remove("sunInfo" + appWidgetId);
		}
		editor.apply();
	}

	@Override
	public void onEnabled(Context context) {
		Log.i(logTag, "onEnabled");
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		Log.i(logTag, "onDisabled");
		super.onDisabled(context);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		Log.i(logTag, "onAppWidgetOptionsChanged, widget #" + appWidgetId);
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		this.context = context;
		this.appWidgetManager = appWidgetManager;
		if (!isLoading(appWidgetId)) {
			populateFields(appWidgetId, false);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.i(logTag, "onUpdate");
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		this.context = context;
		this.appWidgetManager = appWidgetManager;
		for (int appWidgetId : appWidgetIds) {
			// A partial update merges the spinner, and on first load the name and background, into
			// what the widget already shows, so earlier weather stays visible while the new load
			// runs.
			RemoteViews views = createRemoteViews(appWidgetId);
			// Both statuses are -1 only before this widget id's first load. populateFields would
			// skip such a widget, so the name and background are set here instead.
			if (hasNoLoadStatus(appWidgetId)) {
				// was not populated yet - set initial values on load
				bindPlaceName(views, appWidgetId);
				applyBackgroundColor(views, appWidgetId);
			}
			applyRefreshButton(true, views);
			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
			// The load starts after the partial update, so the spinner is on screen before any
			// reply can trigger a full repaint.
			loadWeather(appWidgetId);
		}
		// Runs once per onUpdate for all ids together. API 26 and later use the worker classes;
		// older versions launch the services.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ClockWorker.scheduleClockJob(context);
			SntpWorker.scheduleSync(context);
		} else {
			ClockService.launch(context);
			SntpService.launch(context);
		}
	}
	
	/**
	 * throw null raises a NullPointerException, so each concrete subclass must override this. It
	 * supplies the layout for every partial and full update.
	 */
	public RemoteViews createRemoteViews(int appWidgetId) {
		// supplied by subclasses
		throw null;
	}

	/**
	 * Without a stored colour for this widget, the colour resource from the app's theme is used.
	 */
	public final RemoteViews applyBackgroundColor(RemoteViews views, int appWidgetId) {
		int color = WidgetUtils.getPreferences(context).getInt("widgetBackgroundColor" + appWidgetId, 
			ContextCompat.getColor(context, R.color.widget_background_color));
		views.setInt(R.id.root, "setBackgroundColor", color);  
		return views;
	} 

	/**
	 * The refresh glyph is rendered from the bundled icon font into a bitmap on every call. While
	 * loading, the button is INVISIBLE rather than GONE, so it keeps its layout space while the
	 * spinner shows.
	 */
	public final RemoteViews applyRefreshButton(boolean loading, RemoteViews views) {
		Typeface weatherIcons = TextBitmaps.loadTypeface(context, "fonts/custom-weathericons-regular-webfont.ttf");
		Bitmap renderedText = TextBitmaps.renderText(
			context.getString(R.string.wi_cloud_refresh),
			weatherIcons, 
			(int)context.getResources().getDimension(R.dimen.refresh_button_size), 
			ContextCompat.getColor(context, R.color.widget_default_label_color),
			false,
			false
		);
		views.setImageViewBitmap(R.id.refresh_button, renderedText);
		int spinnerVisibility = loading ? View.VISIBLE : View.GONE;
		int buttonVisibility = loading ? View.INVISIBLE : View.VISIBLE;
		views.setViewVisibility(R.id.refresh_spinner, spinnerVisibility);
		views.setViewVisibility(R.id.refresh_button, buttonVisibility);
		return views; 
	}

	/**
	 * apply writes to disk in the background but updates the in-memory values at once, so an
	 * isLoading call right after, in the same callback, already sees the new status.
	 */
	public final void setCurrentWeatherLoadStatus(int appWidgetId, int status) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt("currentWeatherLoadStatus" + appWidgetId, status);
		editor.apply();
	} 

	/**
	 * A null reading is not stored, so the last good one stays. The date pattern must match the
	 * one used when reading back in getCurrentWeather, or stored dates will not parse.
	 */
	private void setCurrentWeather(int appWidgetId, MetricUnitPreference currentWeather) {
		if (currentWeather != null) {
			SharedPreferences.Editor editor = getPreferences().edit();
			editor.putString("currentWeather" + appWidgetId, 
					new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create().toJson(currentWeather));
			editor.apply();
		}
	}

	private void setSunInfo(int appWidgetId, DayInfo dayInfo) {
		if (dayInfo != null) {
			SharedPreferences.Editor editor = getPreferences().edit();
			editor.putString("sunInfo" + appWidgetId, dayInfo.toJson());
			editor.apply();
		}
	}

	/**
	 * When nothing is stored, the default null goes to Gson, which returns null for null input.
	 * Callers then see no reading.
	 */
	public final MetricUnitPreference getCurrentWeather(int appWidgetId) {
		return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create().fromJson(
			getPreferences().getString("currentWeather" + appWidgetId, null), MetricUnitPreference.class
		);
	}

	public final void setHourlyForecastLoadStatus(int appWidgetId, int status) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt("weatherHourlyForecastLoadStatus" + appWidgetId, status);
		editor.apply();
	} 

	/**
	 * -1 is the default for a key never written: no load since the widget was placed, or since
	 * onDeleted removed the key.
	 */
	public final int getCurrentWeatherLoadStatus(int appWidgetId) {
		return getPreferences().getInt("currentWeatherLoadStatus" + appWidgetId, -1);
	} 

	public final int getHourlyForecastLoadStatus(int appWidgetId) {
		return getPreferences().getInt("weatherHourlyForecastLoadStatus" + appWidgetId, -1);
	} 

	/**
	 * The predicates below combine the two statuses. A pair such as 1 and -1 matches none of
	 * isLoadFailed, isPartlyLoaded or hasNoLoadStatus.
	 */
	public boolean isLoadFailed(int appWidgetId) {
		return getCurrentWeatherLoadStatus(appWidgetId) == 0 && getHourlyForecastLoadStatus(appWidgetId) == 0;
	} 

	public boolean isLoading(int appWidgetId) {
		return getCurrentWeatherLoadStatus(appWidgetId) == 2 || getHourlyForecastLoadStatus(appWidgetId) == 2;
	} 

	public boolean hasNoLoadStatus(int appWidgetId) {
		return getCurrentWeatherLoadStatus(appWidgetId) == -1 && getHourlyForecastLoadStatus(appWidgetId) == -1;
	} 

	/**
	 * One request succeeded and the other failed. Current 1 with forecast 0 counts; current 1 with
	 * forecast 2 does not.
	 */
	public final boolean isPartlyLoaded(int appWidgetId) {
		return getCurrentWeatherLoadStatus(appWidgetId) == 1 && getHourlyForecastLoadStatus(appWidgetId) == 0 ||
			getCurrentWeatherLoadStatus(appWidgetId) == 0 && getHourlyForecastLoadStatus(appWidgetId) == 1;
	} 

	/**
	 * True when either JSON is stored, whatever the statuses. A failed reload still counts as
	 * having data.
	 */
	public boolean hasWeatherData(int appWidgetId) {
		return getCurrentWeather(appWidgetId) != null || getHourlyForecast(appWidgetId) != null;
	} 

	private void setHourlyForecast(int appWidgetId, Forecast weather) {
		if (weather != null) {
			SharedPreferences.Editor editor = getPreferences().edit();
			editor.putString("weatherHourlyForecast" + appWidgetId, 
					new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create().toJson(weather));
			editor.apply();
		}
	}

	public final Forecast getHourlyForecast(int appWidgetId) {
		return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create().fromJson(
			getPreferences().getString("weatherHourlyForecast" + appWidgetId, null), Forecast.class
		);
	}

	/**
	 * Needs the context and appWidgetManager fields set by the caller. Does nothing before the
	 * first load. updateData is true only from the data callbacks, and only then may the
	 * last-update time advance.
	 */
	public void populateFields(int appWidgetId, boolean updateData) {
		if (hasNoLoadStatus(appWidgetId)) {
			Log.w(logTag, "populateFields skipped for widget #" + appWidgetId);
			return;
		}
		Log.i(logTag, "populateFields for widget #" + appWidgetId + ", updateData=" + updateData);
		
		String packageName = context.getPackageName();
		
		// All three values are read back from preferences rather than passed in, so every caller,
		// including the clock tick, redraws from the same stored state.
		Conditions currentWeather = getCurrentWeather(appWidgetId);
		Forecast hourlyForecast = getHourlyForecast(appWidgetId);
		DayInfo sunInfo = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create().fromJson(
			getPreferences().getString("sunInfo" + appWidgetId, null), DayInfo.class
		);

		// The editor is used only for the last-update time further down.
		SharedPreferences.Editor editor = getPreferences().edit();

		// A fresh view set is sent with updateAppWidget at the end and replaces the widget's
		// previous views, so every element has to be set again here.
		RemoteViews views = createRemoteViews(appWidgetId);
		
		bindPlaceName(views, appWidgetId);
		
		// The refresh button and update-time label share one broadcast that sends
		// ACTION_APPWIDGET_UPDATE for this id alone back to this class, which leads to onUpdate
		// and a new load. appWidgetId as request code keeps each widget's PendingIntent separate,
		// because intents that differ only in extras would otherwise match and be overwritten
		// under FLAG_UPDATE_CURRENT.
		Intent updateIntent = new Intent(context, getClass());
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{ appWidgetId });
		PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.refresh_button, updatePendingIntent);
		
		views.setOnClickPendingIntent(R.id.update_time, updatePendingIntent);

		PlaceItem place = PlaceItem.fromJson(getPreferences().getString("place" + appWidgetId, null));
		if (place != null) {
			// The deep link is set only for places without a Google place id, and only when an activity
			// resolves the intent. When that check fails, the container gets no tap action.
			if ("ru.zaltetor.app".equals(packageName) && (place.placeId == null || place.placeId.isEmpty())) {
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
				if (WidgetUtils.canResolve(context, intent)) {
					intent.setData(Uri.parse("https://regional-weather.example" + place.sitePath));
					intent.putExtra("currentPlaceId", place.serviceId);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.weather_container, pendingIntent);
				}
			} else if ("ru.meteo.weather.gis.widget".equals(packageName) && (place.placeId == null || place.placeId.isEmpty())) {
				Intent weatherIntent = new Intent(Intent.ACTION_VIEW);
				weatherIntent.addCategory(Intent.CATEGORY_DEFAULT);
				weatherIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				weatherIntent.setComponent(new ComponentName(context, "ru.meteoservice.app.SplashScreen"));
				if (WidgetUtils.canResolve(context, weatherIntent)) {
					weatherIntent.setData(Uri.parse("https://www.forecast-host.example/weather/overview/" + place.overviewPath));
					weatherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, weatherIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.weather_container, pendingIntent);
				}
			} else {
				views.setOnClickPendingIntent(R.id.weather_container, null);
			}
		}

		// update dynamic elements
		if (getCurrentWeatherLoadStatus(appWidgetId) == 1 && currentWeather != null) {
			IconLookup icons = new IconLookup(context);
			Resources iconResources = icons.context.getResources();
			// The _n suffix is added only when isNightTime judges it night from the reading and
			// the stored sun times.
			String nightSuffix = icons.isNightTime(currentWeather, sunInfo) ? "_n" : "";
			String iconName = new DetailedIconNames(icons, currentWeather.cloudiness).get(currentWeather.weatherCode, "null");
			// getIdentifier returns 0 when no drawable of that name exists; that 0 selects the
			// day-icon lookup below.
			int iconId = iconResources.getIdentifier("wic_" + iconName + nightSuffix, "drawable", icons.context.getPackageName());
			// fall back to the day icon when there is no night variant
			views.setImageViewResource(R.id.weather_icon, iconId == 0
				? iconResources.getIdentifier("wic_" + iconName, "drawable", icons.context.getPackageName())
				: iconId);

			views.setTextViewText(R.id.temperature, icons.superscriptSuffix(icons.formatTemperature(TemperatureUnit.C,
				currentWeather.temperatureIn(TemperatureUnit.C), 0)));
			views.setTextViewText(R.id.comfort_temp, icons.formatTemperature(TemperatureUnit.C,
				Conditions.convertTemperature(currentWeather.comfortTemperature, TemperatureUnit.C), 0));
			views.setTextViewText(R.id.wind, icons.formatWindDirection(DirectionLength.SHORT, currentWeather.windDirection) +
				", " + icons.formatSpeed(SpeedUnit.MPS,
				currentWeather.convertSpeed(SpeedUnit.MPS), 0));
			views.setTextViewText(R.id.humidity, icons.formatNumber(currentWeather.humidity, 0));

			views.setTextViewText(R.id.pressure, icons.formatPressure(PressureUnit.MMHG,
				currentWeather.convertPressure(PressureUnit.MMHG), 0));
			
			// A negative weather code takes the icon from the hourly forecast instead. Entries are
			// scanned from the last one backwards, and the first one before currentTime wins.
			if (currentWeather.weatherCode < 0 && hourlyForecast != null) {
				IconResolver iconResolver = new IconResolver(context);
				OffsetDateTime currentTime = WidgetUtils.now(context, hourlyForecast.summary.utcOffset);
				for (int j = hourlyForecast.entries.size() - 1; j >= 0; --j) {
					ImperialUnitPreference conditions = hourlyForecast.entries.get(j);
					if (conditions.observer.isBefore(currentTime)) {
						views.setImageViewResource(R.id.weather_icon, iconResolver.iconResId(conditions, sunInfo));
						break;
					} 
				}
			}
		} else if (getCurrentWeatherLoadStatus(appWidgetId) == 0 && hourlyForecast != null) {
			IconResolver iconResolver = new IconResolver(context);
			OffsetDateTime currentTime = WidgetUtils.now(context, hourlyForecast.summary.utcOffset);
			for (int j = hourlyForecast.entries.size() - 1; j >= 0; --j) {
				ImperialUnitPreference conditions = hourlyForecast.entries.get(j);
				if (conditions.observer.isBefore(currentTime)) {
					views.setImageViewResource(R.id.weather_icon, iconResolver.iconResId(conditions, sunInfo));
					views.setTextViewText(R.id.temperature, iconResolver.superscriptSuffix(iconResolver.formatTemperature(TemperatureUnit.C,
						conditions.temperatureIn(TemperatureUnit.C), 0)));
					views.setTextViewText(R.id.comfort_temp, iconResolver.formatTemperature(TemperatureUnit.C,
						Conditions.convertTemperature(conditions.comfortTemperature, TemperatureUnit.C), 0));
					views.setTextViewText(R.id.wind, iconResolver.formatWindDirection(DirectionLength.SHORT, conditions.windDirection) +
						", " + iconResolver.formatSpeed(SpeedUnit.MPS,
						conditions.convertSpeed(SpeedUnit.MPS), 0));
					views.setTextViewText(R.id.humidity, iconResolver.formatNumber(conditions.humidity, 0));

					views.setTextViewText(R.id.pressure, iconResolver.formatPressure(PressureUnit.MMHG,
						conditions.convertPressure(PressureUnit.MMHG), 0));
					break;
				} 
			}
		}
		
		if (hourlyForecast != null && hourlyForecast.summary != null) {
			IconResolver iconResolver = new IconResolver(context);
			Resources resources = context.getResources();
			String resourcePackageName = context.getPackageName();
			// Now is taken at the forecast's own UTC offset, so it compares with the entry times
			// in the same zone.
			OffsetDateTime currentTime = WidgetUtils.now(context, hourlyForecast.summary.utcOffset);
			int i = 0;
			// Fills at most six slots, with id suffixes 0 to 5. The index counts only entries
			// after currentTime, so the slots stay contiguous. With fewer accepted entries, the
			// remaining slots are left untouched.
			for (ImperialUnitPreference conditions : hourlyForecast.entries) {
				// isAfter is strict, so an entry exactly at now is skipped. With hourly entries
				// from 12:00 to 20:00 and now at 13:30, slots 0 to 5 get 14:00 through 19:00 and
				// 20:00 is not shown.
				if (conditions.observer.isAfter(currentTime)) {
					views.setTextViewText(
						resources.getIdentifier("forecast_time_label_" + i, "id", resourcePackageName),
						conditions.observer.format(DateTimeFormatter.ofPattern("HH:mm"))
					);
					views.setImageViewResource(
						resources.getIdentifier("forecast_weather_icon_" + i, "id", resourcePackageName),
						iconResolver.iconResId(conditions, sunInfo)
					);
					views.setTextViewText(
						resources.getIdentifier("forecast_temperature_label_" + i, "id", resourcePackageName),
						iconResolver.formatTemperature(TemperatureUnit.C, conditions.temperatureIn(TemperatureUnit.C), 0)
					);
					if (++i >= 6)
						break;
				} 
			}
		}
		
		// The time advances only when at least one request succeeded; when both failed the old
		// time and its age stay on screen.
		boolean bothLoaded = getCurrentWeatherLoadStatus(appWidgetId) == 1 && getHourlyForecastLoadStatus(appWidgetId) == 1;
		if (updateData && (bothLoaded || isPartlyLoaded(appWidgetId))) {
			editor.putLong("widgetLastUpdate" + appWidgetId, WidgetUtils.currentTimeMillis(context));
			editor.apply();
		}
		// Once no request is pending, the spinner gives way to the button. For a pair such as 1
		// and -1 the fresh views keep whatever the layout defines.
		if (bothLoaded || isPartlyLoaded(appWidgetId) || isLoadFailed(appWidgetId)) {
			applyRefreshButton(false, views);	
		}
		
		views.setTextViewText(R.id.comfort_temp_label, context.getResources().getString(R.string.comfort));

		SharedPreferences sharedPreferences = getPreferences();
		PlaceItem place2 = PlaceItem.fromJson(sharedPreferences.getString("place" + appWidgetId, null));
		// NEGATIVE_INFINITY stands for no stored place, which hides the clock even when it is
		// enabled.
		float utcOffset = place2 != null ? place2.utcOffset: Float.NEGATIVE_INFINITY;
		boolean useClock = sharedPreferences.getBoolean("widgetUseClock" + appWidgetId, false);
		if (useClock && utcOffset > Float.NEGATIVE_INFINITY) {
			views.setTextViewText(R.id.current_time, 
				WidgetUtils.now(context, utcOffset).format(DateTimeFormatter.ofPattern("HH:mm")));
			views.setViewVisibility(R.id.current_time, View.VISIBLE);
			// Packages are tried in this order, and only the first whose launch intent resolves
			// gets the tap action on the time.
			String[] possibleClockPkg = { "com.sec.android.app.clockpackage", "com.htc.android.worldclock", "com.motorola.blur.alarmclock", "com.sonyericsson.organizer", "com.asus.deskclock", "com.google.android.deskclock", "com.android.deskclock" };
			for (String clockPkg: possibleClockPkg) {
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(clockPkg);
				if (WidgetUtils.canResolve(context, intent)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.current_time, pendingIntent);
					Log.i(logTag, "setClockField, start clock activity (" + clockPkg + ") from widget #" + appWidgetId);
					break;
				}
			}
		} else {
			views.setViewVisibility(R.id.current_time, View.GONE);
		}

		// This reads the last-update time the step above may have just written; apply has already
		// updated the in-memory value.
		setLastUpdateTime(views, appWidgetId);
		
		// The wind, pressure and humidity label glyphs are drawn as bitmaps from the same icon
		// font at the weather-icon size.
		Typeface weatherIcons = TextBitmaps.loadTypeface(context, "fonts/custom-weathericons-regular-webfont.ttf");
		
		Bitmap renderedText = TextBitmaps.renderText(
			context.getString(R.string.wi_sandstorm), 
			weatherIcons, 
			(int)context.getResources().getDimension(R.dimen.weather_icon_font_size), 
			ContextCompat.getColor(context, R.color.widget_default_label_color),
			false,
			false
		);
		views.setImageViewBitmap(R.id.wind_label, renderedText);
		
		renderedText = TextBitmaps.renderText(
			context.getString(R.string.wi_barometer), 
			weatherIcons, 
			(int)context.getResources().getDimension(R.dimen.weather_icon_font_size), 
			ContextCompat.getColor(context, R.color.widget_default_label_color),
			false,
			false
		);
		views.setImageViewBitmap(R.id.pressure_label, renderedText);
		
		renderedText = TextBitmaps.renderText(
			context.getString(R.string.wi_humidity), 
			weatherIcons, 
			(int)context.getResources().getDimension(R.dimen.weather_icon_font_size), 
			ContextCompat.getColor(context, R.color.widget_default_label_color),
			false,
			false
		);
		views.setImageViewBitmap(R.id.humidity_label, renderedText);
			
		applyBackgroundColor(views, appWidgetId);

		// This full update replaces the partial one from onUpdate, spinner state included.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	public RemoteViews setLastUpdateTime(RemoteViews views, int appWidgetId) {
		// Long.MIN_VALUE as the default means a widget that never got data fails the check below
		// and shows the now text.
		long lastUpdate = getPreferences().getLong("widgetLastUpdate" + appWidgetId, Long.MIN_VALUE);
		Resources resources = context.getResources();
		String lastUpdateTime = "now";
		int lastUpdateParam = Integer.MIN_VALUE;
		long delta;
		// elapsed time rounded down to whole minutes
		if (lastUpdate > 0 && (delta = (long)(Math.floor((WidgetUtils.currentTimeMillis(context) - lastUpdate) / 60000.0) * 60000.0)) >= 60000L) {
			// For example, 150000 ms elapsed floors to 120000 and gives minutes_ago with 2;
			// 5400000 ms gives hours_ago with 1; a day or more gives long_ago with no count. Under
			// a minute, or a clock set back so that delta is negative, keeps now.
			if (delta < 3600000L) {
				lastUpdateTime = "minutes_ago";
				lastUpdateParam = (int)(delta / 60000L);
			} else if (delta < 86400000L) {
				lastUpdateTime = "hours_ago";
				lastUpdateParam = (int)(delta / 3600000L);
			} else {
				lastUpdateTime = "long_ago";
			}
		}
		// Integer.MIN_VALUE marks no count and selects a plain string resource. Otherwise the
		// plurals resource is used, and the count both picks the plural form and fills the format.
		views.setTextViewText(R.id.update_time,
				lastUpdateParam > Integer.MIN_VALUE ? 
					resources.getQuantityString(resources.getIdentifier("last_update_time_" + lastUpdateTime, "plurals", context.getPackageName()),
						lastUpdateParam, lastUpdateParam) : 
						resources.getString(resources.getIdentifier("last_update_time_" + lastUpdateTime, "string", context.getPackageName()))
		);

		return views;
	}

	private PlaceItem getPlace(int appWidgetId) {
		return PlaceItem.fromJson(getPreferences().getString("place" + appWidgetId, null));
	}
	
	/**
	 * Tapping the place name opens ConfigActivity for this widget id. With no stored place the
	 * name is empty, but the tap still works.
	 */
	public final RemoteViews bindPlaceName(RemoteViews views, int appWidgetId) {
		PlaceItem place = getPlace(appWidgetId);
		String placeName = place != null ? place.name: "";
		
		views.setTextViewText(R.id.place_name, placeName);
		Intent activityIntent = new Intent(context, ConfigActivity.class);
		activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.place_name, pendingIntent);
		return views;
	}
}
