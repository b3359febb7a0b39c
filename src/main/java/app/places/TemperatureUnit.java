package app.places;

/**
 * Units for temperature.
 */
public enum TemperatureUnit {
    /**
     * formatTemperature appends the constant name after the degree sign, so renaming one changes
     * the displayed text.
     */
    C,  /* degrees Celsius */
    F,  /* degrees Fahrenheit */
    K   /* kelvins */
}
