package app.places;

import android.util.Log;

import c.d.a.a.e.a.b_2;
import c.d.a.a.n.f_2;

public class PredictionErrorListener implements f_2 {
    public final PlaceAutocompleteAdapter.PlaceAutocompleteFilter filter;

    @Override
    public void onFailure(Exception exception)
    {
        // Other exception types are dropped without logging. On failure no results are passed to
        // the filter.
        if (exception instanceof b_2)
        {
            final b_2 apiException = (b_2) exception;
            Log.d(PlaceAutocompleteAdapter.getTag(filter.adapter), "performGoogleFiltering: " + apiException.a.e + ", " + apiException.getMessage());
        }
    }

    public PredictionErrorListener(PlaceAutocompleteAdapter.PlaceAutocompleteFilter filter) {
        this.filter = filter;
    }
}
