/*
 * Holds one weather reading as public mutable fields and converts stored values into display
 * units. No conversion modifies a field: each method copies the value into a local or parameter,
 * scales it by a fixed factor, and returns the copy. Temperature conversion is also static, so
 * values that are not part of a reading can use it. A null unit makes any of the enum switches
 * throw a NullPointerException.
 */
package app.places;

import org.threeten.bp.OffsetDateTime;

/**
 * Weather Conditions
 */
public class Conditions {

    // Weather Class
    public int month;

    // Detailed weather code of a reading; negative means the icon comes from the hourly forecast
    public int weatherCode = -1;

    // Cloud cover
    public int cloudiness;

    // Temperature
    public float temperature;

    // Felt (comfort) temperature
    public float comfortTemperature;

    // Dew/frost point
    public float dewPoint;

    // Humidity
    public float humidity;

    // Pressure
    public float pressure;

    // Wind speed
    public float windSpeed;

    // Wind direction (degrees)
    public float windDirection;

    // Visibility
    public float visibility;

    public int hour;

    // Local date & time
    public OffsetDateTime observer;

    // Time of the reading
    public OffsetDateTime location;


    /**
     * Delegates to the static converter, so instance and static callers share one formula.
     */
    public float temperatureIn(TemperatureUnit unit) {
        return convertTemperature(this.temperature, unit);
    }

    /**
     * Expects Celsius input; 20 becomes 68 for F and 293.15 for K, and C returns the input
     * unchanged.
     */
    public static float convertTemperature(float temperature, TemperatureUnit unit) {
        switch (unit) {
            case C:
                break;
            case F:
                temperature = (temperature * 1.8f) + 32f;
                break;
            case K:
                temperature += 273.15f;
                break;
        }
        return temperature;
    }

    /**
     * Treats the stored pressure as hectopascals; 1013.25 becomes about 760.0 for MMHG and about
     * 29.92 for INHG.
     */
    public float convertPressure(PressureUnit unit) {
        final float HPA_IN_MMHG  = 0.7500617f;
        final float HPA_IN_INHG  = 0.029529989f;

        float pressure = this.pressure;

        switch (unit) {
            case HPA:
                break;
            case INHG:
                pressure *= HPA_IN_INHG;
                break;
            case MMHG:
                pressure *= HPA_IN_MMHG;
                break;
        }
        return pressure;
    }

    /**
     * Treats the stored wind speed as metres per second; 10 becomes 36 for KPH, about 22.37 for
     * MPH, 19.44 for KNT and 32.81 for FPS.
     */
    public float convertSpeed(SpeedUnit unit) {
        final float MPS_IN_MPH = 2.2369418f;
        final float MPS_IN_KPH = 3.6f;
        final float MPS_IN_KNT = 1.9438444f;
        final float MPS_IN_FPS = 3.28084f;


        float windSpeed = this.windSpeed;

        switch (unit) {
            case MPS:
                break;
            case MPH:
                windSpeed *= MPS_IN_MPH;
                break;
            case KNT:
                windSpeed *= MPS_IN_KNT;
                break;
            case FPS:
                windSpeed *= MPS_IN_FPS;
                break;
            case KPH:
                windSpeed *= MPS_IN_KPH;
                break;
            case BFT:
                break;
        }

        return windSpeed;
    }
}
