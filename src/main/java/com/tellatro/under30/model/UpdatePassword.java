/*
 * Holds the current password, new password and confirmation strings passed to the constructor as
 * one value.
 */
package com.tellatro.under30.model;

public class UpdatePassword {
    String current;
    String password;
    String confirm;

    public UpdatePassword(String current, String password, String confirm) {
        this.current = current;
        this.password = password;
        this.confirm = confirm;
    }

    @Override
    public String toString() {
        // Returns Object's default text, so the three password fields never appear in the output.
        return super.toString();
    }
}
