/*
 * Holds a single int in a public final field set by the constructor.
 */
package app.weather.model;

public final class UnitKey {
    public final int value;

    public UnitKey(int value) {
        this.value = value;
    }
}
