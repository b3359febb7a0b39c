/*
 * Handles a successful place lookup by copying the returned place's coordinates, narrowed from
 * double to float, into the activity's selected place. It then passes that place and the
 * activity's widget id to the TimezoneProvider's fetch. The response is cast to
 * FetchPlaceResponse, so this listener must only be attached to a fetch-place task.
 */
package app.places;

import android.util.Log;

import app.meteo.provider.TimezoneProvider;

import com.google.android.gms.tasks.OnSuccessListener;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;

import ru.zaltetor.appwidget.ConfigActivity;

public class FetchPlaceListener implements OnSuccessListener {

    public final ConfigActivity activity;
    public final TimezoneProvider saver;

    @Override
    public void onSuccess(Object response) {
        final Place place = ((FetchPlaceResponse) response).getPlace();

        Log.i(ConfigActivity.getLogTag(), "getPlaceById, Place found: " + place.getName() + ", " + place.getLatLng());
        // Without coordinates the selected place keeps its earlier latitude and longitude, but
        // fetch still runs below.
        if (place.getLatLng() != null) {
            ConfigActivity.getSelectedPlace(activity).latitude = (float) place.getLatLng().latitude;
            ConfigActivity.getSelectedPlace(activity).longitude = (float) place.getLatLng().longitude;
        }

        saver.fetch(ConfigActivity.getSelectedPlace(activity), ConfigActivity.getWidgetId(activity));
    }

    public FetchPlaceListener(ConfigActivity activity, TimezoneProvider saver) {
        this.activity = activity;
        this.saver = saver;
    }
}
