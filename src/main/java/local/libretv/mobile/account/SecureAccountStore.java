/*
 * Persists one account session (credential, permit, email) as JSON encrypted with AES-GCM under a
 * keystore key, together with a separate signed-out marker file. save writes the session and then
 * removes the marker; clear writes the marker and then deletes the session; read returns null
 * while the marker exists or when no session is stored. Both files live in the no-backup directory
 * and are written through AtomicFile, so a failed write leaves the previous contents in place.
 */
package local.libretv.mobile.account;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class SecureAccountStore {
    private static final String ALIAS = "tv.account.storage.v1";
    /**
     * Caps the plaintext; read allows 64 extra bytes for the format byte, the IV and the tag.
     */
    private static final int MAX_BYTES = 16 * 1024;
    /**
     * Authenticated with every record, so decryption fails if different associated data is
     * supplied.
     */
    private static final byte[] AAD = "TV_ACCOUNT_STORAGE_V1".getBytes(StandardCharsets.UTF_8);

    private final AtomicFile file;
    private final AtomicFile signedOut;
    private final KeyStore store;

    public SecureAccountStore(Context context) throws Exception {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "tv-account-session.bin"));
        signedOut = new AtomicFile(new File(context.getNoBackupFilesDir(), "tv-account-signed-out"));
        store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
    }

    /**
     * With create set to false, a missing key throws instead of being generated, since a fresh key
     * could not decrypt the stored data.
     */
    private SecretKey encryptionKey(boolean create) throws Exception {
        if (!store.containsAlias(ALIAS)) {
            if (!create) throw new IllegalStateException("Account storage key missing; sign in again");
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
    }

    public synchronized void save(String credential, String permit, String email)
            throws Exception {
        if (credential == null || permit == null || credential.isEmpty() || permit.isEmpty()) {
            throw new IllegalArgumentException("Missing account session");
        }
        JSONObject object = new JSONObject();
        object.put("version", 1);
        object.put("credential", credential);
        object.put("permit", permit);
        object.put("email", email);
        byte[] plaintext = object.toString().getBytes(StandardCharsets.UTF_8);
        if (plaintext.length > MAX_BYTES) throw new IllegalArgumentException("Account session too large");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey(true));
        cipher.updateAAD(AAD);
        byte[] iv = cipher.getIV();
        // read takes the IV from fixed offsets 1 to 12, so any other length would not match the
        // stored layout.
        if (iv.length != 12) throw new IllegalStateException("Unexpected account IV length");
        byte[] ciphertext = cipher.doFinal(plaintext);
        try {
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                // Layout: the format byte 1, then the 12-byte IV, then the ciphertext with the GCM
                // tag appended.
                out.write(ByteBuffer.allocate(1 + iv.length + ciphertext.length)
                        .put((byte) 1)
                        .put(iv)
                        .put(ciphertext)
                        .array());
                file.finishWrite(out);
                // The marker may only go once the session is committed; if it survived, read would
                // keep returning null, so a lingering marker makes the save fail.
                signedOut.delete();
                if (signedOut.getBaseFile().exists()) {
                    throw new IOException("Account sign-in marker could not be cleared");
                }
            } catch (Exception e) {
                if (out != null) {
                    // Abandons the temporary write so the old session file stays in place.
                    file.failWrite(out);
                }
                throw e;
            }
        } finally {
            // Clears the plaintext bytes whether or not the write succeeded.
            Arrays.fill(plaintext, (byte) 0);
        }
    }

    public synchronized JSONObject read() throws Exception {
        // The marker is checked first, so a session file left behind by a failed delete in clear
        // is still ignored.
        if (signedOut.getBaseFile().exists()) return null;
        if (!file.getBaseFile().exists()) return null;
        if (file.getBaseFile().length() > MAX_BYTES + 64) {
            throw new IllegalStateException("Invalid account storage size");
        }
        byte[] stored = file.readFully();
        // The minimum of 30 bytes is the 29 bytes of overhead (1 + 12 + 16) plus at least one
        // ciphertext byte.
        if (stored.length < 30 || stored[0] != 1) throw new IllegalStateException("Invalid account storage");
        byte[] iv = Arrays.copyOfRange(stored, 1, 13);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, encryptionKey(false), new GCMParameterSpec(128, iv));
        cipher.updateAAD(AAD);
        // doFinal verifies the 128-bit tag and throws on altered data or a wrong key before any
        // JSON is parsed.
        byte[] plaintext = cipher.doFinal(stored, 13, stored.length - 13);
        try {
            JSONObject object = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
            if (object.getInt("version") != 1 || object.getString("credential").isEmpty()
                    || object.getString("permit").isEmpty()) {
                throw new IllegalStateException("Invalid account session");
            }
            return object;
        } finally {
            Arrays.fill(plaintext, (byte) 0);
        }
    }

    public synchronized void clear() throws IOException {
        FileOutputStream out = null;
        try {
            // The marker is committed before the session is deleted, so read still reports signed
            // out if the deletion fails.
            out = signedOut.startWrite();
            out.write(1);
            signedOut.finishWrite(out);
        } catch (IOException e) {
            if (out != null) {
                signedOut.failWrite(out);
            }
            throw e;
        }
        file.delete();
    }
}
