/*
 * Binds the name RawRSAIso9796 to CKM_RSA_9796 for the PKCS11BufferingSignature base, so ISO/IEC
 * 9796 formatting is applied to unhashed caller data.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11BufferingSignature;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class RsaIso9796Signature
extends PKCS11BufferingSignature {

  protected static String algorithmName = "RawRSAIso9796";

  protected String getAlgorithmName () {
    return algorithmName;
  }

  protected Mechanism getMechanism () {
    return Mechanism.get(PKCS11Constants.CKM_RSA_9796);
  }

}
