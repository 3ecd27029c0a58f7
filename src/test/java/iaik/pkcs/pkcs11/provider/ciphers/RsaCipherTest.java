/*
 * Tests the RSA cipher with PKCS#1 padding through javax.crypto.Cipher. It covers encryption and
 * decryption in one part and in several, wrapping and unwrapping of a token AES key, login with
 * the PIN of a PKCS11Spec, software keys with delegation off and on, key replacement by a global
 * key handler, and refused misuse. generateKeys builds one token, one provider and the keys that
 * all tests share. Tests that change static provider settings rely on restoreDefaults after each
 * test, so no test sees another's settings.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.KeyHandler;
import iaik.pkcs.pkcs11.provider.TokenKeys;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.Strings;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the RSA cipher through the JCA, and the error paths of PKCS11Cipher.
 */
public class RsaCipherTest {

  /**
   * Short enough to fit one RSA block with PKCS#1 padding, so every encryption here is a single
   * block.
   */
  static final byte[] MESSAGE = Strings.toByteArray("The quick brown fox");
  static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

  static Token token;
  static IAIKPkcs11 provider;
  /**
   * Index 0 is the public key and index 1 the private key, in the order TokenKeys.keyPair returns
   * them.
   */
  static IAIKPKCS11Key[] rsaKeys;
  static IAIKPKCS11Key secretKey;
  /**
   * Made by the JDK's default provider, so these keys are no token objects; the provider refuses
   * them unless delegation is on.
   */
  static KeyPair softwareKeys;

  @BeforeClass
  public static void generateKeys() throws Exception {
    token = new Token(TokenKeys.PIN);
    // The provider gets the PIN, so it can log in for the private key operations of the shared
    // keys.
    provider = new IAIKPkcs11(token, TokenKeys.PIN);
    rsaKeys = TokenKeys.keyPair(token, provider, CKM_RSA_PKCS_KEY_PAIR_GEN);
    secretKey = IAIKPKCS11Key.create(provider.getTokenManager(),
        token.openSession(true).generateKey(Mechanism.get(CKM_AES_KEY_GEN)));
    softwareKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
  }

  /**
   * Delegation and the key handler are static settings of IAIKPkcs11; without this reset a test
   * that changes them would change every later test.
   */
  @After
  public void restoreDefaults() {
    IAIKPkcs11.setEnableSoftwareDelegation(false);
    IAIKPkcs11.setGlobalKeyHandler(new KeyHandler());
  }

