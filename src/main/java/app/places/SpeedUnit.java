package app.places;

/**
 * Units for speed.
 */
public enum SpeedUnit {
    /**
     * formatSpeed looks up speed_unit_ plus the lowercase name, so renaming a constant breaks its
     * lookup.
     */
    MPS,    /* metres per second */
    MPH,    /* miles per hour */
    KNT,    /* knots (nautical miles per hour) */
    FPS,    /* feet per second */
    KPH,    /* kilometres per hour */
    BFT;    /* Beaufort scale */
}
