/*
 * Base for validators that each check one EditText. A subclass supplies isValid. validate runs it
 * and, on failure, puts the stored message on the field as its error. setMsg replaces the message
 * used by later calls.
 */
package com.tellatro.under30.utils.validators;

import android.widget.EditText;

import com.tellatro.under30.utils.Validator;

public abstract class EditTextValidator implements Validator.Validation
{
    EditText editText;

    String   message;

    public EditTextValidator(EditText editText, String message)
    {
        this.editText = editText;
        this.message = message;
    }

    public EditText getEditText()
    {
        return this.editText;
    }

    public String getMsg()
    {
        return message;
    }

    public int getViewId()
    {
        return editText.getId();
    }

    public void setMsg(String msg)
    {
        this.message = msg;
    }

    /**
     * A passing check sets no error and does not clear an existing one.
     */
    public boolean validate()
    {
        boolean result = isValid();

        if (!result)
        {
            editText.setError(getMsg());
        }

        return result;
    }

}
