package iaik.pkcs.pkcs11.provider.signatures.dsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.ExternalHashSignature;
import iaik.pkcs.pkcs11.provider.signatures.SignatureUtil;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * CKM_DSA does not hash, so the SHA-256 digest must be computed before the token signs it.
 */
public class ExternalSha256DsaSignature extends ExternalHashSignature {

	protected static String digestName = "SHA256";
	protected static String algorithmName = "SHA256withDSA";

	protected String getAlgorithmName() {
		return algorithmName;
	}
	
	protected String getDigestName() {
		return digestName;
	}

	protected Mechanism getMechanism() {
		return Mechanism.get(PKCS11Constants.CKM_DSA);
	}

	/**
	 * Return the ASN.1 representation of the signature.
	 *
	 * @return the ASN.1 representation of the signature.
	 */
	protected byte[] toAsn1Signature() {
		// The token returns r and s concatenated; this re-encodes them as the DER SEQUENCE callers
		// expect.
		return SignatureUtil.RStoASN1(super.toAsn1Signature());
	}

	/**
	 * Verify given signature in ASN.1 representation.
	 *
	 * @param signature
	 *            the signature to verify in ASN.1 representation.
	 * @return true if signature is valid, false otherwise.
	 */
	protected boolean verifyAsn1Signature(final byte[] signature) {
		// DER is turned back into r and s concatenated for the token, using the same 20 as the
		// SHA-1 variant.
		return super.verifyAsn1Signature(SignatureUtil.ASN1toRS(signature, 20));
	}

}
