package com.googlecode.alrovia;

import com.googlecode.alrovia.auth.Credentials;

/**
 * Represents a connection to a Google Mail account.
 * The given credentials are validated when they are set.
 */
public class GmailConnection {

    protected Credentials loginCredentials;

    /**
     * Leaves loginCredentials null until setLoginCredentials is called.
     */
    public GmailConnection() {
    }

    public GmailConnection(Credentials credentials) {
        // Validation runs before the assignment, so a failing check leaves the field unset. Null
        // credentials throw NullPointerException.
        credentials.validate();
        this.loginCredentials = credentials;
    }

    public GmailConnection(String username, char[] password) {
        this(new Credentials(username, password));
    }

    public void setLoginCredentials(Credentials credentials) {
        credentials.validate();
        this.loginCredentials = credentials;
    }

    public void setLoginCredentials(String username, char[] password) {
        this.setLoginCredentials(new Credentials(username, password));
    }
}
