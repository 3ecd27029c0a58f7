/*
 * Runs RSA with PKCS#1 v1.5 padding on the token through CKM_RSA_PKCS. The checks below refuse key
 * objects that are not RSA keys and transformations with any other mode or padding.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidKeyException;

/**
 * RSA with PKCS#1 v1.5 padding on the token, with CKM_RSA_PKCS: mode ECB or NONE, padding
 * PKCS1Padding.
 */
public class RsaCipher
  extends PKCS11Cipher
{

  /**
   * Takes RSA key objects only.
   */
  protected void checkKeyObject(Key keyObject)
    throws InvalidKeyException
  {
    // getLongValue gives a Long, so equals compares the values; a DSA, EC or AES key object is
    // refused here.
    if (!Long.valueOf(PKCS11Constants.CKK_RSA).equals(keyObject.getKeyType().getLongValue())) {
      throw new InvalidKeyException("This cipher takes RSA keys only.");
    }
  }

  protected Mechanism getCipherMechanism()
  {
    return createMechanism();
  }

  protected Mechanism createMechanism()
  {
    return Mechanism.get(PKCS11Constants.CKM_RSA_PKCS);
  }

  protected String getAlgorithmName()
  {
    return "RSA";
  }

  protected boolean isModeSupported(String mode)
  {
    // Case does not matter, so "ecb" and "none" pass; any other mode is refused.
    return "ECB".equalsIgnoreCase(mode) || "NONE".equalsIgnoreCase(mode);
  }

  protected boolean isPaddingSupported(String padding)
  {
    return "PKCS1Padding".equalsIgnoreCase(padding);
  }
}
