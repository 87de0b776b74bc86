/*
 * Builds an SSLContext around a single trust manager. That manager first lets every default trust
 * manager validate the chain, then compares the leaf certificate's public key with each pin for
 * the peer host. Use it through builder(): add withDefaultTrustMaterial and any pins, then call
 * build. The context carries no client key material. Without default trust material every check,
 * server or client, fails, because no delegate exists.
 */
package se.pelrabex.certificates;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * A TLS context whose trust manager validates chains with the default trust material and refuses
 * a pinned host whose certificate does not carry the pinned public key.
 */
public class SSLFactory {

    private final SSLContext context;

    private SSLFactory(SSLContext context) {
        this.context = context;
    }

    public static Builder builder() {
        return new Builder();
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return context.getSocketFactory();
    }

    public SSLContext getSSLContext() {
        return context;
    }

    public static class Builder {

        /**
         * Both lists are handed to the trust manager as they are, not copied, so pins added after
         * build also reach the built factory.
         */
        private final List<X509ExtendedTrustManager> trustManagers = new ArrayList<>();
        private final List<CertificatePin> pins = new ArrayList<>();

        /** The JVM's trust store (javax.net.ssl.trustStore and trustStoreType are honoured). */
        public Builder withDefaultTrustMaterial() {
            try {
                // A GeneralSecurityException here or in build is rethrown unchecked as
                // IllegalStateException.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    // Managers of other types are dropped; if none qualifies, the list stays
                    // empty.
                    if (manager instanceof X509ExtendedTrustManager) {
                        trustManagers.add((X509ExtendedTrustManager) manager);
                    }
                }
            } catch (GeneralSecurityException ex) {
                throw new IllegalStateException(ex);
            }
            return this;
        }

        /**
         * Several pins may name the same host; each one is checked.
         */
        public Builder withPin(CertificatePin pin) {
            pins.add(pin);
            return this;
        }

        public SSLFactory build() {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is sent; null randomness selects
                // the default source.
                context.init(null, new TrustManager[] {new PinningTrustManager(trustManagers, pins)}, null);
                return new SSLFactory(context);
            } catch (GeneralSecurityException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    private static class PinningTrustManager extends X509ExtendedTrustManager {

        private final List<X509ExtendedTrustManager> delegates;
        private final List<CertificatePin> pins;

        PinningTrustManager(List<X509ExtendedTrustManager> delegates, List<CertificatePin> pins) {
            this.delegates = delegates;
            this.pins = pins;
        }

        private void checkPin(X509Certificate[] chain, String host) throws CertificateException {
            for (CertificatePin pin : pins) {
                // Host names match ignoring case, and a null host matches no pin. Every pin whose
                // host matches must equal the leaf key.
                if (pin.getHost().equalsIgnoreCase(host)
                        && !Arrays.equals(pin.getPublicKey(), chain[0].getPublicKey().getEncoded())) {
                    throw new CertificateException("The certificate of " + host + " does not carry the pinned public key");
                }
            }
        }

        private void requireDelegate() throws CertificateException {
            if (delegates.isEmpty()) {
                throw new CertificateException("No trust material");
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            requireDelegate();
            // Each delegate throws on a chain it rejects, so all of them must accept. The pin is
            // checked only after they do.
            for (X509ExtendedTrustManager delegate : delegates) {
                delegate.checkServerTrusted(chain, authType, socket);
            }
            // The host comes from the handshake session in progress. A plain socket or a missing
            // session gives null, so no pin applies.
            SSLSession session = socket instanceof SSLSocket ? ((SSLSocket) socket).getHandshakeSession() : null;
            checkPin(chain, session != null ? session.getPeerHost() : null);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            requireDelegate();
            for (X509ExtendedTrustManager delegate : delegates) {
                delegate.checkServerTrusted(chain, authType, engine);
            }
            checkPin(chain, engine != null ? engine.getPeerHost() : null);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // With no socket or engine there is no peer host, so this form validates the chain but
            // applies no pin.
            checkServerTrusted(chain, authType, (SSLEngine) null);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            // Client checks go through the delegates only; pins apply to servers alone.
            requireDelegate();
            for (X509ExtendedTrustManager delegate : delegates) {
                delegate.checkClientTrusted(chain, authType, socket);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            requireDelegate();
            for (X509ExtendedTrustManager delegate : delegates) {
                delegate.checkClientTrusted(chain, authType, engine);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            checkClientTrusted(chain, authType, (SSLEngine) null);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // The union of every delegate's issuers, with duplicates kept.
            List<X509Certificate> issuers = new ArrayList<>();
            for (X509ExtendedTrustManager delegate : delegates) {
                issuers.addAll(Arrays.asList(delegate.getAcceptedIssuers()));
            }
            return issuers.toArray(new X509Certificate[0]);
        }
    }
}
