/*
 * Immutable wrapper around a single int passed to the constructor.
 */
package app.weather.model;

public final class StationId {
    public final int value;

    public StationId(int value) {
        this.value = value;
    }
}
