package iaik.pkcs.pkcs11.provider.signatures.ecdsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11BufferingSignature;
import iaik.pkcs.pkcs11.provider.signatures.SignatureUtil;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * CKM_ECDSA does no hashing, so the buffered bytes must already be a digest; they are signed as
 * they are.
 */
public class EcdsaSignature extends PKCS11BufferingSignature {
	
	protected static String rawAlgorithmName = "RawECDSA";
	protected String getAlgorithmName() {
		return rawAlgorithmName;
	}

	protected Mechanism getMechanism() {
		return Mechanism.get(PKCS11Constants.CKM_ECDSA);
	}
	

	/**
	 * Return the ASN.1 representation of the signature.
	 *
	 * @return the ASN.1 representation of the signature.
	 */
	protected byte[] toAsn1Signature() {
		// PKCS #11 returns r and s concatenated; callers expect a DER SEQUENCE of the two
		// INTEGERs.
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
		// Passes 0 where the DSA classes pass 20. ECDSA r and s sizes depend on the curve.
		return super.verifyAsn1Signature(SignatureUtil.ASN1toRS(signature, 0));
	}

}
