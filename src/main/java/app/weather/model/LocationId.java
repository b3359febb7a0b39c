/*
 * Wraps one int in a final field; with no equals override, two instances holding the same value
 * compare unequal.
 */
package app.weather.model;

public final class LocationId {
    public final int value;

    public LocationId(int value) {
        this.value = value;
    }
}
