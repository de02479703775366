/*
 * Checks that `GmailConnection` throws `GmailException` for an empty or null user name at
 * construction and for an empty or null password in `setLoginCredentials`. Credentials set earlier
 * stay in place through these failures.
 */
package com.googlecode.alrovia;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.googlecode.alrovia.auth.Credentials;
import org.junit.Test;

public class GmailConnectionTest {

    @Test
    public void keepsValidCredentialsAndRefusesMissingOrEmptyOnes() {
        GmailConnection connection = new GmailConnection("anna@gmail.com", "secret".toCharArray());
        Credentials jonas = new Credentials("jonas@gmail.com", "other".toCharArray());
        connection.setLoginCredentials(jonas);

        assertThrows(GmailException.class, () -> new GmailConnection("", "secret".toCharArray()));
        assertThrows(GmailException.class, () -> new GmailConnection(null, "secret".toCharArray()));
        assertThrows(GmailException.class, () -> connection.setLoginCredentials("anna@gmail.com", new char[0]));
        assertThrows(GmailException.class, () -> connection.setLoginCredentials("anna@gmail.com", null));
        // `assertSame` shows the rejected calls neither replaced nor copied the credentials object
        // set before them.
        assertSame(jonas, connection.loginCredentials);
    }
}
