// Stand-in for the PKCS#7 library, which can't be had here: DigestInfo, encoded by
// BouncyCastle's ASN.1 classes.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * DigestInfo ::= SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING }.
 */
public class DigestInfo {

  protected AlgorithmID digestAlgorithm;
  protected byte[] digest;

  public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
    this.digestAlgorithm = digestAlgorithm;
    this.digest = digest;
  }

  /**
   * @return the DER encoding.
   */
  public byte[] toByteArray() {
    try {
      return new org.bouncycastle.asn1.x509.DigestInfo(
          AlgorithmIdentifier.getInstance(digestAlgorithm.toASN1Object()), digest)
          .getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
