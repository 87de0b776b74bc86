/*
 * Checks ProxySetup.initialize against a fake proxy on a loopback port. The test writes proxy
 * settings into profile.properties under a temporary user home and overrides the port with a JVM
 * property. It then asserts the resulting https proxy properties and makes a plain HTTP request.
 * The fake proxy first answers 407 with a Basic challenge and, once credentials arrive, returns
 * them as the body. A 200 whose body holds the profile's user and password therefore shows that
 * the connection went through the proxy and answered the challenge with the credentials ProxySetup
 * resolved.
 */
package se.pelrabex.mt.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import galvovan.AppData;
import galvovan.Application;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxySetupTest {

    /**
     * A fresh temporary directory that stands in for the user home, so the profile written here is
     * the one the setup reads.
     */
    @TempDir
    Path home;

    /** A proxy on a loopback port that asks for credentials and answers with the ones it got. */
    private int proxy() throws Exception {
        // Port 0 picks any free port; binding to loopback keeps the fake proxy local.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    // ISO-8859-1 maps each header byte to one char, so the Base64 text reaches the
                    // decoder unchanged.
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    String credentials = null;
                    // Reads headers up to the blank line that ends them, or the end of the stream;
                    // a GET carries no body to skip.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        // A case-insensitive match on the header name; 27 is the length of the
                        // prefix "Proxy-Authorization: Basic ", so the substring is the Base64
                        // part alone.
                        if (line.regionMatches(true, 0, "Proxy-Authorization: Basic ", 0, 27)) {
                            credentials = new String(Base64.getDecoder().decode(line.substring(27)), StandardCharsets.UTF_8);
                        }
                    }
                    // Without credentials the proxy sends the challenge and an empty body on the
                    // kept connection; with them it sends the decoded "user:password" as the body
                    // and closes.
                    String response = credentials == null
                            ? "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\nContent-Length: 0\r\n\r\n"
                            : "HTTP/1.1 200 OK\r\nContent-Length: " + credentials.length() + "\r\nConnection: close\r\n\r\n" + credentials;
                    OutputStream out = socket.getOutputStream();
                    out.write(response.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception ex) {
                    // Any failure, including an error on accept, ends the loop and the thread.
                    return;
                }
            }
        });
        // A daemon thread does not keep the JVM alive after the tests, since the loop otherwise
        // never ends.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    @Test
    void theProfilesProxyIsUsedAndGetsTheResolvedCredentials() throws Exception {
        int port = proxy();
        // Set before AppData resolves its roaming folder, so the profile lands under the temporary
        // home.
        System.setProperty("user.home", home.toString());
        Path profile = new AppData(Application.getVersion()).getRoaming().toPath().resolve("profile.properties");
        // The profile names port 1, which must lose to the JVM property set next; host, user and
        // password come from the profile.
        Files.writeString(profile, "proxyEnabled=true\nproxyHost=" + InetAddress.getLoopbackAddress().getHostAddress()
                + "\nproxyPort=1\nproxyUser=ann\nproxyPassword=secret\n");
        // A JVM property wins over the profile.
        System.setProperty("http.proxyPort", Integer.toString(port));

        ProxySetup.initialize();

        // The resolved values are expected under the https property names as well.
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), System.getProperty("https.proxyHost"));
        assertEquals(Integer.toString(port), System.getProperty("https.proxyPort"));
        assertEquals("ann", System.getProperty("https.proxyUser"));
        // The host is under a reserved top-level name that does not resolve, so any answer can
        // only come from the proxy.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://repository.invalid/").openConnection();
        assertEquals(200, connection.getResponseCode());
        // The body is what the proxy decoded, user and password joined by a colon, which proves
        // both came from the profile.
        assertEquals("ann:secret", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
