package com.googlecode.alrovia.auth;

import com.googlecode.alrovia.GmailException;

/**
 * A username and password pair for logging in to an account or a proxy.
 */
public class Credentials {

    private final String username;
    private final char[] password;

    public Credentials(String username, char[] password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Throws GmailException when the username or the password is missing or empty.
     */
    public void validate() {
        if (username == null || username.isEmpty()) {
            throw new GmailException("Username is missing");
        }
        if (password == null || password.length == 0) {
            throw new GmailException("Password is missing");
        }
    }
}
