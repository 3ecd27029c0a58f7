/*
 * Tests the rules under the signature engines: how PSS parameter specs set hash, mask generation
 * and salt, which specs are refused, which PSS engine class the provider registers for the
 * mechanisms of its token, software keys with delegation off and on, the need for login and the
 * error for a malformed signature, and the r and s conversion of SignatureUtil. generateKeys makes
 * one token, one provider, an RSA key pair on the token and a software copy of its public key that
 * the JDK uses for checks. disableDelegation turns delegation off after each test, since the
 * delegation test switches it on for the whole provider class.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenKeys;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.signatures.rsa.ExternalSha256RsaPssSignature;
import iaik.pkcs.pkcs11.provider.signatures.rsa.InternalSha256RsaPssSignature;
import iaik.pkcs.pkcs11.provider.signatures.rsa.InternalSha384RsaPssSignature;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Strings;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the signature engines rest on.
 */
public class SignatureRulesTest {

  static final byte[] MESSAGE = Strings.toByteArray("The quick brown fox");

  static Token token;
  static IAIKPkcs11 provider;
  static IAIKPKCS11Key[] rsaKeys;
  static PublicKey rsaPublicKey;

  @BeforeClass
  public static void generateKeys() throws Exception {
    token = new Token(TokenKeys.PIN);
    provider = new IAIKPkcs11(token, TokenKeys.PIN);
    rsaKeys = TokenKeys.keyPair(token, provider, CKM_RSA_PKCS_KEY_PAIR_GEN);
    // A software copy of the token public key, so the JDK's RSASSA-PSS can verify what the token
    // signed.
    rsaPublicKey = token.getPublicKey((iaik.pkcs.pkcs11.objects.PublicKey) rsaKeys[0].getKeyObject());
  }

  @After
  public void disableDelegation() {
    IAIKPkcs11.setEnableSoftwareDelegation(false);
  }

  /**
   * The spec is set before initSign, so it is in force when the engine starts with the key.
   */
  private byte[] sign(String algorithm, AlgorithmParameterSpec spec, byte[] data)
      throws Exception {
    Signature signature = Signature.getInstance(algorithm, provider);
    signature.setParameter(spec);
    signature.initSign((PrivateKey) rsaKeys[1]);
    signature.update(data);
    return signature.sign();
  }

  /**
   * Always verifies over MESSAGE with MGF1 of the same digest, a salt as long as the digest and
   * trailer field 1, so a signature made over a hash must be over the hash of MESSAGE with that
   * digest.
   */
  private boolean verifiesInJdk(String digest, byte[] signatureValue) throws Exception {
    Signature pss = Signature.getInstance("RSASSA-PSS");
    pss.setParameter(new PSSParameterSpec(digest, "MGF1", new MGF1ParameterSpec(digest),
        MessageDigest.getInstance(digest).getDigestLength(), 1));
    pss.initVerify(rsaPublicKey);
    pss.update(MESSAGE);
    return pss.verify(signatureValue);
  }

  @Test
  public void pssSpecsSetHashMaskAndSalt() throws Exception {
    PSSParameterSpec sha256 =
        new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(MESSAGE);
    // The raw engine gets the SHA-256 hash of MESSAGE, while the JDK hashes MESSAGE itself; the
    // check passes only if the engine added PSS padding to the hash without hashing again.
    assertTrue(verifiesInJdk("SHA-256", sign("RawRSAPSS", sha256, hash)));

    // MGF1 with SHA-512 as its parameter, built from a BouncyCastle AlgorithmIdentifier; the salt
    // of 64 bytes equals the SHA-512 digest length.
    AlgorithmID mgf1Sha512 = new AlgorithmID(new ASN1Object(new AlgorithmIdentifier(
        PKCSObjectIdentifiers.id_mgf1, AlgorithmID.sha512.toASN1Object())));
    RSAPssParameterSpec sha512 = new RSAPssParameterSpec(AlgorithmID.sha512, mgf1Sha512, 64);
    assertTrue(verifiesInJdk("SHA-512", sign("RSASSA-PSS", sha512, MESSAGE)));

    // a spec set after a use without one replaces the default SHA-1 hash
    Signature pss = Signature.getInstance("RSASSA-PSS", provider);
    pss.initSign((PrivateKey) rsaKeys[1]);
    pss.update(MESSAGE);
    assertTrue(verifiesInJdk("SHA-1", pss.sign()));
    // The spec is set before the next initSign, so that init already signs with SHA-256.
    pss.setParameter(sha256);
    pss.initSign((PrivateKey) rsaKeys[1]);
    pss.update(MESSAGE);
    assertTrue(verifiesInJdk("SHA-256", pss.sign()));
  }

