/*
 * Binds the name RawRSA to CKM_RSA_PKCS for the PKCS11BufferingSignature base: PKCS#1 v1.5 padding
 * is applied to caller data, with no hashing and no DigestInfo added.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11BufferingSignature;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class RsaPkcs1Signature
extends PKCS11BufferingSignature {

  protected static String algorithmName = "RawRSA";

  protected String getAlgorithmName () {
    return algorithmName;
  }

  protected Mechanism getMechanism () {
    return Mechanism.get(PKCS11Constants.CKM_RSA_PKCS);
  }

}
