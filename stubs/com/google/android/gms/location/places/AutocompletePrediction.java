/* Stand-in for Google Play services' AutocompletePrediction: one place matching a search text. */
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {
    String getPlaceId();

    /** The place's name and address, with matchStyle (if not null) on the part that matches the search text. */
    CharSequence getFullText(CharacterStyle matchStyle);
}
