/*
 * Provides SHA512withRSAandMGF1 on the PKCS11Signature base using CKM_SHA512_RSA_PKCS_PSS, a
 * mechanism that hashes with SHA-512 and applies PSS on the token. setParameterSpec accepts only a
 * PKCS11SignatureParameterSpec. getMechanism lazily creates one Mechanism per instance, copies in
 * the stored parameters on each call, and otherwise installs SHA-512 defaults.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

public class InternalSha512RsaPssSignature extends PKCS11Signature {

  protected static String algorithmName = "SHA512withRSAandMGF1";

  protected PKCS11SignatureParameterSpec parameterSpec;

  protected Mechanism mechanism;

  protected String getAlgorithmName() {
    return algorithmName;
  }

  protected void setParameterSpec(AlgorithmParameterSpec parametersSpec)
      throws InvalidAlgorithmParameterException {
    // A null argument also fails this instanceof test and is rejected.
    if (!(parametersSpec instanceof PKCS11SignatureParameterSpec)) {
      throw new InvalidAlgorithmParameterException(
          "parametersSpec must be of type iaik.pkcs.pkcs11.provider.signautres.PKCS11SignatureParameterSpec!");
    }
    // The spec is not compared with SHA-512 here, and getMechanism applies its parameters
    // unchanged.
    this.parameterSpec = (PKCS11SignatureParameterSpec) parametersSpec;
  }

  protected Mechanism getMechanism() {
    if (this.mechanism == null) {
      this.mechanism = Mechanism.get(PKCS11Constants.CKM_SHA512_RSA_PKCS_PSS);
    }

    if (this.parameterSpec != null) {
      this.mechanism.setParameters(this.parameterSpec.getParameters());
    }

    // create default RSA-PSS parameters for SHA-512 if parameter has not been
    // set by application.
    if (this.mechanism.getParameters() == null) {
      // Defaults match the mechanism's built-in hash: SHA-512, MGF1 with SHA-512, and a 64-byte
      // salt, which is the SHA-512 output length.
      RSAPkcsPssParameters params =
          new RSAPkcsPssParameters(Mechanism.get(PKCS11Constants.CKM_SHA512),
          PKCS11Constants.CKG_MGF1_SHA512, 64L);
      this.mechanism.setParameters(params);
    }

    return this.mechanism;
  }

}
