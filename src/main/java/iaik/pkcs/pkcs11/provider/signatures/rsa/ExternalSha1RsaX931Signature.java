/*
 * Binds SHA-1 to the CKM_RSA_X9_31 mechanism; instead of a DigestInfo, the digest-encoding hook
 * returns the digest followed by two trailer bytes.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.ExternalHashSignature;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class ExternalSha1RsaX931Signature extends ExternalHashSignature {

	protected static String digestName = "SHA";
	protected static String algorithmName = "SHA1withRSAX931";

	protected String getAlgorithmName() {
		return algorithmName;
	}
	
	protected String getDigestName() {
		return digestName;
	}

	protected Mechanism getMechanism() {
		return Mechanism.get(PKCS11Constants.CKM_RSA_X9_31);
	}

	// appends the X9.31 trailer for SHA-1 to the digest
	protected byte[] encodeDigestInfo(byte[] digest) {
		int digestLen = digest.length;
		// Example: a 20-byte SHA-1 digest yields 22 bytes, the digest in positions 0 to 19, then
		// 0x33 at 20 and 0xCC at 21.
		byte[] encoded = new byte[digestLen + 2];
		System.arraycopy(digest, 0, encoded, 0, digestLen);
		encoded[digestLen] = 0x33;
		encoded[digestLen + 1] = (byte) 0xcc;
		return encoded;
	}
}
