package galvovan;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets up the proxy
 */
public class ProxySetup {

    /**
     * These are set only when both a proxy user and a password were resolved in run(); otherwise
     * they keep their earlier values, initially null.
     */
    public static String user;
    public static String password;

    /**
     * Initialize proxy settings from the java properties, falling back to
     * the application profile and then to the system proxy.
     */
    public static void run() {
        // For each setting, an existing system property such as a -D value wins, then the
        // application profile. The resolved http value is then copied over the https one,
        // replacing any https value given directly.
        if (ApplicationProfileManager.instance().isProxyEnabled()) {
            Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, "Proxy is enabled.");

            String host = System.getProperty("http.proxyHost");
            if (host == null) {
                host = ApplicationProfileManager.instance().getProxyHost();
                // An empty host from the profile is not stored, so the system proxy is used
                // instead.
                if (host != null && !host.isEmpty()) {
                    System.setProperty("http.proxyHost", host);
                    Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, String.format("Setting http.proxyHost=%s", host));
                }
            }
            // Re-read so that a value from either source flows to https.
            host = System.getProperty("http.proxyHost", null);
            if (host != null) {
                System.setProperty("https.proxyHost", host);
                Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, String.format("Setting https.proxyHost=%s", host));
            }

            String port = System.getProperty("http.proxyPort");
            if (port == null) {
                port = ApplicationProfileManager.instance().getProxyPort();
                if (port != null && !port.isEmpty()) {
                    System.setProperty("http.proxyPort", port);
                    Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, String.format("Setting http.proxyPort=%s", port));
                }
            }
            port = System.getProperty("http.proxyPort");
            if (port != null) {
                System.setProperty("https.proxyPort", port);
                Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, String.format("Setting https.proxyPort=%s", port));
            }

            // The system proxy is used only when neither the properties nor the profile give a
            // host. An explicit empty -Dhttp.proxyHost also lands here. A port resolved above may
            // be overwritten by the system proxy's port.
            if (host == null || host.isEmpty()) {
                setSystemProxy();
            }

            String proxyUser = System.getProperty("http.proxyUser");
            if (proxyUser == null) {
                proxyUser = ApplicationProfileManager.instance().getProxyUser();
                // Unlike the host, an empty user or password from the profile is still stored,
                // since only null is checked.
                if (proxyUser != null) {
                    System.setProperty("http.proxyUser", proxyUser);
                    Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, String.format("Setting http.proxyUser=%s", proxyUser));
                }
            }

            proxyUser = System.getProperty("http.proxyUser");
            if (proxyUser != null) {
                System.setProperty("https.proxyUser", proxyUser);
                Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, String.format("Setting https.proxyUser=%s", proxyUser));
            }

            String proxyPassword = System.getProperty("http.proxyPassword");
            if (proxyPassword == null) {
                proxyPassword = ApplicationProfileManager.instance().getProxyPassword();
                if (proxyPassword != null) {
                    System.setProperty("http.proxyPassword", proxyPassword);
                    Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, "Setting http.proxyPassword=*****");
                }
            }
            proxyPassword = System.getProperty("http.proxyPassword");
            if (proxyPassword != null) {
                System.setProperty("https.proxyPassword", proxyPassword);
                Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, "Setting https.proxyPassword=*****");
            }

            // Both must be resolved; either one alone leaves the credential fields unchanged.
            if (proxyUser != null && proxyPassword != null) {
                Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, "Setting default authenticator for proxy authentication");
                user = proxyUser;
                password = proxyPassword;
            }

            String nonProxyHosts = System.getProperty("http.nonProxyHosts", null);
            if (nonProxyHosts == null) {
                nonProxyHosts = ApplicationProfileManager.instance().getNonProxyHosts();
                if (nonProxyHosts != null && !nonProxyHosts.isEmpty()) {
                    System.setProperty("http.nonProxyHosts", nonProxyHosts);
                    Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, String.format("Setting http.nonProxyHosts=%s", nonProxyHosts));
                }
            }
            nonProxyHosts = System.getProperty("http.nonProxyHosts", null);
            if (nonProxyHosts != null) {
                System.setProperty("https.nonProxyHosts", nonProxyHosts);
                Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, String.format("Setting https.nonProxyHosts=%s", nonProxyHosts));
            }
        } else {
            Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, "Proxy is not enabled.");
        }

        // The summary is logged whether or not the proxy is enabled. Passwords are shown only as
        // set or [null].
        StringBuilder builder = new StringBuilder();

        builder.append("Proxy properties:\n");
        builder.append("\tjava.net.useSystemProxies=").append(System.getProperty("java.net.useSystemProxies", "[null]")).append("\n");
        builder.append("\thttp.proxyHost=").append(System.getProperty("http.proxyHost", "[null]")).append("\n");
        builder.append("\thttp.proxyPort=").append(System.getProperty("http.proxyPort", "[null]")).append("\n");
        builder.append("\thttp.proxyUser=").append(System.getProperty("http.proxyUser", "[null]")).append("\n");
        builder.append("\thttp.proxyPassword=").append(System.getProperty("http.proxyPassword", null) == null ? "[null]" : "*****").append("\n");
        builder.append("\thttp.nonProxyHosts=").append(System.getProperty("http.nonProxyHosts", "[null]")).append("\n");
        builder.append("\thttps.proxyHost=").append(System.getProperty("https.proxyHost", "[null]")).append("\n");
        builder.append("\thttps.proxyPort=").append(System.getProperty("https.proxyPort", "[null]")).append("\n");
        builder.append("\thttps.proxyUser=").append(System.getProperty("https.proxyUser", "[null]")).append("\n");
        builder.append("\thttps.proxyPassword=").append(System.getProperty("https.proxyPassword", null) == null ? "[null]" : "*****").append("\n");
        builder.append("\thttps.nonProxyHosts=").append(System.getProperty("https.nonProxyHosts", "[null]")).append("\n");

        Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, builder.toString());
    }

    private static void setSystemProxy() {
        // Using system proxies
        Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, "Using system proxy");
        List<Proxy> proxies = null;
        try {
            // The host is a placeholder; only the proxy chosen for a plain http URI matters. The
            // literal always parses, so the catch leaves the list null only in theory.
            proxies = ProxySelector.getDefault().select(new URI("http://foo/bar"));
        } catch (URISyntaxException e) {
        }

        // Each proxy with an address overwrites the properties, so the last such entry in the list
        // wins. A DIRECT entry has no address and only logs "No system proxy found".
        if (proxies != null) {
            for (Iterator<Proxy> iter = proxies.iterator(); iter.hasNext();) {
                Proxy proxy = iter.next();

                InetSocketAddress addr = (InetSocketAddress) proxy.address();

                if (addr != null) {
                    System.setProperty("http.proxyHost", addr.getHostName());
                    System.setProperty("http.proxyPort", Integer.toString(addr.getPort()));
                    Logger.getLogger(ProxySetup.class.getName()).log(
                            Level.INFO, String.format("Setting http.proxyHost=%s", addr.getHostName()));
                    Logger.getLogger(ProxySetup.class.getName()).log(
                            Level.INFO, String.format("Setting http.proxyPort=%d", addr.getPort()));

                    System.setProperty("https.proxyHost", addr.getHostName());
                    System.setProperty("https.proxyPort", Integer.toString(addr.getPort()));
                    Logger.getLogger(ProxySetup.class.getName()).log(
                            Level.INFO, String.format("Setting https.proxyHost=%s", addr.getHostName()));
                    Logger.getLogger(ProxySetup.class.getName()).log(
                            Level.INFO, String.format("Setting https.proxyPort=%d", addr.getPort()));
                } else {
                    Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, "No system proxy found");
                }
            }
        }
    }
}
