/*
 * Collects field checks that a form registers and runs them together. Each registration method
 * appends one validation, and skipIfEmpty marks a field as optional. validate then runs every
 * applicable check and reports one result to the listener. A check whose view id was marked
 * optional runs only when that field's emptiness entry reports valid. Registration must happen
 * before validate, and nothing removes entries, so each registration call adds another check.
 */
package com.tellatro.under30.utils;

import android.widget.EditText;
import android.widget.Spinner;

import com.tellatro.under30.activity.EditProfileActivity;
import com.tellatro.under30.utils.validators.EmailBaseValidator;
import com.tellatro.under30.utils.validators.EmptyValidator;
import com.tellatro.under30.utils.validators.LengthValidator;
import com.tellatro.under30.utils.validators.MentionValidator;
import com.tellatro.under30.utils.validators.URLValidator;
import com.tellatro.under30.utils.validators.ValueBetweenValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Validator {

    List<Validation> validationList = new ArrayList<>();
    /**
     * Optional-field emptiness checks keyed by view id; a second skipIfEmpty call for the same
     * view replaces the first.
     */
    HashMap<Integer, Validation> optionalItemsMap = new HashMap<>();
    private ValidationListener validationListener;

    public Validator(ValidationListener validationListener) {
        this.validationListener = validationListener;
    }

    /**
     * Decides whether a validation runs. With no optional entry for its view it always runs;
     * otherwise the optional entry's isValid result decides.
     */
    public boolean continueOnOptional(Validation validation) {
        if (optionalItemsMap.containsKey(validation.getViewId())) {
            return optionalItemsMap.get(validation.getViewId()).isValid();
        }
        return true;
    }

    public void email(EditText editText) {
        validationList.add(new EmailBaseValidator(editText));
    }

    public void lengthBetween(EditText targetView, int min, int max, String error) {
        validationList.add(new LengthValidator(targetView, min, max, error));
    }

    public void mention(EditText editText, String message) {
        validationList.add(new MentionValidator(editText, message));
    }

    public void notEmpty(EditText editText) {
        validationList.add(new EmptyValidator(editText));
    }

    /**
     * Replaces the listener given to the constructor; this overload accepts only an
     * EditProfileActivity.
     */
    public void setValidationListener(EditProfileActivity validationListener) {
        this.validationListener = validationListener;
    }

    public void skipIfEmpty(EditText editText) {
        Validation optionalField = new EmptyValidator(editText);
        optionalItemsMap.put(optionalField.getViewId(), optionalField);
    }

    public void url(EditText editText) {
        validationList.add(new URLValidator(editText));
    }

    public void url(EditText editText, String domain) {
        validationList.add(new URLValidator(editText, domain));
    }

    public void url(EditText editText, String domain, String error) {
        URLValidator urlValidator = new URLValidator(editText, domain);
        validationList.add(urlValidator);
        // The error replaces the validator's default message through setMsg after construction.
        urlValidator.setMsg(error);
    }

    /**
     * Every applicable validation runs even after one fails, so each field can show its own error.
     * The listener then gets exactly one call: failure if any check failed, otherwise success,
     * including when nothing is registered.
     */
    public void validate() {
        boolean valid = true;

        for (Validation validation : validationList) {
            if (!continueOnOptional(validation)) continue;
            if (!validation.validate()) valid = false;
        }

        if (!valid) {
            validationListener.failure();
        } else {
            validationListener.success();
        }
    }

    public void valueBetween(Spinner spinner, int min, int max, String error) {
        validationList.add(new ValueBetweenValidator(spinner, min, max, error));
    }

    public interface Validation {
        String getMsg();

        int getViewId();

        boolean isValid();

        void setMsg(String msg);

        boolean validate();
    }

    /**
     * Receives the single outcome of each validate call.
     */
    public interface ValidationListener {
       void failure();
       void success();
    }
}
