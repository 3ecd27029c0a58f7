/*
 * Binds the name RawRSAX931 to CKM_RSA_X9_31 for the PKCS11BufferingSignature base, so ANSI X9.31
 * formatting is applied to the caller's data and this class does no hashing.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11BufferingSignature;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * PKCS #11 PKCS11Signature class for raw RSA-X9.31 signatures.
 */
public class RsaX931Signature extends PKCS11BufferingSignature {

  protected static String algorithmName = "RawRSAX931";

  protected String getAlgorithmName() {
    return algorithmName;
  }

  protected Mechanism getMechanism() {
    return Mechanism.get(PKCS11Constants.CKM_RSA_X9_31);
  }

}
