/*
 * Checks that the field's text matches Android's built-in email address pattern, using a fixed
 * error message.
 */
package com.tellatro.under30.utils.validators;

import android.util.Patterns;
import android.widget.EditText;

public class EmailBaseValidator extends EditTextValidator
{

    public EmailBaseValidator(EditText editText)
    {
        super(editText, "Email must be valid (name@example.com)");
    }

    public boolean isValid()
    {
        CharSequence email = getEditText().getText();

        // matches() requires the whole text to fit, so a leading or trailing space fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

}
