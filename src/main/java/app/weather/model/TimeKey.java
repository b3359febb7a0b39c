/*
 * Wraps one int value, set once by the constructor and fixed thereafter.
 */
package app.weather.model;

public final class TimeKey {
    public final int value;

    public TimeKey(int value) {
        this.value = value;
    }
}
