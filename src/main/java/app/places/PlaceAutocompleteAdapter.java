/*
 * Shows PlaceItems as name and address rows and filters them as the user types. performFiltering
 * matches the query against the items list that PopulateItemsTask sets. When there is no list yet,
 * or nothing matches locally, it starts a Places request. PredictionsSuccessListener later hands
 * the resulting PlaceItems straight to publishResults. Meanwhile the synchronous pass returns
 * empty results, which clear the list until the predictions arrive.
 */
package app.places;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter that lists places. Loaded items are filtered by name; when nothing matches,
 * autocomplete predictions are requested from the Places API through {@link PlacesClient}.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<PlaceItem> implements Filterable {

    public final String tag = PlaceAutocompleteAdapter.class.getSimpleName();
    public ArrayList<PlaceItem> items;
    public PlacesClient placesClient;
    /**
     * One filter instance is returned by every getFilter call, so all typing goes through the same
     * Filter object.
     */
    public PlaceAutocompleteFilter filter = new PlaceAutocompleteFilter(this);

    public PlaceAutocompleteAdapter(Context context) {
        super(context, 0);
    }

    public static ArrayList<PlaceItem> getItems(PlaceAutocompleteAdapter adapter) {
        return adapter.items;
    }

    public static String getTag(PlaceAutocompleteAdapter adapter) {
        return adapter.tag;
    }

    public static PlacesClient getPlacesClient(PlaceAutocompleteAdapter adapter) {
        return adapter.placesClient;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PlaceItem item = getItem(position);

        // A row view is inflated only when the list has none to recycle; otherwise the given
        // convertView is refilled.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(LayoutIds.widget_config_list_item, parent, false);
        }

        final TextView nameView = convertView.findViewById(ResourceIds.list_item_name);
        final TextView regionView = convertView.findViewById(ResourceIds.list_item_region);

        nameView.setText(item.name);
        regionView.setText(item.address);

        return convertView;
    }

    public class PlaceAutocompleteFilter extends Filter {
        final PlaceAutocompleteAdapter adapter;

        /** FilterResults that PredictionsSuccessListener may create outside the filter. */
        public static class PredictionResults extends FilterResults {
        }

        public PlaceAutocompleteFilter(PlaceAutocompleteAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Restricts predictions to cities and returns at once; results come back only through the
         * listeners attached below.
         */
        public final void requestPredictions(CharSequence query) {
            final FindAutocompletePredictionsRequest predictionsRequest =
                    FindAutocompletePredictionsRequest.builder()
                            .setTypeFilter(TypeFilter.CITIES)
                            .setQuery(query.toString())
                            .build();

            final Task<FindAutocompletePredictionsResponse>
                    task = getPlacesClient(adapter).findAutocompletePredictions(predictionsRequest);

            // No executor is given, so the success listener runs on the main thread, where it is
            // allowed to change the adapter.
            task.addOnSuccessListener(new PredictionsSuccessListener(this, query));
            task.addOnFailureListener(TaskExecutors.MAIN_THREAD, new PredictionErrorListener(this));
        }

        @Override
        public FilterResults performFiltering(CharSequence charSequence) {
            final FilterResults results = new FilterResults();

            // No local list is loaded yet: an empty query shows nothing, and any other query goes
            // straight to Places.
            if (adapter.getItems(adapter) == null) {
                if (charSequence == null || charSequence.length() == 0) {
                    results.values = null;
                    results.count = 0;
                    return results;
                }
                requestPredictions(charSequence);
                // These results are empty, so publishResults clears the list until the predictions
                // arrive.
                return results;
            }

            // An empty query shows the whole loaded list, unfiltered.
            if (charSequence == null || charSequence.length() == 0) {
                results.values = adapter.getItems(adapter);
                results.count = adapter.getItems(adapter).size();
                return results;
            }

            final ArrayList<PlaceItem> predictions = new ArrayList<>(adapter.getItems(adapter).size());

            for (PlaceItem item : adapter.getItems(adapter)) {
                // Case-insensitive substring match: the query "par" keeps both "Paris" and
                // "Sparta".
                if (item.name.toLowerCase().contains(charSequence.toString().toLowerCase()))
                    predictions.add(item);
            }

            if (predictions.size() > 0) {
                // Orders matches by where the query starts in the name, then by name: "Paris"
                // (index 0) comes before "Sparta" (index 1).
                Collections.sort(predictions, new PredictionComparator(this, charSequence));

                results.values = predictions;
                results.count = predictions.size();
            } else {
                // Nothing matched locally: ask the Places API, results arrive asynchronously
                requestPredictions(charSequence);
            }
            return results;
        }

        @Override
        public void publishResults(CharSequence charSequence, FilterResults filterResults) {
            Log.d(adapter.tag, "publshResults called: " + charSequence);
            // Called both by the Filter framework and directly by PredictionsSuccessListener. The
            // adapter is emptied first, so each set of results replaces the shown rows rather than
            // appending to them.
            adapter.clear();
            if (filterResults != null && filterResults.count > 0) {
                adapter.addAll((List<PlaceItem>) filterResults.values);
                adapter.notifyDataSetChanged();
            } else {
                // With null or empty results, observers are told the data is no longer valid
                // instead of being told it changed.
                adapter.notifyDataSetInvalidated();
            }
        }
    }
}
