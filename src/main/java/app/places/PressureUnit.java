/*
 * Lists three pressure units as the constants MMHG, INHG and HPA.
 */
package app.places;

public enum PressureUnit {
    MMHG,
    INHG,
    HPA
}