  private static byte[] decryptOnToken(byte[] encrypted) throws Exception {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION, provider);
    cipher.init(Cipher.DECRYPT_MODE, rsaKeys[1]);
    return cipher.doFinal(encrypted);
  }

  @Test
  public void encryptsAndDecryptsInOneAndInSeveralParts() throws Exception {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION, provider);
    cipher.init(Cipher.ENCRYPT_MODE, rsaKeys[0]);
    // a second init, with no operation between, starts the operation afresh
    cipher.init(Cipher.ENCRYPT_MODE, rsaKeys[0]);
    byte[] encrypted = cipher.doFinal(MESSAGE);
    assertArrayEquals(MESSAGE, decryptOnToken(encrypted));

    // doFinal leaves the cipher as it was after init, so this update starts a new encryption split
    // as 4 bytes and then the rest.
    cipher.update(MESSAGE, 0, 4);
    byte[] encryptedInParts = cipher.doFinal(MESSAGE, 4, MESSAGE.length - 4);
    Cipher decrypt = Cipher.getInstance(TRANSFORMATION, provider);
    decrypt.init(Cipher.DECRYPT_MODE, rsaKeys[1]);
    // The ciphertext is fed as its first 10 bytes and then the rest; the result must still be the
    // whole message.
    decrypt.update(encryptedInParts, 0, 10);
    assertArrayEquals(MESSAGE, decrypt.doFinal(encryptedInParts, 10, encryptedInParts.length - 10));
  }

  @Test
  public void unwrapsIntoTokenKeyThatWrapsAgainAndAsPremasterSecret() throws Exception {
    AtomicInteger notified = new AtomicInteger();
    // Counts notifications from the token manager; unwrapping into a token key must cause exactly
    // one.
    provider.getTokenManager().addObserver((tokenManager, argument) -> notified.incrementAndGet());
    Cipher wrap = Cipher.getInstance(TRANSFORMATION, provider);
    wrap.init(Cipher.WRAP_MODE, rsaKeys[0]);
    byte[] wrapped = wrap.wrap(secretKey);

    Cipher unwrap = Cipher.getInstance(TRANSFORMATION, provider);
    unwrap.init(Cipher.UNWRAP_MODE, rsaKeys[1]);
    Key unwrapped = unwrap.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
    assertTrue(unwrapped instanceof IAIKPKCS11SecretKey);
    assertEquals("AES", unwrapped.getAlgorithm());
    assertEquals(1, notified.get());
    // The unwrapped token key must itself be wrappable, which the premaster unwraps below check by
    // value.
    byte[] wrappedAgain = wrap.wrap(unwrapped);

    // With this algorithm name the unwrap gives the plain value as a SecretKeySpec instead of a
    // token key; it must be 16 bytes, and equal for the first wrap and for the wrap of the
    // unwrapped key.
    SecretKeySpec value = (SecretKeySpec) unwrap.unwrap(wrapped, "TlsRsaPremasterSecret",
        Cipher.SECRET_KEY);
    SecretKeySpec valueAgain = (SecretKeySpec) unwrap.unwrap(wrappedAgain,
        "TlsRsaPremasterSecret", Cipher.SECRET_KEY);
    assertEquals("TlsRsaPremasterSecret", value.getAlgorithm());
    assertEquals(16, value.getEncoded().length);
    assertArrayEquals(value.getEncoded(), valueAgain.getEncoded());

    byte[] corrupted = wrapped.clone();
    // Flipping one bit of the ciphertext spoils the padding after decryption, so the unwrap must
    // fail with InvalidKeyException.
    corrupted[corrupted.length - 1] ^= 1;
    assertThrows(InvalidKeyException.class,
        () -> unwrap.unwrap(corrupted, "AES", Cipher.SECRET_KEY));
  }

  @Test
  public void unwrapLogsInWithThePinOfItsSpec() throws Exception {
    Token lockedToken = new Token(TokenKeys.PIN);
    // A fresh token and a provider without PIN, so nothing logs in unless a spec supplies the PIN.
    IAIKPkcs11 withoutPin = new IAIKPkcs11(lockedToken, null);
    IAIKPKCS11Key[] keys = TokenKeys.keyPair(lockedToken, withoutPin, CKM_RSA_PKCS_KEY_PAIR_GEN);
    Cipher wrap = Cipher.getInstance(TRANSFORMATION, withoutPin);
    wrap.init(Cipher.ENCRYPT_MODE, keys[0]);
    // Encrypting with the public key needs no login; the 48 zero bytes stand as the premaster
    // value to unwrap.
    byte[] wrapped = wrap.doFinal(new byte[48]);

    Cipher unwrap = Cipher.getInstance(TRANSFORMATION, withoutPin);
    // A wrong PIN in the spec makes init fail; the right PIN then lets the private key unwrap.
    assertThrows(InvalidKeyException.class, () -> unwrap.init(Cipher.UNWRAP_MODE, keys[1],
        new PKCS11Spec(true, "4321".toCharArray())));
    unwrap.init(Cipher.UNWRAP_MODE, keys[1], new PKCS11Spec(true, TokenKeys.PIN));
    assertArrayEquals(new byte[48],
        unwrap.unwrap(wrapped, "TlsRsaPremasterSecret", Cipher.SECRET_KEY).getEncoded());
  }

  @Test
  public void softwareKeyGoesToTheDelegateOnlyWhenDelegationIsOn() throws Exception {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION, provider);
    assertThrows(InvalidKeyException.class,
        () -> cipher.init(Cipher.ENCRYPT_MODE, softwareKeys.getPublic()));

    IAIKPkcs11.setEnableSoftwareDelegation(true);
    cipher.init(Cipher.ENCRYPT_MODE, softwareKeys.getPublic());
    byte[] encrypted = cipher.doFinal(MESSAGE);
    // The JDK's own cipher decrypts, showing the delegate produced standard PKCS#1 ciphertext.
    Cipher jdk = Cipher.getInstance(TRANSFORMATION);
    jdk.init(Cipher.DECRYPT_MODE, softwareKeys.getPrivate());
    assertArrayEquals(MESSAGE, jdk.doFinal(encrypted));

    // The bare name RSA also delegates, and the JDK decrypt with PKCS1Padding shows it used the
    // same padding.
    Cipher plain = Cipher.getInstance("RSA", provider);
    plain.init(Cipher.ENCRYPT_MODE, softwareKeys.getPublic());
    assertArrayEquals(MESSAGE, jdk.doFinal(plain.doFinal(MESSAGE)));
  }

  @Test
  public void globalKeyHandlerReplacesTheKey() throws Exception {
    // The handler swaps the software public key for the token public key, so init succeeds with
    // delegation off and the token private key decrypts the result.
    IAIKPkcs11.setGlobalKeyHandler(new KeyHandler() {
      public Key handleCipherKey(String algorithm, int operationMode, Key key) {
        return (key == softwareKeys.getPublic()) ? rsaKeys[0] : key;
      }
    });
    Cipher cipher = Cipher.getInstance(TRANSFORMATION, provider);
    cipher.init(Cipher.ENCRYPT_MODE, softwareKeys.getPublic());
    assertArrayEquals(MESSAGE, decryptOnToken(cipher.doFinal(MESSAGE)));
  }

  @Test
  public void misuseIsRefused() throws Exception {
    RsaCipher engine = new RsaCipher();
    // The engine is used without the Cipher wrapper; doFinal before any init must throw
    // IllegalStateException.
    assertThrows(IllegalStateException.class, () -> engine.engineDoFinal(MESSAGE, 0, 1));
    engine.engineInit(Cipher.ENCRYPT_MODE, rsaKeys[0], new SecureRandom());
    // An engine in encrypt mode must refuse to unwrap, whatever the input.
    assertThrows(UnsupportedOperationException.class,
        () -> engine.engineUnwrap(new byte[256], "AES", Cipher.SECRET_KEY));

    Cipher wrap = Cipher.getInstance(TRANSFORMATION, provider);
    wrap.init(Cipher.WRAP_MODE, rsaKeys[0]);
    // A software SecretKeySpec is refused for wrapping; only the token AES key above wraps.
    assertThrows(InvalidKeyException.class,
        () -> wrap.wrap(new SecretKeySpec(new byte[16], "AES")));

    // OAEP padding is not offered by this provider, so getInstance fails already.
    assertThrows(NoSuchPaddingException.class,
        () -> Cipher.getInstance("RSA/ECB/OAEPPadding", provider));
  }
}
