package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.util.Map;

/**
 * A JCA key that stands for a key object on a token. Its value stays on the token.
 */
public abstract class IAIKPKCS11Key
  implements java.security.Key
{

  /**
   * The key types of the JCA algorithm names.
   */
  protected static final Map<String, Long> ALGORITHM_CODES = Map.of(
    "RSA", PKCS11Constants.CKK_RSA,
    "DSA", PKCS11Constants.CKK_DSA,
    "EC", PKCS11Constants.CKK_EC,
    "AES", PKCS11Constants.CKK_AES);

  /**
   * The token manager of the key's token.
   */
  protected transient TokenManager tokenManager;

  /**
   * The key object on the token.
   */
  protected transient Key keyObject;

  /**
   * The session that a session object lives in, or null.
   */
  protected transient Session session;

  protected IAIKPKCS11Key(TokenManager tokenManager, Key keyObject)
  {
    this.tokenManager = tokenManager;
    this.keyObject = keyObject;
  }

  /**
   * Creates the JCA key for a private, public or secret key object.
   *
   * @param tokenManager the token manager of the key's token.
   * @param keyObject the key object.
   * @return the key.
   */
  public static IAIKPKCS11Key create(TokenManager tokenManager, Key keyObject)
  {
    if (keyObject instanceof PrivateKey) {
      return new IAIKPKCS11PrivateKey(tokenManager, keyObject);
    }
    else if (keyObject instanceof PublicKey) {
      return IAIKPKCS11PublicKey.create(tokenManager, (PublicKey) keyObject);
    }
    return IAIKPKCS11SecretKey.create(tokenManager, (SecretKey) keyObject);
  }

  /**
   * @param algorithm a JCA key algorithm name, such as RSA.
   * @return the PKCS#11 key type or null if the name is not known.
   */
  public static Long getAlgorithmCode(String algorithm)
  {
    return ALGORITHM_CODES.get(algorithm.toUpperCase());
  }

  public Key getKeyObject()
  {
    return keyObject;
  }

  public TokenManager getTokenManager()
  {
    return tokenManager;
  }

  /**
   * Keeps the session that a session object lives in, so that the key lives as long as it.
   */
  public void setSession(Session session)
  {
    this.session = session;
  }

  public String getAlgorithm()
  {
    Long keyType = keyObject.getKeyType().getLongValue();
    for (Map.Entry<String, Long> entry : ALGORITHM_CODES.entrySet()) {
      if (entry.getValue().equals(keyType)) {
        return entry.getKey();
      }
    }
    return null;
  }

  /**
   * The key's value does not leave the token.
   */
  public String getFormat()
  {
    return null;
  }

  /**
   * The key's value does not leave the token.
   */
  public byte[] getEncoded()
  {
    return null;
  }
}
