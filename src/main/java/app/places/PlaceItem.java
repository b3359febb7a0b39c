package app.places;

import c.d.c.r;

public class PlaceItem {
    public String placeId;
    public String name;
    public String address;
    public float radius;
    public String countryCode;
    /**
     * Stored as float, so coordinates keep about seven significant digits.
     */
    public float latitude;
    public float longitude;
    public int appWidgetId;
    public String timeZoneId;

    public static PlaceItem fromJson(String json) {
        final r builder = new r();
        // toJson sets the same pattern; keep the two in step.
        builder.h = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
        return builder.a().a(json, PlaceItem.class);
    }

    public String toJson() {
        final r builder = new r();
        builder.h = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
        return builder.a().a(this);
    }
}
