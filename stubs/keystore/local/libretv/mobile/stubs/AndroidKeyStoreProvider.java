/*
 * Stand-in for the device's Android keystore, which Robolectric does not give: a plain JCA
 * provider named "AndroidKeyStore" that keeps keys in memory, with only the KeyStore,
 * KeyPairGenerator (EC) and KeyGenerator (AES) calls that the account helpers make. Tests
 * register it with Security.addProvider; main code never does.
 */
package local.libretv.mobile.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
  private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.EC", PairGenerator.class.getName());
    put("KeyGenerator.AES", SecretGenerator.class.getName());
  }

  /** Forgets every key, as a fresh device would have none. */
  public static void forgetKeys() {
    ENTRIES.clear();
  }

  private static KeyGenParameterSpec spec(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof KeyGenParameterSpec)) {
      throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
    }
    return (KeyGenParameterSpec) params;
  }

  public static final class PairGenerator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override public void initialize(int keysize, SecureRandom random) {
      throw new UnsupportedOperationException("KeyGenParameterSpec required");
    }

    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      spec = spec(params);
    }

    @Override public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(spec.getAlgorithmParameterSpec());
        // The pair is an ordinary software key whose private half gives its encoded bytes, unlike
        // the Android keystore, whose private keys return null from getEncoded.
        KeyPair pair = generator.generateKeyPair();
        ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(),
            new Certificate[] {new KeyCertificate(pair.getPublic())}));
        return pair;
      } catch (Exception failure) {
        throw new IllegalStateException(failure);
      }
    }
  }

  public static final class SecretGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("KeyGenParameterSpec required");
    }

    @Override protected void engineInit(int keysize, SecureRandom random) {
      engineInit(random);
    }

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      spec = spec(params);
    }

    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
        generator.init(spec.getKeySize());
        SecretKey key = generator.generateKey();
        ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
        return key;
      } catch (Exception failure) {
        throw new IllegalStateException(failure);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    /**
     * Both arguments are ignored here, while the Android keystore rejects a non-null stream.
     */
    @Override public void engineLoad(InputStream stream, char[] password) {}

    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("The keystore is not exported");
    }

    @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }

    @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
      return ENTRIES.get(alias);
    }

    @Override public Key engineGetKey(String alias, char[] password) {
      KeyStore.Entry entry = ENTRIES.get(alias);
      if (entry instanceof KeyStore.PrivateKeyEntry) return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
      return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
    }

    @Override public Certificate[] engineGetCertificateChain(String alias) {
      KeyStore.Entry entry = ENTRIES.get(alias);
      return entry instanceof KeyStore.PrivateKeyEntry
          ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
    }

    @Override public Certificate engineGetCertificate(String alias) {
      Certificate[] chain = engineGetCertificateChain(alias);
      return chain == null ? null : chain[0];
    }

    /**
     * No creation date is kept in this stub, so it is always null, unlike the Android keystore,
     * which reports when the key was made.
     */
    @Override public Date engineGetCreationDate(String alias) { return null; }
    /**
     * Imports through setEntry or setKeyEntry always throw in this stub, while the Android
     * keystore accepts them.
     */
    @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { readOnly(); }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { readOnly(); }
    @Override public void engineSetCertificateEntry(String a, Certificate c) { readOnly(); }
    @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
    @Override public int engineSize() { return ENTRIES.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }

    @Override public String engineGetCertificateAlias(Certificate cert) {
      for (String alias : ENTRIES.keySet()) if (cert.equals(engineGetCertificate(alias))) return alias;
      return null;
    }

    private static void readOnly() {
      throw new UnsupportedOperationException("Keys are made by the generators only");
    }
  }

  /** The public half of a generated pair; the device would wrap it in a self-signed X.509. */
  private static final class KeyCertificate extends Certificate {
    private final PublicKey key;

    KeyCertificate(PublicKey key) {
      super("X.509");
      this.key = key;
    }

    @Override public byte[] getEncoded() { return key.getEncoded(); }
    @Override public void verify(PublicKey key) {}
    @Override public void verify(PublicKey key, String sigProvider) {}
    @Override public String toString() { return "Key certificate " + key; }
    @Override public PublicKey getPublicKey() { return key; }
  }
}
