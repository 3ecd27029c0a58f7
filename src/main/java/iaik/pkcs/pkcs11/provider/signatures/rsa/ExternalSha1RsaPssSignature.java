/*
 * Configures CKM_RSA_PKCS_PSS signing with the fixed digest name "SHA" for the
 * ExternalHashSignature base. setParameterSpec accepts only a PKCS11SignatureParameterSpec and
 * stores it; getMechanism creates one mechanism per instance on first use, copies the stored
 * spec's parameters onto it on every call, and falls back to SHA-1 defaults when neither holds
 * parameters.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.provider.signatures.ExternalHashSignature;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

public class ExternalSha1RsaPssSignature extends ExternalHashSignature {
	
	protected static String digestName = "SHA";
	protected static String algorithmName = "SHA1withRSAandMGF1";

	protected PKCS11SignatureParameterSpec parameterSpec;
	protected Mechanism mechanism;	

	protected String getAlgorithmName() {
		return algorithmName;
	}
	
	protected void setParameterSpec(final AlgorithmParameterSpec parameterSpecValue) throws InvalidAlgorithmParameterException {
		// Any other type, including null, is rejected before the field is touched, so an earlier
		// spec stays in effect.
		if (!(parameterSpecValue instanceof PKCS11SignatureParameterSpec)) {
			throw new InvalidAlgorithmParameterException(
    					"parametersSpec must be of type iaik.pkcs.pkcs11.provider.signautres.PKCS11SignatureParameterSpec!");
			
		}	
		this.parameterSpec =  (PKCS11SignatureParameterSpec) parameterSpecValue;
	}
	
	protected Mechanism getMechanism() {
		if (mechanism == null) {
			mechanism = Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_PSS);
		}
		if (parameterSpec != null) {
			mechanism.setParameters(parameterSpec.getParameters());
		} 
		
		// no parameters given in mechanism and in parameterSpec
		if (mechanism.getParameters() == null) {
			// Defaults: SHA-1 hash, MGF1 with SHA-1 and a 20-byte salt, the length of a SHA-1
			// digest.
			RSAPkcsPssParameters p;
			p = new RSAPkcsPssParameters(Mechanism.get(PKCS11Constants.CKM_SHA_1), PKCS11Constants.CKG_MGF1_SHA1, 20L);
			mechanism.setParameters(p);
		}
		
		return mechanism;		
	}
	
	protected String getDigestName() {
		return digestName;
	}

	

}
