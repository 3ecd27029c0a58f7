// Stand-in for the PKCS#1 library, which can't be had here.
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;

import java.security.spec.AlgorithmParameterSpec;

/**
 * RSASSA-PSS parameters of PKCS#1: hash algorithm, mask generation function with its
 * parameters, salt length, and trailer field 1.
 */
public class RSAPssParameterSpec implements AlgorithmParameterSpec {

  protected AlgorithmID hashAlgorithm;
  protected AlgorithmID maskGenAlgorithm;
  protected int saltLength;

  public RSAPssParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm,
      int saltLength) {
    this.hashAlgorithm = hashAlgorithm;
    this.maskGenAlgorithm = maskGenAlgorithm;
    this.saltLength = saltLength;
  }

  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm;
  }

  public AlgorithmID getMaskGenAlgorithm() {
    return maskGenAlgorithm;
  }

  public int getSaltLength() {
    return saltLength;
  }

  public int getTrailerField() {
    return 1;
  }
}
