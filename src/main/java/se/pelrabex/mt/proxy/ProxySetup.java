/*
 * At start-up, runs galvovan.ProxySetup and installs a default Authenticator that supplies proxy
 * credentials from that class's user and password fields.
 */
package se.pelrabex.mt.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * The proxy set-up at start: resolves the proxy properties with galvovan.ProxySetup, then answers
 * a proxy's requests for credentials with the user and password that it resolved.
 */
public class ProxySetup {

    public static void initialize() {
        galvovan.ProxySetup.run();
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                String user = galvovan.ProxySetup.user;
                String password = galvovan.ProxySetup.password;
                // The fields are read at each request, so values set later are used. Requests from
                // servers rather than proxies, and requests while the user or password is missing,
                // get null, meaning no credentials.
                if (getRequestorType() != RequestorType.PROXY || user == null || password == null) {
                    return null;
                }
                return new PasswordAuthentication(user, password.toCharArray());
            }
        });
    }
}
