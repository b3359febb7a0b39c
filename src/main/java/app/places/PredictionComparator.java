/*
 * Orders PlaceItems by where the query first occurs in each lowercased name, with ties broken by
 * case-sensitive name. For the query "on", "London" (index 1) sorts before "Lyon" (index 2).
 */
package app.places;

import java.util.Comparator;

public class PredictionComparator implements Comparator {
    public final CharSequence query;

    @Override
    public int compare(Object o, Object t1) {
        final PlaceItem pr1 = (PlaceItem) o;
        final PlaceItem pr2 = (PlaceItem) t1;
        final int comparing = Integer.compare(pr1.name.toLowerCase().indexOf(query.toString().toLowerCase()),
                        pr2.name.toLowerCase().indexOf(query.toString().toLowerCase()));
        // Equal match positions fall back to plain name order, so "Bonn" comes before "bonny"
        // because uppercase letters sort first.
        if (comparing == 0)
            return pr1.name.compareTo(pr2.name);
        else
            return comparing;
    }

    public PredictionComparator(PlaceAutocompleteAdapter.PlaceAutocompleteFilter filter, CharSequence query) {
        this.query = query;
    }
}
