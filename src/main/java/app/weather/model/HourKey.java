/*
 * Keeps nothing from construction; its int parameter is dropped, leaving no state.
 */
package app.weather.model;

public final class HourKey {
    public HourKey(int tag) {
    }
}
