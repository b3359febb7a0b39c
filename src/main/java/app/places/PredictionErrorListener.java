/*
 * Logs failed prediction requests under the adapter's tag. Only ApiException failures are logged,
 * with their status code and message; any other exception is dropped without a trace.
 */
package app.places;

import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;

public class PredictionErrorListener implements OnFailureListener {
    public final PlaceAutocompleteAdapter.PlaceAutocompleteFilter filter;

    @Override
    public void onFailure(Exception exception)
    {
        if (exception instanceof ApiException)
        {
            final ApiException apiException = (ApiException) exception;
            Log.d(PlaceAutocompleteAdapter.getTag(filter.adapter), "performGoogleFiltering: " + apiException.getStatusCode() + ", " + apiException.getMessage());
        }
    }

    public PredictionErrorListener(PlaceAutocompleteAdapter.PlaceAutocompleteFilter filter) {
        this.filter = filter;
    }
}