  @Test
  public void pssSpecsThatTheTokenCannotTakeAreRefused() throws Exception {
    AlgorithmID mgf1Sha1 = new AlgorithmID(new ASN1Object(new AlgorithmIdentifier(
        PKCSObjectIdentifiers.id_mgf1, AlgorithmID.sha1.toASN1Object())));
    // The hash of MGF1 differs from the message hash in the first two specs, the trailer field is
    // 2 in the third, MD5 is the hash in the next two, and the last is no PSS spec at all; each
    // must fail at setParameter for both engines.
    AlgorithmParameterSpec[] refused = {
      new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, 32, 1),
      new RSAPssParameterSpec(AlgorithmID.sha256, mgf1Sha1, 32),
      new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 2),
      new PSSParameterSpec("MD5", "MGF1", new MGF1ParameterSpec("MD5"), 16, 1),
      new RSAPssParameterSpec(AlgorithmID.md5, AlgorithmID.mgf1, 16),
      new ECGenParameterSpec("secp256r1"),
    };
    for (String algorithm : new String[] { "RawRSAPSS", "RSASSA-PSS" }) {
      for (AlgorithmParameterSpec spec : refused) {
        Signature signature = Signature.getInstance(algorithm, provider);
        // The message names engine and spec, so a failure shows which pair was accepted.
        assertThrows(algorithm + " " + spec, InvalidAlgorithmParameterException.class,
            () -> signature.setParameter(spec));
      }
    }
  }

  @Test
  public void combinedPssMechanismIsUsedWhereTheTokenHasIt() {
    // This token lacks the combined SHA-256 PSS mechanism, so the provider registers the external
    // engine for SHA256withRSAandMGF1 but keeps the internal one for SHA-384, while the full token
    // keeps the internal one for SHA-256.
    IAIKPkcs11 withoutSha256Pss =
        new IAIKPkcs11(new Token(TokenKeys.PIN, CKM_SHA256_RSA_PKCS_PSS), TokenKeys.PIN);
    assertEquals(ExternalSha256RsaPssSignature.class.getName(),
        withoutSha256Pss.getService("Signature", "SHA256withRSAandMGF1").getClassName());
    assertEquals(InternalSha384RsaPssSignature.class.getName(),
        withoutSha256Pss.getService("Signature", "SHA384withRSAandMGF1").getClassName());
    assertEquals(InternalSha256RsaPssSignature.class.getName(),
        provider.getService("Signature", "SHA256withRSAandMGF1").getClassName());
  }

  /**
   * When a spec is given it goes to both signer and verifier, so both use the same hash, mask and
   * salt; the signer is this provider's engine working on a software key.
   */
  private static boolean softwareSignatureVerifies(String algorithm, AlgorithmParameterSpec spec,
      KeyPair keys, byte[] data, Signature verifier) throws Exception {
    Signature signature = Signature.getInstance(algorithm, provider);
    if (spec != null) {
      signature.setParameter(spec);
      verifier.setParameter(spec);
    }
    signature.initSign(keys.getPrivate());
    signature.update(data);
    verifier.initVerify(keys.getPublic());
    verifier.update(data);
    return verifier.verify(signature.sign());
  }

  @Test
  public void softwareKeysGoToTheDelegateOnlyWhenDelegationIsOn() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair ecKeys = generator.generateKeyPair();
    Signature signature = Signature.getInstance("SHA256withECDSA", provider);
    // With delegation off a software private key is refused already at initSign.
    assertThrows(InvalidKeyException.class, () -> signature.initSign(ecKeys.getPrivate()));

    IAIKPkcs11.setEnableSoftwareDelegation(true);
    KeyPair dsaKeys = KeyPairGenerator.getInstance("DSA").generateKeyPair();
    KeyPair rsaSoftwareKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    Provider bouncyCastle = new BouncyCastleProvider();
    PSSParameterSpec sha256 =
        new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
    assertTrue(softwareSignatureVerifies("SHA256withECDSA", null, ecKeys, MESSAGE,
        Signature.getInstance("SHA256withECDSA")));
    assertTrue(softwareSignatureVerifies("SHA256withDSA", null, dsaKeys, MESSAGE,
        Signature.getInstance("SHA256withDSA")));
    assertTrue(softwareSignatureVerifies("RIPEMD160withECDSA", null, ecKeys, MESSAGE,
        Signature.getInstance("RIPEMD160withECDSA", bouncyCastle)));
    // The raw engine gets the SHA-256 hash, and BouncyCastle's NONEwithECDSA checks the signature
    // over the same bytes.
    assertTrue(softwareSignatureVerifies("RawECDSA", null, ecKeys,
        MessageDigest.getInstance("SHA-256").digest(MESSAGE),
        Signature.getInstance("NONEwithECDSA", bouncyCastle)));
    assertTrue(softwareSignatureVerifies("SHA1withRSAX931", null, rsaSoftwareKeys, MESSAGE,
        Signature.getInstance("SHA1withRSA/X9.31", bouncyCastle)));
    assertTrue(softwareSignatureVerifies("RSASSA-PSS", sha256, rsaSoftwareKeys, MESSAGE,
        Signature.getInstance("RSASSA-PSS")));

    // Even with delegation on, this engine refuses a software key.
    Signature whirlpool = Signature.getInstance("WHIRLPOOLwithECDSA", provider);
    assertThrows(InvalidKeyException.class, () -> whirlpool.initSign(ecKeys.getPrivate()));
    Signature pss = Signature.getInstance("RSASSA-PSS", provider);
    // A spec of token mechanism parameters, SHA-256 hash, MGF1 with SHA-256 and a 32-byte salt,
    // makes RSASSA-PSS refuse the software key as well.
    pss.setParameter(new PKCS11SignatureParameterSpec(
        new RSAPkcsPssParameters(Mechanism.get(CKM_SHA256), CKG_MGF1_SHA256, 32)));
    assertThrows(InvalidKeyException.class, () -> pss.initSign(rsaSoftwareKeys.getPrivate()));
  }

  @Test
  public void privateKeyNeedsLoginAndMalformedSignatureIsAnError() throws Exception {
    Token lockedToken = new Token(TokenKeys.PIN);
    // The provider has no PIN, so it cannot log in for the private key.
    IAIKPkcs11 withoutPin = new IAIKPkcs11(lockedToken, null);
    IAIKPKCS11Key[] keys = TokenKeys.keyPair(lockedToken, withoutPin, CKM_DSA_KEY_PAIR_GEN);
    Signature signature = Signature.getInstance("SHA1withDSA", withoutPin);
    // Signing needs the private key and so a login, which fails here; verifying with the public
    // key below needs none.
    assertThrows(InvalidKeyException.class, () -> signature.initSign((PrivateKey) keys[1]));

    signature.initVerify((PublicKey) keys[0]);
    signature.update(MESSAGE);
    // Three bytes are no DER SEQUENCE of r and s, so verify throws SignatureException instead of
    // returning false.
    assertThrows(SignatureException.class, () -> signature.verify(new byte[] { 1, 2, 3 }));
  }

  @Test
  public void rsConversionKeepsLeadingZeroBytes() {
    // r starts with a zero byte and s with a byte whose high bit is set, the two cases where DER
    // and the fixed-length form differ; each is 20 bytes, so rs has 40.
    byte[] r = new byte[20];
    r[1] = 0x7F;
    r[19] = 1;
    byte[] s = new byte[20];
    s[0] = (byte) 0x80;
    s[19] = 2;
    byte[] rs = Arrays.concatenate(r, s);

    byte[] der = SignatureUtil.RStoASN1(rs);
    ASN1Sequence sequence = ASN1Sequence.getInstance(der);
    // The halves must come out as unsigned numbers, so s stays positive despite its high bit.
    assertEquals(new BigInteger(1, r), ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue());
    assertEquals(new BigInteger(1, s), ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue());
    // With length 20 the leading zero byte of r comes back.
    assertArrayEquals(rs, SignatureUtil.ASN1toRS(der, 20));
    // With length 0 the length comes from the longer number: s has 160 bits, so (160 + 7) / 8 = 20
    // and the result is the same.
    assertArrayEquals(rs, SignatureUtil.ASN1toRS(der, 0));

    // Here r is 5 and s is 0x0607 with 11 bits, so length 0 gives (11 + 7) / 8 = 2 bytes each: r
    // becomes 0, 5 and s becomes 6, 7.
    byte[] shortRs = Arrays.concatenate(new byte[] { 0, 0, 5 }, new byte[] { 0, 6, 7 });
    assertArrayEquals(new byte[] { 0, 5, 6, 7 },
        SignatureUtil.ASN1toRS(SignatureUtil.RStoASN1(shortRs), 0));
  }
}
