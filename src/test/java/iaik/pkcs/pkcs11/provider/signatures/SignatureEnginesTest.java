/*
 * Runs one test per row of engines(), each naming a registered signature, a key kind, how the
 * input is made and an optional software verifier. generateKeys fills three maps keyed by kind,
 * and each row picks its keys, the software copy of the public key and its provider through kind.
 * signsOnTokenAndVerifies signs twice with the token private key, checks both signatures and a
 * changed input with the token public key, then, where the row names a verifier, checks the first
 * signature in the JDK or BouncyCastle. input() turns the message into the data the engine
 * expects, and softwareVerifier() turns the verifier string into a Signature.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenKeys;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Strings;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Each registered signature through the JCA: signed with a token private key, verified with the
 * token public key, not verified for a changed input, and verified by the JDK or BouncyCastle
 * where they have a matching verifier.
 */
@RunWith(Parameterized.class)
public class SignatureEnginesTest {

  static final byte[] MESSAGE = Strings.toByteArray("The quick brown fox");
  /**
   * The instance is passed to getInstance directly, so BouncyCastle needs no registration as a
   * global provider.
   */
  static final Provider BC = new BouncyCastleProvider();

  /**
   * Key pairs by kind; RSA-noPSS is on a token without the combined PSS mechanisms.
   */
  static final Map<String, IAIKPKCS11Key[]> KEYS = new HashMap<>();
  /**
   * Software copies of the token public keys, which the JDK and BouncyCastle verifiers can take.
   */
  static final Map<String, PublicKey> SOFTWARE_PUBLIC_KEYS = new HashMap<>();
  /**
   * Each kind keeps the provider of its own token, because RSA-noPSS lives on a different token
   * from the other kinds.
   */
  static final Map<String, IAIKPkcs11> PROVIDERS = new HashMap<>();

  /**
   * Name, key kind, what the input is (the message, or a digest or block made of it), and the
   * verifier of that input: "JDK:" or "BC:" and a signature name, or "PSS:" and a digest for the
   * JDK's RSASSA-PSS with MGF1 of that digest and a salt as long as it.
   */
  @Parameters(name = "{0} {1}")
  public static Object[][] engines() {
    // A null input means the engine takes the message itself; a digest name means it takes that
    // digest of the message, as the raw DSA, ECDSA and PSS engines do. A null verifier means no
    // software verifier is used, so only the token checks that row.
    return new Object[][] {
      { "RawDSA", "DSA", "SHA-1", "JDK:NONEwithDSA" },
      { "SHA1withDSA", "DSA", null, "JDK:SHA1withDSA" },
      { "SHA256withDSA", "DSA", null, "JDK:SHA256withDSA" },
      { "RawECDSA", "EC", "SHA-256", "JDK:NONEwithECDSA" },
      { "SHA1withECDSA", "EC", null, "JDK:SHA1withECDSA" },
      { "SHA224withECDSA", "EC", null, "JDK:SHA224withECDSA" },
      { "SHA256withECDSA", "EC", null, "JDK:SHA256withECDSA" },
      { "SHA384withECDSA", "EC", null, "JDK:SHA384withECDSA" },
      { "SHA512withECDSA", "EC", null, "JDK:SHA512withECDSA" },
      { "RIPEMD160withECDSA", "EC", null, "BC:RIPEMD160withECDSA" },
      { "WHIRLPOOLwithECDSA", "EC", null, null },
      { "MD2withRSA", "RSA", null, "JDK:MD2withRSA" },
      { "MD5withRSA", "RSA", null, "JDK:MD5withRSA" },
      { "RIPEMD128withRSA", "RSA", null, "BC:RIPEMD128withRSA" },
      { "RIPEMD160withRSA", "RSA", null, "BC:RIPEMD160withRSA" },
      { "RIPEMD256withRSA", "RSA", null, "BC:RIPEMD256withRSA" },
      { "SHA1withRSA", "RSA", null, "JDK:SHA1withRSA" },
      { "SHA256withRSA", "RSA", null, "JDK:SHA256withRSA" },
      { "SHA384withRSA", "RSA", null, "JDK:SHA384withRSA" },
      { "SHA512withRSA", "RSA", null, "JDK:SHA512withRSA" },
      { "RawRSA", "RSA", null, "JDK:NONEwithRSA" },
      { "RawRSAX509", "RSA", "X509", null },
      { "RawRSAIso9796", "RSA", null, null },
      { "RawRSAX931", "RSA", "X931", null },
      { "SHA1withRSAX931", "RSA", null, "BC:SHA1withRSA/X9.31" },
      { "RawRSAPSS", "RSA", "SHA-1", "BC:NONEwithRSASSA-PSS" },
      { "RSASSA-PSS", "RSA", null, "PSS:SHA-1" },
      { "SHA1withRSAandMGF1", "RSA", null, "PSS:SHA-1" },
      { "SHA256withRSAandMGF1", "RSA", null, "PSS:SHA-256" },
      { "SHA384withRSAandMGF1", "RSA", null, "PSS:SHA-384" },
      { "SHA512withRSAandMGF1", "RSA", null, "PSS:SHA-512" },
      { "SHA1withRSAandMGF1", "RSA-noPSS", null, "PSS:SHA-1" },
      { "SHA256withRSAandMGF1", "RSA-noPSS", null, "PSS:SHA-256" },
      { "SHA384withRSAandMGF1", "RSA-noPSS", null, "PSS:SHA-384" },
      { "SHA512withRSAandMGF1", "RSA-noPSS", null, "PSS:SHA-512" },
    };
  }

