package app.places;

import android.util.Log;

import c.d.a.a.n.f_2;

import ru.zaltetor.appwidget.ConfigActivity;

/**
 * Logs a fixed message only; the exception's details are not logged.
 */
public class PlaceNotFoundListener implements f_2 {

    public PlaceNotFoundListener(ConfigActivity activity) {
    }

    @Override
    public void onFailure(Exception exception) {
        Log.e(ConfigActivity.TAG, "getPlaceById, Place not found");
    }
}
