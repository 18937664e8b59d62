/*
 * Checks SHA256withRSA signatures over the UTF-8 bytes of a string, using a public key loaded once
 * from a class-path resource next to this class. If the key resource is absent or cannot be
 * parsed, the key stays null and verify returns false for every value.
 */
package com.fenvetro.suit;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies values signed by the installer (e.g. the tech support phone in zacinst.ini).
 * Refuses everything it cannot verify, also when its public key is not shipped.
 */
public class SignatureVerifier {
    /**
     * The key is loaded when this class is initialized.
     */
    public static final SignatureVerifier DEFAULT_RSA = new SignatureVerifier("SHA256withRSA", "RSA", "signature-rsa.pub");

    private final String algorithm;
    private final PublicKey publicKey;

    private SignatureVerifier(String algorithm, String keyAlgorithm, String keyResource) {
        this.algorithm = algorithm;
        this.publicKey = loadKey(keyAlgorithm, keyResource);
    }

    private static PublicKey loadKey(String keyAlgorithm, String keyResource) {
        // A relative resource name resolves against this class's package; getResourceAsStream
        // returns null when the resource is missing.
        try (InputStream in = SignatureVerifier.class.getResourceAsStream(keyResource)) {
            return in == null ? null : KeyFactory.getInstance(keyAlgorithm).generatePublic(new X509EncodedKeySpec(in.readAllBytes()));
        } catch (Exception e) {
            return null;
        }
    }

    public boolean verify(String value, byte[] signature) {
        // Missing input gives false instead of throwing.
        if (publicKey == null || value == null || signature == null) {
            return false;
        }
        try {
            // A new Signature is created on each call because Signature objects keep state between
            // initVerify and verify.
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(publicKey);
            verifier.update(value.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            // A malformed signature or an unusable key counts as not verified.
            return false;
        }
    }
}
