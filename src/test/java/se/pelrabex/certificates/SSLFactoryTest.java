/*
 * Builds real key stores with the JDK keytool, runs loopback TLS servers from them, and connects
 * through SSLFactory instances to check certificate pinning. One server's certificate is imported
 * into a trust store that becomes the default trust material, and the other's is not. A pin for
 * another host must leave localhost to default trust, and a pin for localhost with a foreign key
 * must fail even for the trusted server. The trusted server's own key must pass.
 */
package se.pelrabex.certificates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSLFactoryTest {

    @TempDir
    Path dir;

    /**
     * Runs keytool from the running JDK. Its output is drained before waitFor so a full pipe
     * cannot block it, and any nonzero exit fails the test.
     */
    private void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
    }

    private String newKeyStore(String name) throws Exception {
        String file = dir.resolve(name + ".p12").toString();
        // Creates a self-signed RSA 2048 key pair whose subject and DNS alternative name are
        // localhost, so hostname checks against localhost can pass; it is valid for two days.
        keytool("-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost", "-validity", "2", "-keystore", file, "-storetype", "PKCS12", "-storepass", "changeit");
        return file;
    }

    /** A TLS server on a loopback port that completes one handshake per connection. */
    private int serve(String keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults, and the server presents its key
        // without asking for a client certificate.
        context.init(keys.getKeyManagers(), null, null);
        // Port 0 takes a free port, bound to loopback with a backlog of 5.
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                // Each accepted connection gets one handshake and is then closed, and the loop
                // goes on to the next one even after a failure.
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                } catch (IOException ex) {
                    // the client refused the handshake
                }
            }
        });
        // A daemon thread, so the endless accept loop does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private void connect(SSLFactory factory, int port) throws IOException {
        try (SSLSocket socket = (SSLSocket) factory.getSSLSocketFactory().createSocket("localhost", port)) {
            // A rejected certificate surfaces as SSLHandshakeException, an IOException, which the
            // test asserts on.
            socket.startHandshake();
        }
    }

    @Test
    void aPinnedHostMustCarryThePinnedKeyAndOtherHostsTheDefaultTrust() throws Exception {
        String trusted = newKeyStore("trusted");
        String untrusted = newKeyStore("untrusted");
        String certificate = dir.resolve("trusted.cer").toString();
        String trustStore = dir.resolve("truststore.p12").toString();
        keytool("-exportcert", "-alias", "trusted", "-keystore", trusted, "-storepass", "changeit", "-file", certificate);
        keytool("-importcert", "-noprompt", "-alias", "trusted", "-file", certificate, "-keystore", trustStore,
                "-storetype", "PKCS12", "-storepass", "changeit");
        // The default trust material now holds only the trusted certificate, because the trust
        // store was created fresh with that single import.
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        int trustedPort = serve(trusted);
        int untrustedPort = serve(untrusted);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(trusted)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        // Base64 of the certificate's encoded public key, the form given to CertificatePin here.
        // otherKey is a freshly generated key that no certificate carries.
        String rightKey = Base64.getEncoder().encodeToString(keyStore.getCertificate("trusted").getPublicKey().getEncoded());
        String otherKey = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());

        SSLFactory pinnedElsewhere = SSLFactory.builder().withDefaultTrustMaterial()
                .withPin(new CertificatePin("product-server.example", otherKey)).build();
        // The pin names another host, so localhost falls back to default trust. The trusted server
        // passes, and the untrusted self-signed one fails.
        connect(pinnedElsewhere, trustedPort);
        assertThrows(IOException.class, () -> connect(pinnedElsewhere, untrustedPort));

        SSLFactory wrongPin = SSLFactory.builder().withDefaultTrustMaterial().withPin(new CertificatePin("localhost", otherKey)).build();
        // Pinned to a foreign key, localhost fails even though its certificate is in the trust
        // store.
        assertThrows(IOException.class, () -> connect(wrongPin, trustedPort));

        connect(SSLFactory.builder().withDefaultTrustMaterial().withPin(new CertificatePin("localhost", rightKey)).build(), trustedPort);
    }
}
