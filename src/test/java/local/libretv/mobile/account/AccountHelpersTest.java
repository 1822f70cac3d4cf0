package local.libretv.mobile.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import local.libretv.mobile.stubs.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountHelpersTest {
  private static final String NONCE = "A".repeat(42) + "_";
  private static final String CLIENT = "0123456789abcdef".repeat(4);
  private static final String SUBJECT = "fedcba9876543210".repeat(4);

  @Before public void freshKeystore() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
    AndroidKeyStoreProvider.forgetKeys();
  }

  @Test public void deviceProofVerifiesWithTheEnrolledPublicKey() throws Exception {
    DeviceIdentity identity = new DeviceIdentity();
    assertThrows(IllegalStateException.class, identity::publicKeySpki);
    assertThrows(IllegalStateException.class, () -> identity.prove(NONCE, CLIENT, SUBJECT));
    identity.ensureEnrollmentKey();
    String spki = identity.publicKeySpki();
    identity.ensureEnrollmentKey();
    assertEquals(spki, new DeviceIdentity().publicKeySpki());

    byte[] encoded = Base64.getUrlDecoder().decode(spki);
    PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(encoded)) hex.append(String.format("%02x", b));
    assertEquals(hex.toString(), identity.fingerprint());

    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(key);
    verifier.update(DeviceProof.message(NONCE, CLIENT, SUBJECT));
    assertTrue(verifier.verify(Base64.getUrlDecoder().decode(identity.prove(NONCE, CLIENT, SUBJECT))));
    verifier.initVerify(key);
    verifier.update(DeviceProof.message(NONCE, SUBJECT, CLIENT));
    assertFalse(verifier.verify(Base64.getUrlDecoder().decode(identity.prove(NONCE, CLIENT, SUBJECT))));
  }

  @Test public void proofMessageRefusesFieldsThatCouldShiftItsLines() {
    assertArrayEquals(("TV_DEVICE_PROOF_V1\n" + NONCE + "\n" + CLIENT + "\n" + SUBJECT).getBytes(),
        DeviceProof.message(NONCE, CLIENT, SUBJECT));
    for (String[] bad : new String[][] {{NONCE + "A", CLIENT, SUBJECT}, {NONCE, CLIENT.toUpperCase(), SUBJECT},
        {NONCE, CLIENT, SUBJECT.substring(1) + "\n"}, {null, CLIENT, SUBJECT}}) {
      assertThrows(IllegalArgumentException.class, () -> DeviceProof.message(bad[0], bad[1], bad[2]));
    }
  }

  @Test public void storeRoundTripsAndRefusesTamperedData() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    SecureAccountStore store = new SecureAccountStore(context);
    assertNull(store.read());
    assertThrows(IllegalArgumentException.class, () -> store.save("", "permit", "a@b.c"));
    store.save("credential-1", "permit-1", "a@b.c");
    JSONObject session = new SecureAccountStore(context).read();
    assertEquals("credential-1", session.getString("credential"));
    assertEquals("permit-1", session.getString("permit"));
    assertEquals("a@b.c", session.getString("email"));
    store.clear();
    assertNull(store.read());
    store.save("credential-2", "permit-2", null);
    assertEquals("credential-2", store.read().getString("credential"));

    File file = new File(context.getNoBackupFilesDir(), "tv-account-session.bin");
    try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
      raw.seek(20);
      int value = raw.read();
      raw.seek(20);
      raw.write(value ^ 1);
    }
    assertThrows(Exception.class, store::read);
    AndroidKeyStoreProvider.forgetKeys();
    assertThrows(IllegalStateException.class, store::read);
  }

  @Test public void gateAdmitsOneOperationAtATime() throws Exception {
    AccountOperationGate gate = new AccountOperationGate();
    AccountOperationGate.Ticket first = gate.begin("sign-in");
    assertNotNull(first);
    assertNull(gate.begin("sign-out"));
    assertTrue(gate.busy());
    gate.cancel("sign-out");
    first.requireActive();
    gate.cancel("sign-in");
    assertThrows(InterruptedException.class, first::requireActive);
    gate.finish(first);
    assertFalse(gate.busy());

    AccountOperationGate.Ticket second = gate.begin("refresh");
    gate.finish(first);
    assertTrue(gate.busy());
    gate.close();
    assertThrows(InterruptedException.class, second::requireActive);
    gate.finish(second);
    assertNull(gate.begin("refresh"));
    assertSame(false, gate.busy());
  }
}
