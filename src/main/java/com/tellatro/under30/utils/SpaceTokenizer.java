/*
 * Splits text for MultiAutoCompleteTextView at single spaces. The token around the cursor runs
 * from just after the previous space to just before the next one, and a chosen completion comes
 * back with one space appended unless it already ends in one.
 */
package com.tellatro.under30.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

/**
 * Words are separated by spaces: each word is completed on its own, and a completed word gets one
 * trailing space.
 */
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        // Walks back until the character before i is a space or the start is reached. For "ab cd"
        // with cursor 5, it stops at 3, the index of 'c'.
        while (i > 0 && text.charAt(i - 1) != ' ') {
            i--;
        }
        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        // Stops on the space itself, so the end is exclusive. With no later space, it returns
        // text.length().
        while (i < text.length() && text.charAt(i) != ' ') {
            i++;
        }
        return i;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
            return text;
        }
        if (text instanceof Spanned) {
            SpannableString terminated = new SpannableString(text + " ");
            // Copies spans of every type onto the padded copy so that styling on the completion
            // survives.
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, terminated, 0);
            return terminated;
        }
        return text + " ";
    }
}
