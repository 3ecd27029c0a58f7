// Stand-in for the PKCS#11 wrapper library, which can't be had here: a session with the token
// stand-in, which performs each call.
package iaik.pkcs.pkcs11;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.*;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * A session with a token. It runs one operation of each kind at a time: the init call starts it,
 * update calls add data, and the final or single-part call ends it.
 */
public class Session {

  /**
   * An operation begun by an init call, with the data that it has been given so far.
   */
  static class Operation {
    Mechanism mechanism;
    java.security.Key key;
    ByteArrayOutputStream data = new ByteArrayOutputStream();
  }

  protected Token token;
  protected boolean readWrite;

  /**
   * The running operations by their CKF_ feature: CKF_ENCRYPT, CKF_DECRYPT, CKF_SIGN, CKF_VERIFY.
   */
  protected Map<Long, Operation> operations = new HashMap<>();

  Session(Token token, boolean readWrite) {
    this.token = token;
    this.readWrite = readWrite;
  }

  public boolean isReadWrite() {
    return readWrite;
  }

  public void login(char[] pin) throws TokenException {
    token.login(pin);
  }

  public void closeSession() {
    operations.clear();
  }

  public void encryptInit(Mechanism mechanism, Key key) throws TokenException {
    init(CKF_ENCRYPT, mechanism, key);
  }

  public byte[] encrypt(byte[] data) throws TokenException {
    encryptUpdate(data);
    return encryptFinal();
  }

  public byte[] encryptUpdate(byte[] part) throws TokenException {
    update(CKF_ENCRYPT, part);
    return new byte[0];
  }

  public byte[] encryptFinal() throws TokenException {
    Operation operation = end(CKF_ENCRYPT);
    return Token.crypt(Cipher.ENCRYPT_MODE, operation.key, operation.data.toByteArray(),
        CKR_FUNCTION_FAILED);
  }

