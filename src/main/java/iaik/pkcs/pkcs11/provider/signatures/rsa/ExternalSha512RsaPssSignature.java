/*
 * Provides SHA512withRSAandMGF1 to the ExternalHashSignature base through CKM_RSA_PKCS_PSS, the
 * PKCS#11 mechanism that applies PSS to a hash computed beforehand. setParameterSpec stores a
 * caller's PKCS11SignatureParameterSpec, and getMechanism creates one Mechanism per instance,
 * reapplying the stored parameters on every call or installing SHA-512 defaults when none are set.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.provider.signatures.ExternalHashSignature;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

public class ExternalSha512RsaPssSignature extends ExternalHashSignature {

  protected static String digestName = "SHA-512";

  protected static String algorithmName = "SHA512withRSAandMGF1";

  /**
   * Null until setParameterSpec succeeds. Because getMechanism reads it on each call, a later spec
   * replaces the earlier parameters on the cached Mechanism.
   */
  protected PKCS11SignatureParameterSpec parameterSpec;

  protected Mechanism mechanism;

  protected String getAlgorithmName() {
    return algorithmName;
  }

  protected void setParameterSpec(AlgorithmParameterSpec parametersSpec)
      throws InvalidAlgorithmParameterException {
    // A null argument also fails this instanceof test and gets the same exception.
    if (!(parametersSpec instanceof PKCS11SignatureParameterSpec)) {
      throw new InvalidAlgorithmParameterException(
          "parametersSpec must be of type iaik.pkcs.pkcs11.provider.signautres.PKCS11SignatureParameterSpec!");
    }
    this.parameterSpec = (PKCS11SignatureParameterSpec) parametersSpec;
  }

  protected Mechanism getMechanism() {
    if (this.mechanism == null) {
      this.mechanism = Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_PSS);
    }

    if (this.parameterSpec != null) {
      this.mechanism.setParameters(this.parameterSpec.getParameters());
    }

    // create default RSA-PSS parameters for SHA-512 if parameter has not been
    // set by application.
    if (this.mechanism.getParameters() == null) {
      // Defaults: SHA-512 as the hash, MGF1 with SHA-512, and a 64-byte salt, which equals the
      // SHA-512 output length.
      RSAPkcsPssParameters params =
          new RSAPkcsPssParameters(Mechanism.get(PKCS11Constants.CKM_SHA512),
          PKCS11Constants.CKG_MGF1_SHA512, 64L);
      this.mechanism.setParameters(params);
    }

    return this.mechanism;
  }

  protected String getDigestName() {
    return digestName;
  }
}
