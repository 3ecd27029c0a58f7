package iaik.pkcs.pkcs11.provider;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Gives the engines of a software provider, which do the work that is not done on the token.
 */
public class DelegateProvider
{

  /**
   * The software provider.
   */
  protected Provider provider;

  /**
   * The names under which the software provider serves engines that this provider names otherwise.
   */
  protected static final Map<String, String> SOFTWARE_NAMES = Map.of(
      "RawECDSA", "NONEwithECDSA",
      "SHA1withRSAX931", "SHA1withRSA/X9.31",
      "RSA", "RSA/ECB/PKCS1Padding");

  /**
   * @param provider the software provider to take engines from.
   */
  public DelegateProvider(Provider provider)
  {
    this.provider = provider;
  }

  /**
   * @param transformation the transformation, such as RSA/ECB/PKCS1Padding.
   * @return a cipher engine or null if the provider has none.
   */
  public Cipher getCipher(String transformation)
  {
    try {
      return Cipher.getInstance(SOFTWARE_NAMES.getOrDefault(transformation, transformation), provider);
    }
    catch (GeneralSecurityException ex) {
      return null;
    }
  }

  /**
   * @param algorithm the signature algorithm, such as SHA256withRSA.
   * @return a signature engine or null if the provider has none.
   */
  public Signature getSignature(String algorithm)
  {
    try {
      return Signature.getInstance(SOFTWARE_NAMES.getOrDefault(algorithm, algorithm), provider);
    }
    catch (GeneralSecurityException ex) {
      return null;
    }
  }

  /**
   * @param algorithm the digest algorithm, such as SHA-256.
   * @return a message digest engine or null if the provider has none.
   */
  public MessageDigest getMessageDigest(String algorithm)
  {
    try {
      return MessageDigest.getInstance(algorithm, provider);
    }
    catch (GeneralSecurityException ex) {
      return null;
    }
  }
}
