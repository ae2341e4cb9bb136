/*
 * Fails when the field's text is null or has length zero; text made only of spaces still passes.
 */
package com.tellatro.under30.utils.validators;

import android.text.TextUtils;
import android.widget.EditText;

public class EmptyValidator extends EditTextValidator
{
    public EmptyValidator(EditText editText)
    {
        super(editText, "Field is required");
    }

    public boolean isValid()
    {
        return !TextUtils.isEmpty(getEditText().getText());
    }

}
