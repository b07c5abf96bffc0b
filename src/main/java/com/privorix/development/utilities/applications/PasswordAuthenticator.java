package com.privorix.development.utilities.applications;

/**
 * The user name and password that a data store is logged into with.
 */
public class PasswordAuthenticator {
    public String userName;
    public String password;

    public PasswordAuthenticator(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }
}
