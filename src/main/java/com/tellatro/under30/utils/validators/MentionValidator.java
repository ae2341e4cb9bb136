/*
 * Accepts text that is exactly one mention: an at sign followed by one to fifteen letters, digits
 * or underscores.
 */
package com.tellatro.under30.utils.validators;

import android.text.TextUtils;
import android.widget.EditText;

public class MentionValidator extends EditTextValidator {
    private static final String MENTION_REGEX = "@([A-Za-z0-9_]{1,15})";

    public MentionValidator(EditText editText, String message) {
        super(editText, message);
    }

    public boolean isValid() {
        EditText editText = getEditText();
        // String.matches requires the whole text to fit, so "@ab cd" or "hi @ab" fails.
        return !TextUtils.isEmpty(editText.getText()) && editText.getText().toString().matches(MENTION_REGEX);
    }

}
