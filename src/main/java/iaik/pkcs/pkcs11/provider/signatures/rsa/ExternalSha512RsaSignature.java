/*
 * Supplies the ExternalHashSignature base with what SHA512withRSA needs: the SHA-512 digest name,
 * the algorithm name and CKM_RSA_PKCS, which pads its input with PKCS#1 v1.5 but neither hashes it
 * nor adds a DigestInfo.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.ExternalHashSignature;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs7.DigestInfo;

public class ExternalSha512RsaSignature
extends ExternalHashSignature {

  protected static String digestName = "SHA-512";

  protected static String algorithmName = "SHA512withRSA";

  protected String getAlgorithmName () {
    return algorithmName;
  }

  protected String getDigestName () {
    return digestName;
  }

  protected Mechanism getMechanism () {
    return Mechanism.get(PKCS11Constants.CKM_RSA_PKCS);
  }

  /**
   * Wraps the SHA-512 hash in a DER-encoded DigestInfo that carries the SHA-512 algorithm
   * identifier.
   */
  protected byte[] encodeDigestInfo (byte[] hash) {
    return (new DigestInfo(AlgorithmID.sha512, hash)).toByteArray();
  }

}
