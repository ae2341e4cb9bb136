/*
 * Plain holder filled through two setters; it has no getters, and nothing here checks either
 * value.
 */
package com.tellatro.under30.model;

/**
 * The login request body.
 */
public class UserCredentials {
    private String email;
    private String password;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
