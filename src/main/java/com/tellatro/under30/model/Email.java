/*
 * Wraps one email address. toString serializes it to JSON through the application client's Gson,
 * giving a single email field.
 */
package com.tellatro.under30.model;

import com.tellatro.under30.ForbesApplication;

public class Email {
	public String email;

    public Email(String email){
        this.email = email;
    }
	
	@Override
	public String toString() {
		return ForbesApplication.getClient().getGson().toJson(this);
	}
}
