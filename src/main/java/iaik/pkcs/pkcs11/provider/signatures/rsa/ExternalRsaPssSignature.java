/*
 * Runs CKM_RSA_PKCS_PSS signing with a hash that is read from the PSS parameters rather than
 * fixed. engineSetParameter first checks a spec with RsaPssSignature, setParameterSpec converts
 * and stores it and clears the cached hash name, getMechanism copies the stored parameters onto
 * one mechanism kept per instance, and getDigestName derives the hash name from those same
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

public class ExternalRsaPssSignature extends ExternalHashSignature {

	protected static String algorithmName = "RSASSA-PSS";

	private PKCS11SignatureParameterSpec parameterSpec;
	protected Mechanism mechanism;
	/**
	 * Cached digest name; null means it is still to be derived from parameterSpec.
	 */
	private String hashName;

	protected String getDigestName() {
		// extract hash
		if (hashName == null && parameterSpec != null) {
			String ckm = ((RSAPkcsPssParameters) parameterSpec.getParameters()).getHashAlgorithm().getName();
			// remove CKM_ prefix
			if (ckm.startsWith("CKM_")) {
				// Maps a PKCS#11 mechanism name to a digest name, e.g. CKM_SHA_1 becomes SHA-1 and
				// CKM_SHA256 becomes SHA256; a name without the prefix is kept as is.
				ckm = ckm.substring(4).replaceAll("_", "-");
			}
			hashName = ckm;
		}
		return hashName;
	}

	protected String getAlgorithmName() {
		return algorithmName;
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		RsaPssSignature.validateParameterSpec(params);
		super.engineSetParameter(params);
	}

	protected void setParameterSpec(final AlgorithmParameterSpec parametersSpec) throws InvalidAlgorithmParameterException {
		// Clearing the cache makes the next getDigestName call follow the hash of the new spec.
		this.parameterSpec = RsaPssSignature.toParameterSpec(parametersSpec);
		// the hash is derived again from the new spec
		hashName = null;
	}

	protected Mechanism getMechanism() {
		if (mechanism == null) {
			mechanism = Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_PSS);
		}
		// Copied on every call, so a spec set later replaces parameters already held by the cached
		// mechanism.
		if (parameterSpec != null) {
			mechanism.setParameters(parameterSpec.getParameters());
		}

		// no parameters given in mechanism and in parameterSpec
		if (mechanism.getParameters() == null) {
			// Defaults are SHA-1, MGF1 with SHA-1 and a 20-byte salt; hashName is set so
			// getDigestName matches, and before this runs getDigestName with no spec returns null.
			RSAPkcsPssParameters p;
			p = new RSAPkcsPssParameters(Mechanism.get(PKCS11Constants.CKM_SHA_1), PKCS11Constants.CKG_MGF1_SHA1, 20L);
			mechanism.setParameters(p);
			hashName = "SHA-1";
		} 

		return mechanism;
	}
}
