/*
 * Empty marker type that providers cast to their own options classes.
 */
package app.meteo.provider;

public interface ProviderOptions {
}
