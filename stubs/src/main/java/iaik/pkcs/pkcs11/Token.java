// Stand-in for the device: a software token in memory, since no PKCS#11 token can be had here.
// It keeps its key values, knows a user PIN and its mechanism list, and performs each mechanism
// for real with the JDK's and BouncyCastle's classes.
package iaik.pkcs.pkcs11;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.*;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.bouncycastle.crypto.DSAExt;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;

/**
 * A token that holds its key objects in memory.
 */
public class Token {

  static final Provider BC = new BouncyCastleProvider();

  /**
   * The JCA names of the hashes that CKM_SHA_1 ... CKM_SHA512 and CKG_MGF1_SHA1 ... _SHA512 name.
   */
  static final Map<Long, String> HASHES = Map.of(CKM_SHA_1, "SHA-1", CKM_SHA256, "SHA-256",
      CKM_SHA384, "SHA-384", CKM_SHA512, "SHA-512");
  static final String[] MGF1_HASHES = { "SHA-1", "SHA-256", "SHA-384", "SHA-512" };

  protected final char[] userPin;
  protected final Map<Long, Long> mechanisms = new HashMap<>();
  protected final Map<Long, java.security.Key> values = new HashMap<>();
  protected long nextHandle = 1;
  protected boolean userLoggedIn;

  /**
   * @param userPin  the user PIN; with null the token needs no login.
   * @param leftOut  mechanisms that this token shall not have.
   */
  public Token(char[] userPin, long... leftOut) {
    this.userPin = userPin;
    mechanisms.put(CKM_RSA_PKCS, CKF_ENCRYPT | CKF_DECRYPT | CKF_SIGN | CKF_VERIFY | CKF_WRAP
        | CKF_UNWRAP);
    for (long mechanism : new long[] { CKM_RSA_9796, CKM_RSA_X_509, CKM_RSA_X9_31,
        CKM_RSA_PKCS_PSS, CKM_SHA1_RSA_PKCS_PSS, CKM_SHA256_RSA_PKCS_PSS, CKM_SHA384_RSA_PKCS_PSS,
        CKM_SHA512_RSA_PKCS_PSS, CKM_DSA, CKM_ECDSA }) {
      mechanisms.put(mechanism, CKF_SIGN | CKF_VERIFY);
    }
    for (long mechanism : new long[] { CKM_RSA_PKCS_KEY_PAIR_GEN, CKM_DSA_KEY_PAIR_GEN,
        CKM_EC_KEY_PAIR_GEN }) {
      mechanisms.put(mechanism, CKF_GENERATE_KEY_PAIR);
    }
    mechanisms.put(CKM_AES_KEY_GEN, CKF_GENERATE);
    for (long mechanism : leftOut) {
      mechanisms.remove(mechanism);
    }
  }

  public Session openSession(boolean readWrite) {
    return new Session(this, readWrite);
  }

