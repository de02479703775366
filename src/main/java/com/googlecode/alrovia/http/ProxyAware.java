/*
 * Contract for components that take a proxy, given as host and port or as a Proxy, plus its
 * credentials.
 */
package com.googlecode.alrovia.http;

import com.googlecode.alrovia.auth.Credentials;

import java.net.Proxy;

public interface ProxyAware {

    Proxy getProxy();

    void setProxy(String host, int port);

    void setProxy(Proxy proxy);

    void setProxyCredentials(Credentials credentials);

    void setProxyCredentials(String username, char[] password);

}
