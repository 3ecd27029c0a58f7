/*
 * Binds the name RawRSAX509 to CKM_RSA_X_509 for the PKCS11BufferingSignature base, so textbook
 * RSA is applied to caller data with no padding or hashing.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11BufferingSignature;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class RsaSignature
extends PKCS11BufferingSignature {

  protected static String algorithmName = "RawRSAX509";

  protected String getAlgorithmName () {
    return algorithmName;
  }

  protected Mechanism getMechanism () {
    return Mechanism.get(PKCS11Constants.CKM_RSA_X_509);
  }

}
