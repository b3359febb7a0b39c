package app.places;

import java.util.List;

/**
 * Weather forecast
 */
public class Forecast {

    // Forecast Summary
    public PlaceItem summary;

    // Forecast Entries
    public List<ImperialUnitPreference> entries;
}
