package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.parameters.Parameters;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Gives a signature engine the PKCS#11 parameters of its mechanism.
 */
public class PKCS11SignatureParameterSpec implements AlgorithmParameterSpec {

  protected Parameters parameters;

  public PKCS11SignatureParameterSpec(Parameters parameters) {
    this.parameters = parameters;
  }

  public Parameters getParameters() {
    return parameters;
  }
}
