package iaik.pkcs.pkcs11.provider.signatures.dsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11BufferingSignature;
import iaik.pkcs.pkcs11.provider.signatures.SignatureUtil;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * CKM_DSA does no hashing, so the buffered bytes must already be a digest; they are signed as they
 * are.
 */
public class DsaSignature extends PKCS11BufferingSignature {
	
	protected static String rawAlgorithmName = "RawDSA";
	protected String getAlgorithmName() {
		return rawAlgorithmName;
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
		// DER is turned back into r and s concatenated for the token. A 160-bit q gives 20-byte r
		// and s.
		return super.verifyAsn1Signature(SignatureUtil.ASN1toRS(signature, 20));
	}

}
