/*
 * Pairs a host name with the decoded bytes of its pinned key. SSLFactory compares these bytes with
 * the leaf certificate's encoded public key.
 */
package se.pelrabex.certificates;

import java.util.Base64;

/**
 * The public key (a base64 X.509 SubjectPublicKeyInfo) that a host's certificate must carry.
 */
public class CertificatePin {

    private final String host;
    private final byte[] publicKey;

    public CertificatePin(String host, String base64PublicKey) {
        this.host = host;
        // Invalid base64 throws IllegalArgumentException here, so a malformed pin fails when it is
        // constructed.
        this.publicKey = Base64.getDecoder().decode(base64PublicKey);
    }

    String getHost() {
        return host;
    }

    byte[] getPublicKey() {
        return publicKey;
    }
}
