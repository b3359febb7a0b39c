package app.places;

/**
 * Length of wind direction names.
 */
public enum DirectionLength {
    /**
     * SHORT selects the wind_direction_short_ strings; any other value selects the long ones.
     */
    SHORT,  /* e.g. N, SSW, etc.*/
    LONG    /* e.g. North, South-Southwest */
}
