/*
 * Checks that the field holds a web URL by Android's WEB_URL pattern. When a domain is set, the
 * URL must also contain that domain.
 */
package com.tellatro.under30.utils.validators;

import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

@SuppressWarnings("unused")
public class URLValidator extends EditTextValidator
{

    String domain;

    public URLValidator(EditText editText)
    {
        super(editText, "URL must be valid (http://example.com)");
    }

    public URLValidator(EditText text, String domain)
    {
        this(text);
        this.domain = domain;
    }

    public String getDomain()
    {
        return domain;
    }

    public boolean isValid()
    {
        String url;

        boolean result = false;
        // Empty text returns false without running the pattern.
        if (!TextUtils.isEmpty(getEditText().getText()))
        {
            url = getEditText().getText().toString();

            if (Patterns.WEB_URL.matcher(url).matches() && (getDomain() == null || url.contains(getDomain())))
            {
                result = true;
            }
        }
        return result;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

}