  public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
    init(CKF_DECRYPT, mechanism, key);
  }

  public byte[] decrypt(byte[] data) throws TokenException {
    decryptUpdate(data);
    return decryptFinal();
  }

  public byte[] decryptUpdate(byte[] part) throws TokenException {
    update(CKF_DECRYPT, part);
    return new byte[0];
  }

  public byte[] decryptFinal() throws TokenException {
    Operation operation = end(CKF_DECRYPT);
    return Token.crypt(Cipher.DECRYPT_MODE, operation.key, operation.data.toByteArray(),
        CKR_ENCRYPTED_DATA_INVALID);
  }

  public void signInit(Mechanism mechanism, Key key) throws TokenException {
    init(CKF_SIGN, mechanism, key);
  }

  public byte[] sign(byte[] data) throws TokenException {
    signUpdate(data);
    return signFinal();
  }

  public void signUpdate(byte[] part) throws TokenException {
    update(CKF_SIGN, part);
  }

  public byte[] signFinal() throws TokenException {
    Operation operation = end(CKF_SIGN);
    return Token.sign(operation.mechanism, operation.key, operation.data.toByteArray());
  }

  public void verifyInit(Mechanism mechanism, Key key) throws TokenException {
    init(CKF_VERIFY, mechanism, key);
  }

  /**
   * @throws PKCS11Exception with CKR_SIGNATURE_INVALID if the signature does not verify.
   */
  public void verify(byte[] data, byte[] signature) throws TokenException {
    verifyUpdate(data);
    verifyFinal(signature);
  }

  public void verifyUpdate(byte[] part) throws TokenException {
    update(CKF_VERIFY, part);
  }

  public void verifyFinal(byte[] signature) throws TokenException {
    Operation operation = end(CKF_VERIFY);
    Token.verify(operation.mechanism, operation.key, operation.data.toByteArray(), signature);
  }

  /**
   * Encrypts the value of a secret key with the wrapping key.
   */
  public byte[] wrapKey(Mechanism mechanism, Key wrappingKey, Key key) throws TokenException {
    java.security.Key wrapping = token.use(mechanism, CKF_WRAP, wrappingKey);
    if (!(key instanceof SecretKey)) {
      throw new PKCS11Exception(CKR_KEY_NOT_WRAPPABLE);
    }
    return Token.crypt(Cipher.ENCRYPT_MODE, wrapping, token.value(key).getEncoded(),
        CKR_FUNCTION_FAILED);
  }

  /**
   * Decrypts a wrapped secret key into a new session object with the class and key type that
   * the template gives.
   */
  public Key unwrapKey(Mechanism mechanism, Key unwrappingKey, byte[] wrappedKey,
      iaik.pkcs.pkcs11.objects.Object keyTemplate) throws TokenException {
    java.security.Key unwrapping = token.use(mechanism, CKF_UNWRAP, unwrappingKey);
    LongAttribute objectClass = (keyTemplate == null) ? null
        : (LongAttribute) keyTemplate.getAttribute(Attribute.CLASS);
    LongAttribute keyType = (keyTemplate == null) ? null
        : (LongAttribute) keyTemplate.getAttribute(Attribute.KEY_TYPE);
    if ((objectClass == null) || !Long.valueOf(CKO_SECRET_KEY).equals(objectClass.getLongValue())
        || (keyType == null) || (keyType.getLongValue() == null)) {
      throw new PKCS11Exception(CKR_TEMPLATE_INCONSISTENT);
    }
    byte[] value = Token.crypt(Cipher.DECRYPT_MODE, unwrapping, wrappedKey,
        CKR_WRAPPED_KEY_INVALID);
    return new SecretKey(token.newHandle(new SecretKeySpec(value, "RAW")),
        keyType.getLongValue(), false);
  }

  /**
   * Generates a 128-bit AES key with CKM_AES_KEY_GEN, as a token object.
   */
  public SecretKey generateKey(Mechanism mechanism) throws TokenException {
    token.check(mechanism, CKF_GENERATE);
    try {
      KeyGenerator generator = KeyGenerator.getInstance("AES");
      generator.init(128);
      return new SecretKey(token.newHandle(generator.generateKey()), CKK_AES, true);
    } catch (GeneralSecurityException ex) {
      throw new PKCS11Exception(CKR_FUNCTION_FAILED);
    }
  }

  /**
   * Generates a key pair as token objects: RSA of 2048 bits, DSA of 1024 bits or EC on P-256.
   *
   * @return the public key, then the private key.
   */
  public Key[] generateKeyPair(Mechanism mechanism) throws TokenException {
    long code = token.check(mechanism, CKF_GENERATE_KEY_PAIR);
    try {
      KeyPairGenerator generator;
      long keyType;
      if (code == CKM_RSA_PKCS_KEY_PAIR_GEN) {
        generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyType = CKK_RSA;
      } else if (code == CKM_DSA_KEY_PAIR_GEN) {
        generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(1024);
        keyType = CKK_DSA;
      } else {
        generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keyType = CKK_EC;
      }
      KeyPair pair = generator.generateKeyPair();
      return new Key[] { new PublicKey(token.newHandle(pair.getPublic()), keyType, true),
          new PrivateKey(token.newHandle(pair.getPrivate()), keyType, true) };
    } catch (GeneralSecurityException ex) {
      throw new PKCS11Exception(CKR_FUNCTION_FAILED);
    }
  }

  protected void init(long feature, Mechanism mechanism, Key key) throws TokenException {
    if (operations.containsKey(feature)) {
      throw new PKCS11Exception(CKR_OPERATION_ACTIVE);
    }
    Operation operation = new Operation();
    operation.key = token.use(mechanism, feature, key);
    operation.mechanism = (Mechanism) mechanism.clone();
    operations.put(feature, operation);
  }

  protected void update(long feature, byte[] part) throws TokenException {
    Operation operation = operations.get(feature);
    if (operation == null) {
      throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
    }
    operation.data.writeBytes(part);
  }

  protected Operation end(long feature) throws TokenException {
    Operation operation = operations.remove(feature);
    if (operation == null) {
      throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
    }
    return operation;
  }
}
