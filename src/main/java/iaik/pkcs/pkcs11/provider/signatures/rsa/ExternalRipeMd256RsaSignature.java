/*
 * Binds RIPEMD-256 to RSA PKCS#1 v1.5 signing by giving the ExternalHashSignature base the digest
 * name "RipeMd256", the CKM_RSA_PKCS mechanism and a hook that wraps a finished digest in a
 * DigestInfo.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.ExternalHashSignature;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs7.DigestInfo;

public class ExternalRipeMd256RsaSignature extends ExternalHashSignature {

	protected static String digestName = "RipeMd256";
	protected static String algorithmName = "RIPEMD256withRSA";

	protected String getAlgorithmName() {
		return algorithmName;
	}
	
	protected String getDigestName() {
		return digestName;
	}

	protected Mechanism getMechanism() {
		return Mechanism.get(PKCS11Constants.CKM_RSA_PKCS);
	}

	/**
	 * Since the mechanism only pads, the RIPEMD-256 identifier is supplied in this DER DigestInfo
	 * built around the digest.
	 */
	protected byte[] encodeDigestInfo(byte[] digest) {
		return new DigestInfo(AlgorithmID.ripeMd256, digest).toByteArray();
	}
}
