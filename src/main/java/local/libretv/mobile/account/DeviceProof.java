/*
 * Joins a fixed version tag and three challenge fields with newlines into UTF-8 bytes, then signs
 * them with ECDSA over SHA-256.
 */
package local.libretv.mobile.account;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;

/** Builds and signs the device proof message for an account challenge. */
public final class DeviceProof {
    private DeviceProof() {}

    public static byte[] message(String nonce, String clientId, String subject) {
        // None of the patterns admits a newline, so no field can add or shift lines of the
        // message. The nonce must be exactly 43 base64url characters, and both ids must be 64
        // lowercase hex characters.
        if (nonce == null || !nonce.matches("[A-Za-z0-9_-]{43}") || clientId == null
                || !clientId.matches("[a-f0-9]{64}") || subject == null
                || !subject.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid account challenge");
        }
        return ("TV_DEVICE_PROOF_V1\n" + nonce + "\n" + clientId + "\n" + subject)
                .getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] sign(PrivateKey key, String nonce, String clientId, String subject)
            throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(message(nonce, clientId, subject));
        return signature.sign();
    }
}
