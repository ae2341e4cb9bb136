/*
 * Persists a social account's login state in Realm. The access and request tokens are byte arrays,
 * while the OAuth token and verifier are strings; there is also a name, a username, and flags for
 * logged-in, first-login and handle editing. Accessors only store or return fields, with no
 * checks; Realm keeps the byte arrays as binary fields.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class SocialMediaToken extends RealmObject {
    /**
     * These tokens are raw bytes, unlike oauthToken and oauthVerifier, which are strings; this
     * class does no encoding or decoding between the two forms.
     */
    private byte[] accessToken;
    private boolean editHandle;
    private boolean firstLogin;
    /**
     * All three flags default to false until they are set.
     */
    private boolean isLoggedIn;
    private String name;
    private String oauthToken;
    private String oauthVerifier;
    private byte[] requestToken;
    private String username;

    public byte[] getAccessToken() {
        return this.accessToken;
    }

    public boolean getEditHandle() {
        return this.editHandle;
    }

    public boolean getFirstLogin() {
        return this.firstLogin;
    }

    public boolean getIsLoggedIn() {
        return this.isLoggedIn;
    }

    public String getName() {
        return this.name;
    }

    public String getOauthToken() {
        return this.oauthToken;
    }

    public String getOauthVerifier() {
        return this.oauthVerifier;
    }

    public byte[] getRequestToken() {
        return this.requestToken;
    }

    public String getUsername() {
        return this.username;
    }

    public void setAccessToken(byte[] accessToken) {
        this.accessToken = accessToken;
    }

    public void setEditHandle(boolean editHandle) {
        this.editHandle = editHandle;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    public void setIsLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    public void setOauthVerifier(String oauthVerifier) {
        this.oauthVerifier = oauthVerifier;
    }

    public void setRequestToken(byte[] requestToken) {
        this.requestToken = requestToken;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
