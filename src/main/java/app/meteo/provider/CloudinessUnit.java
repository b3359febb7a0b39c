/*
 * Enumerates the cloudiness scales a weather request can ask for.
 */
package app.meteo.provider;

public enum CloudinessUnit {
    PERCENT,
    TPS,
    OKTA
}
