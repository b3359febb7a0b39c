/*
 * Turns a successful autocomplete response into PlaceItems and pushes them into the adapter by
 * calling the filter's publishResults directly. This bypasses the Filter framework's worker
 * thread. Because the listener is attached without an executor, it runs on the main thread. Only
 * placeId, name and address are set on each item, so their coordinates stay 0 until a place fetch
 * fills in the selected place.
 */
package app.places;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;

import java.util.ArrayList;

public class PredictionsSuccessListener implements OnSuccessListener {

    public final PlaceAutocompleteAdapter.PlaceAutocompleteFilter filter;
    public final CharSequence query;

    @Override
    public void onSuccess(Object response) {
        final FindAutocompletePredictionsResponse findAutocompletePredictionsResponse = (FindAutocompletePredictionsResponse) response;
        // Sized to the prediction count so filling the list does not need to grow it.
        final ArrayList<PlaceItem> predictions = new ArrayList<>(findAutocompletePredictionsResponse.getAutocompletePredictions().size());

        for (AutocompletePrediction prediction : findAutocompletePredictionsResponse.getAutocompletePredictions()) {
            Log.d(PlaceAutocompleteAdapter.getTag(filter.adapter), prediction.getPrimaryText(null) + " / " + prediction.getSecondaryText(null));
            final PlaceItem place = new PlaceItem();
            place.placeId = prediction.getPlaceId();
            // A null style argument returns plain text with no highlighting of the matched part.
            place.name = prediction.getPrimaryText(null).toString();
            place.address = prediction.getSecondaryText(null).toString();
            predictions.add(place);
        }

        PlaceAutocompleteAdapter.PlaceAutocompleteFilter.PredictionResults filterResults =
                new PlaceAutocompleteAdapter.PlaceAutocompleteFilter.PredictionResults();
        filterResults.values = predictions;
        // A count of 0 makes publishResults clear the list and invalidate it instead of showing
        // rows.
        filterResults.count = predictions.size();

        // The original query is passed along, but publishResults only uses it for logging.
        filter.publishResults(query, filterResults);
    }

    public PredictionsSuccessListener(PlaceAutocompleteAdapter.PlaceAutocompleteFilter filter,
                               CharSequence query) {
        this.filter = filter;
        this.query = query;
    }
}
