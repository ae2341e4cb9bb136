/*
 * Plain wrapper whose only content is a DirectoryUser, read through getUser.
 */
package com.tellatro.under30.model;

/**
 * A saved match as the directory lists it.
 */
public class SavedMatchDirectory {
    private DirectoryUser user;

    public DirectoryUser getUser() {
        return this.user;
    }
}
