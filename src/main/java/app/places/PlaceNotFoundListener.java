/*
 * Logs a fixed error message when a place lookup fails; the exception's details are not logged.
 */
package app.places;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

import ru.zaltetor.appwidget.ConfigActivity;

public class PlaceNotFoundListener implements OnFailureListener {

    public PlaceNotFoundListener(ConfigActivity activity) {
    }

    @Override
    public void onFailure(Exception exception) {
        Log.e(ConfigActivity.logTag, "getPlaceById, Place not found");
    }
}
