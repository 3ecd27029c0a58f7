// Stand-in for the PKCS#11 wrapper library, which can't be had here.
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * CK_RSA_PKCS_PSS_PARAMS: the hash mechanism, the CKG_MGF1_ mask generation function and the
 * salt length in bytes.
 */
public class RSAPkcsPssParameters implements Parameters {

  protected Mechanism hashAlgorithm;
  protected long maskGenerationFunction;
  protected long saltLength;

  public RSAPkcsPssParameters(Mechanism hashAlgorithm, long maskGenerationFunction,
      long saltLength) {
    this.hashAlgorithm = hashAlgorithm;
    this.maskGenerationFunction = maskGenerationFunction;
    this.saltLength = saltLength;
  }

  public Mechanism getHashAlgorithm() {
    return hashAlgorithm;
  }

  public long getMaskGenerationFunction() {
    return maskGenerationFunction;
  }

  public long getSaltLength() {
    return saltLength;
  }
}
