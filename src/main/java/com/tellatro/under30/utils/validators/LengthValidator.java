/*
 * Passes when the field's text is non-empty and its length lies between min and max, both
 * inclusive.
 */
package com.tellatro.under30.utils.validators;

import android.text.TextUtils;
import android.widget.EditText;

public class LengthValidator extends EditTextValidator
{
    private int min;
    private int max;

    public LengthValidator(EditText editText, int min, int max, String message)
    {
        super(editText, message);
        this.min = min;
        this.max = max;
    }

    public boolean isValid()
    {
        EditText editText = getEditText();
        // With min 3 and max 5, "abcd" passes and "ab" and "abcdef" fail; empty text fails even
        // when min is 0.
        return !TextUtils.isEmpty(editText.getText()) && ((editText.getText().length() >= min) && (editText.getText().length() <= max));
    }

}
