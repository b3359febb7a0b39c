package app.weather.model;

import app.places.PlaceItem;

import java.util.ArrayList;

/**
 * Keeps the caller's list object itself, not a copy, and ignores the tag.
 */
public final class HourlyList {
    public final ArrayList<PlaceItem> hours;

    public HourlyList(ArrayList<PlaceItem> hours, int tag) {
        this.hours = hours;
    }
}