  public MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
    Long flags = mechanisms.get(mechanism.getMechanismCode());
    if (flags == null) {
      throw new PKCS11Exception(CKR_MECHANISM_INVALID);
    }
    return new MechanismInfo(flags);
  }

  public boolean isLoginRequired() {
    return userPin != null;
  }

  public synchronized boolean isUserLoggedIn() {
    return userLoggedIn;
  }

  /**
   * Reads the value of a public key object, as C_GetAttributeValue would.
   */
  public synchronized PublicKey getPublicKey(iaik.pkcs.pkcs11.objects.PublicKey key) {
    return (PublicKey) values.get(key.getObjectHandle());
  }

  synchronized void login(char[] pin) throws TokenException {
    if (userLoggedIn) {
      throw new PKCS11Exception(CKR_USER_ALREADY_LOGGED_IN);
    }
    if (!Arrays.equals(pin, userPin)) {
      throw new PKCS11Exception(CKR_PIN_INCORRECT);
    }
    userLoggedIn = true;
  }

  /**
   * Checks that the mechanism has the feature and takes keys of this type, and that a private
   * key is used only after the user logged in.
   *
   * @return the value of the key.
   */
  synchronized java.security.Key use(Mechanism mechanism, long feature, Key key)
      throws TokenException {
    long code = check(mechanism, feature);
    java.security.Key value = value(key);
    long keyType = (code == CKM_DSA) ? CKK_DSA : (code == CKM_ECDSA) ? CKK_EC : CKK_RSA;
    if (key.getKeyType().getLongValue() != keyType) {
      throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
    }
    if ((value instanceof PrivateKey) && isLoginRequired() && !userLoggedIn) {
      throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
    }
    return value;
  }

  /**
   * @return the code of the mechanism, if this token has it with the feature.
   */
  long check(Mechanism mechanism, long feature) throws TokenException {
    long code = mechanism.getMechanismCode();
    Long flags = mechanisms.get(code);
    if ((flags == null) || ((flags & feature) == 0)) {
      throw new PKCS11Exception(CKR_MECHANISM_INVALID);
    }
    return code;
  }

  synchronized java.security.Key value(Key key) throws TokenException {
    java.security.Key value = values.get(key.getObjectHandle());
    if (value == null) {
      throw new PKCS11Exception(CKR_KEY_HANDLE_INVALID);
    }
    return value;
  }

  synchronized long newHandle(java.security.Key value) {
    values.put(nextHandle, value);
    return nextHandle++;
  }

  /**
   * RSA with PKCS#1 v1.5 padding, as CKM_RSA_PKCS encrypts, decrypts, wraps and unwraps.
   *
   * @param badDataCode the error code for data that does not decrypt.
   */
  static byte[] crypt(int mode, java.security.Key key, byte[] data, long badDataCode)
      throws TokenException {
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
      cipher.init(mode, key);
      return cipher.doFinal(data);
    } catch (BadPaddingException ex) {
      throw new PKCS11Exception(badDataCode);
    } catch (GeneralSecurityException | RuntimeException ex) {
      throw new PKCS11Exception(CKR_FUNCTION_FAILED);
    }
  }

  static byte[] sign(Mechanism mechanism, java.security.Key key, byte[] data)
      throws TokenException {
    long code = mechanism.getMechanismCode();
    try {
      if ((code == CKM_RSA_X_509) || (code == CKM_RSA_X9_31)) {
        BigInteger n = ((RSAKey) key).getModulus();
        BigInteger s = new BigInteger(1, rsaBlock(code, n, data))
            .modPow(((RSAPrivateKey) key).getPrivateExponent(), n);
        if (code == CKM_RSA_X9_31) {
          s = s.min(n.subtract(s));
        }
        return BigIntegers.asUnsignedByteArray(size(n), s);
      } else if ((code == CKM_DSA) || (code == CKM_ECDSA)) {
        DSAExt signer = (code == CKM_DSA) ? new DSASigner() : new ECDSASigner();
        signer.init(true, PrivateKeyFactory.createKey(key.getEncoded()));
        BigInteger[] rs = signer.generateSignature(data);
        int size = size(signer.getOrder());
        return org.bouncycastle.util.Arrays.concatenate(
            BigIntegers.asUnsignedByteArray(size, rs[0]),
            BigIntegers.asUnsignedByteArray(size, rs[1]));
      } else if (code == CKM_RSA_9796) {
        Cipher cipher = Cipher.getInstance("RSA/NONE/ISO9796-1Padding", BC);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
      }
      Signature signature = signature(mechanism);
      signature.initSign((PrivateKey) key);
      signature.update(data);
      return signature.sign();
    } catch (Exception ex) {
      throw new PKCS11Exception(CKR_FUNCTION_FAILED);
    }
  }

  static void verify(Mechanism mechanism, java.security.Key key, byte[] data, byte[] signature)
      throws TokenException {
    long code = mechanism.getMechanismCode();
    boolean valid;
    try {
      if ((code == CKM_RSA_X_509) || (code == CKM_RSA_X9_31)) {
        BigInteger n = ((RSAKey) key).getModulus();
        BigInteger block = new BigInteger(1, rsaBlock(code, n, data));
        BigInteger v = new BigInteger(1, signature)
            .modPow(((RSAPublicKey) key).getPublicExponent(), n);
        valid = v.equals(block) || ((code == CKM_RSA_X9_31) && n.subtract(v).equals(block));
      } else if ((code == CKM_DSA) || (code == CKM_ECDSA)) {
        DSAExt verifier = (code == CKM_DSA) ? new DSASigner() : new ECDSASigner();
        verifier.init(false, PublicKeyFactory.createKey(key.getEncoded()));
        int half = signature.length / 2;
        valid = verifier.verifySignature(data,
            new BigInteger(1, Arrays.copyOfRange(signature, 0, half)),
            new BigInteger(1, Arrays.copyOfRange(signature, half, signature.length)));
      } else if (code == CKM_RSA_9796) {
        Cipher cipher = Cipher.getInstance("RSA/NONE/ISO9796-1Padding", BC);
        cipher.init(Cipher.DECRYPT_MODE, key);
        valid = Arrays.equals(data, cipher.doFinal(signature));
      } else {
        Signature verifier = signature(mechanism);
        verifier.initVerify((PublicKey) key);
        verifier.update(data);
        valid = verifier.verify(signature);
      }
    } catch (BadPaddingException | SignatureException ex) {
      valid = false;
    } catch (Exception ex) {
      throw new PKCS11Exception(CKR_FUNCTION_FAILED);
    }
    if (!valid) {
      throw new PKCS11Exception(CKR_SIGNATURE_INVALID);
    }
  }

  /**
   * @return the JCA signature that does what the mechanism does: PKCS#1 v1.5 over the given
   *         bytes, or PSS over a given hash or, with the combined mechanisms, over the message.
   */
  static Signature signature(Mechanism mechanism) throws GeneralSecurityException {
    long code = mechanism.getMechanismCode();
    if (code == CKM_RSA_PKCS) {
      return Signature.getInstance("NONEwithRSA", BC);
    }
    RSAPkcsPssParameters parameters = (RSAPkcsPssParameters) mechanism.getParameters();
    Signature signature = Signature.getInstance(
        (code == CKM_RSA_PKCS_PSS) ? "NONEwithRSASSA-PSS" : "RSASSA-PSS", BC);
    signature.setParameter(new PSSParameterSpec(
        HASHES.get(parameters.getHashAlgorithm().getMechanismCode()), "MGF1",
        new MGF1ParameterSpec(MGF1_HASHES[(int) parameters.getMaskGenerationFunction() - 1]),
        (int) parameters.getSaltLength(), 1));
    return signature;
  }

  /**
   * @return the data as they are for CKM_RSA_X_509; for CKM_RSA_X9_31 the block of the
   *         modulus' length: header 0x6B, 0xBB padding, 0xBA, then the data (hash and trailer).
   */
  static byte[] rsaBlock(long code, BigInteger modulus, byte[] data) {
    if (code == CKM_RSA_X_509) {
      return data;
    }
    byte[] block = new byte[size(modulus)];
    Arrays.fill(block, (byte) 0xBB);
    block[0] = 0x6B;
    block[block.length - data.length - 1] = (byte) 0xBA;
    System.arraycopy(data, 0, block, block.length - data.length, data.length);
    return block;
  }

  static int size(BigInteger modulus) {
    return (modulus.bitLength() + 7) / 8;
  }
}
