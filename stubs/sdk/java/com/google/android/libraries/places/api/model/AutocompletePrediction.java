// Stand-in for the Google Places SDK: one autocomplete prediction, a place id with its primary
// text (the name) and secondary text (region and country).
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final String secondaryText;
    private final int matchedLength;

    /** matchedLength: how many leading characters of the primary text matched the query. */
    public AutocompletePrediction(String placeId, String primaryText, String secondaryText,
            int matchedLength) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.matchedLength = matchedLength;
    }

    public String getPlaceId() {
        return placeId;
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        final SpannableString text = new SpannableString(primaryText);
        if (matchStyle != null && matchedLength > 0) {
            text.setSpan(CharacterStyle.wrap(matchStyle), 0, matchedLength,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return new SpannableString(secondaryText);
    }
}