  @BeforeClass
  public static void generateKeys() throws Exception {
    Token token = new Token(TokenKeys.PIN);
    IAIKPkcs11 provider = new IAIKPkcs11(token, TokenKeys.PIN);
    // The listed mechanisms are the combined PSS mechanisms this token lacks, so the RSA-noPSS
    // rows run the same names without them.
    Token tokenWithoutPss = new Token(TokenKeys.PIN, CKM_SHA1_RSA_PKCS_PSS,
        CKM_SHA256_RSA_PKCS_PSS, CKM_SHA384_RSA_PKCS_PSS, CKM_SHA512_RSA_PKCS_PSS);
    IAIKPkcs11 providerWithoutPss = new IAIKPkcs11(tokenWithoutPss, TokenKeys.PIN);
    add("RSA", token, provider, CKM_RSA_PKCS_KEY_PAIR_GEN);
    add("DSA", token, provider, CKM_DSA_KEY_PAIR_GEN);
    add("EC", token, provider, CKM_EC_KEY_PAIR_GEN);
    add("RSA-noPSS", tokenWithoutPss, providerWithoutPss, CKM_RSA_PKCS_KEY_PAIR_GEN);
  }

  static void add(String kind, Token token, IAIKPkcs11 provider, long mechanism)
      throws Exception {
    // The pair comes back as public key, then private key, which the test relies on with indexes 0
    // and 1.
    IAIKPKCS11Key[] pair = TokenKeys.keyPair(token, provider, mechanism);
    KEYS.put(kind, pair);
    SOFTWARE_PUBLIC_KEYS.put(kind, token.getPublicKey(
        (iaik.pkcs.pkcs11.objects.PublicKey) pair[0].getKeyObject()));
    PROVIDERS.put(kind, provider);
  }

  private final String name;
  private final String kind;
  private final String input;
  private final String verifier;

  public SignatureEnginesTest(String name, String kind, String input, String verifier) {
    this.name = name;
    this.kind = kind;
    this.input = input;
    this.verifier = verifier;
  }

  @Test
  public void signsOnTokenAndVerifies() throws Exception {
    // The changed data differs from the signed data in the last bit of its last byte only.
    byte[] data = input(MESSAGE);
    byte[] changed = data.clone();
    changed[changed.length - 1] ^= 1;

    Signature signature = Signature.getInstance(name, PROVIDERS.get(kind));
    signature.initSign((PrivateKey) KEYS.get(kind)[1]);
    signature.update(data);
    byte[] first = signature.sign();
    // After sign the object stays ready to sign with the same key, so the second signature needs
    // no new initSign.
    signature.update(data);
    byte[] second = signature.sign();

    signature.initVerify((PublicKey) KEYS.get(kind)[0]);
    signature.update(data);
    assertTrue(signature.verify(first));
    // A failed verify also resets the object, so the next update starts a fresh check of the
    // second signature.
    signature.update(changed);
    assertFalse(signature.verify(first));
    signature.update(data);
    assertTrue(signature.verify(second));

    // Only the first signature is checked in software; the second was already checked on the
    // token.
    if (verifier != null) {
      Signature software = softwareVerifier();
      software.initVerify(SOFTWARE_PUBLIC_KEYS.get(kind));
      software.update(data);
      assertTrue(software.verify(first));
    }
  }

  private byte[] input(byte[] message) throws Exception {
    if (input == null) {
      return message;
    } else if (input.equals("X509")) {
      // a block as long as the modulus, below it
      byte[] block = new byte[256];
      // Every byte but the first takes a byte of the SHA-256 hash in turn: byte i gets hash[i %
      // 32], so byte 32 repeats hash[0]. Byte 0 stays zero.
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(message);
      for (int i = 1; i < block.length; i++) {
        block[i] = hash[i % hash.length];
      }
      return block;
    } else if (input.equals("X931")) {
      byte[] hash = MessageDigest.getInstance("SHA-1").digest(message);
      // Two trailer bytes follow the 20-byte SHA-1 hash, 22 bytes in all, as the raw X9.31 engine
      // takes them.
      byte[] hashAndTrailer = Arrays.copyOf(hash, hash.length + 2);
      hashAndTrailer[hash.length] = 0x33;
      hashAndTrailer[hash.length + 1] = (byte) 0xCC;
      return hashAndTrailer;
    }
    // Any other value names a digest, such as SHA-1 for RawDSA, giving a 20-byte input.
    return MessageDigest.getInstance(input).digest(message);
  }

  private Signature softwareVerifier() throws Exception {
    // The verifier has the form prefix, colon, name, so parts[1] is a signature name or, for PSS,
    // a digest name.
    String[] parts = verifier.split(":");
    if (parts[0].equals("PSS")) {
      Signature pss = Signature.getInstance("RSASSA-PSS");
      // MGF1 uses the same digest, the salt is as long as the digest and the trailer field is 1;
      // for PSS:SHA-256 the salt is 32 bytes.
      pss.setParameter(new PSSParameterSpec(parts[1], "MGF1", new MGF1ParameterSpec(parts[1]),
          MessageDigest.getInstance(parts[1]).getDigestLength(), 1));
      return pss;
    }
    // BC rows use the BouncyCastle instance; JDK rows look the name up among the installed
    // providers.
    return parts[0].equals("BC") ? Signature.getInstance(parts[1], BC)
        : Signature.getInstance(parts[1]);
  }
}
