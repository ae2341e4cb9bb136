// Stand-in for the Places AutocompletePrediction (com.google.android.gms.location.places): one
// suggested place and where the typed text matched it.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public class AutocompletePrediction {

    private final String fullText;
    private final int matchStart;
    private final int matchEnd;

    AutocompletePrediction(String fullText, int matchStart, int matchEnd) {
        this.fullText = fullText;
        this.matchStart = matchStart;
        this.matchEnd = matchEnd;
    }

    /** The whole place description, with the matched part in the given style (if any). */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        SpannableString text = new SpannableString(fullText);
        if (matchStyle != null) {
            text.setSpan(CharacterStyle.wrap(matchStyle), matchStart, matchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    public AutocompletePrediction freeze() {
        // Returns this object rather than a frozen copy, as Places would; here release() leaves
        // the prediction objects usable anyway.
        return this;
    }
}
