/*
 * Validates a Spinner's selected position against a half-open range. On failure it shows the
 * message as a short toast, not as a field error, since a Spinner has no error text.
 */
package com.tellatro.under30.utils.validators;

import android.widget.Spinner;
import android.widget.Toast;

import com.tellatro.under30.utils.Validator;

public class ValueBetweenValidator implements Validator.Validation
{

    private Spinner spinner;
    private String  msg;
    private int minInclusive;
    private int maxExclusive;

    public ValueBetweenValidator(Spinner spinner, int minInclusive, int maxExclusive, String msg)
    {
        this.spinner = spinner;
        this.msg = msg;
        this.minInclusive = minInclusive;
        this.maxExclusive = maxExclusive;
    }

    public String getMsg()
    {
        return msg;
    }

    public int getViewId()
    {
        return spinner.getId();
    }

    public boolean isValid()
    {

        // minInclusive counts and maxExclusive does not: with 1 and 4, positions 1 to 3 pass and 0
        // and 4 fail. With no selection the position is INVALID_POSITION (-1), which fails
        // whenever minInclusive is 0 or more.
        return spinner.getSelectedItemPosition() >= minInclusive && spinner.getSelectedItemPosition() < maxExclusive;
    }

    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    public boolean validate()
    {
        boolean result = isValid();

        if (!result)
        {
            // The toast takes its Context from the spinner itself.
            Toast.makeText(spinner.getContext(), getMsg(), Toast.LENGTH_SHORT).show();
        }

        return result;
    }

}
