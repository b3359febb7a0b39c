package app.places;

import android.util.Log;

import app.weather.model.HourlyList;

import java.util.ArrayList;

import ru.zaltetor.appwidget.ConfigActivity;

/**
 * Fills the places list adapter with the loaded items.
 */
public class PopulateItemsTask implements Runnable {
    public final ConfigActivity activity;
    public final HourlyList holder;

    @Override
    public void run() {
        final PlaceAutocompleteAdapter adapter = (PlaceAutocompleteAdapter) activity.getListAdapter();
        final ArrayList<PlaceItem> items = holder.localities;
        Log.i(adapter.tag, "populateWithItems: total items = " + items.size());
        // Set before clear and addAll so that each change refreshes the list view.
        adapter.setNotifyOnChange(true);
        adapter.clear();
        adapter.addAll(items);
        // This is the same list object as holder.localities. Once it is non-null, filtering matches
        // queries against it before falling back to Places.
        adapter.items = items;
    }

    public PopulateItemsTask(ConfigActivity activity, HourlyList holder) {
        this.activity = activity;
        this.holder = holder;
    }
}
