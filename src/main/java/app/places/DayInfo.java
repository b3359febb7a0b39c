package app.places;

/**
 * Day summary
 */
public final class DayInfo {

    // Daylight length (seconds)
    public int utcOffset;

    // Sunrise time
    public g.a.a.l sunrise;

    // Sunset time
    public g.a.a.l sunset;


    public String toJson() {
        c.d.c.r builder = new c.d.c.r();
        builder.h = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
        return builder.a().a(this);
    }
}
