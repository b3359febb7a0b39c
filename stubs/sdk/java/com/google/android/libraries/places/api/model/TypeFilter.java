// Stand-in for the Google Places SDK: the place types an autocomplete request can be limited to.
package com.google.android.libraries.places.api.model;

/**
 * The real enum also has other types.
 */
public enum TypeFilter {
    CITIES
}
