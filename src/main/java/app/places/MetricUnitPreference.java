/*
 * Declares no members beyond those inherited from Conditions.
 */
package app.places;

public class MetricUnitPreference extends Conditions {
}
