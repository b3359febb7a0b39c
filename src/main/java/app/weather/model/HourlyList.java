/*
 * Holds the given list by reference, not a copy, and discards the int tag.
 */
package app.weather.model;

import app.places.PlaceItem;

import java.util.ArrayList;

public final class HourlyList {
    public final ArrayList<PlaceItem> localities;

    public HourlyList(ArrayList<PlaceItem> localities, int tag) {
        this.localities = localities;
    }
}
