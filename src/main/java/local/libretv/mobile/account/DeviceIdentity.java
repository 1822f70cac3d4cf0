/*
 * Keeps one P-256 signing key pair under a fixed alias in the Android keystore and exposes it
 * three ways: the public key as unpadded base64url SPKI, a SHA-256 hex fingerprint of that
 * encoding, and signatures over challenge messages built by DeviceProof. ensureEnrollmentKey must
 * run first, because the other methods throw when the alias is absent.
 */
package local.libretv.mobile.account;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Locale;

public final class DeviceIdentity {
    private static final String ALIAS = "tv.account.device.v1";
    private final KeyStore store;

    public DeviceIdentity() throws Exception {
        store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
    }

    public synchronized void ensureEnrollmentKey() throws Exception {
        // An existing key is kept, so repeated calls never replace the device identity.
        if (store.containsAlias(ALIAS)) return;
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build());
        // The returned pair is discarded because later calls look the key up by alias.
        generator.generateKeyPair();
    }

    public synchronized String publicKeySpki() throws Exception {
        if (!store.containsAlias(ALIAS)) throw new IllegalStateException("Account device key missing; sign in again");
        return Base64.getUrlEncoder().withoutPadding().encodeToString(store.getCertificate(ALIAS).getPublicKey().getEncoded());
    }

    public synchronized String fingerprint() throws Exception {
        // Hashes the decoded DER bytes rather than the base64 text, which gives 64 lowercase hex
        // characters.
        byte[] spki = Base64.getUrlDecoder().decode(publicKeySpki());
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(spki)) {
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return out.toString();
    }

    public synchronized String prove(String nonce, String clientId, String subject) throws Exception {
        KeyStore.Entry entry = store.getEntry(ALIAS, null);
        // getEntry returns null for a missing alias, and this check catches that case too.
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new IllegalStateException("Account device key missing; sign in again");
        }
        PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
        byte[] signature = DeviceProof.sign(privateKey, nonce, clientId, subject);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
    }
}
