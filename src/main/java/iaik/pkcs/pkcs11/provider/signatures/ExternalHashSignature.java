package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;

import java.security.MessageDigest;

/**
 * A signature whose mechanism does not hash: the input is hashed in software with the digest
 * of the delegate provider, and the token signs the encoded hash.
 */
public abstract class ExternalHashSignature extends PKCS11BufferingSignature {

  protected MessageDigest digest;

  /**
   * @return the name of the digest algorithm.
   */
  protected abstract String getDigestName();

  /**
   * Encodes the hash as the mechanism takes it.
   *
   * @param digest the hash.
   * @return the hash itself; subclasses may encode it, as a DigestInfo for instance.
   */
  protected byte[] encodeDigestInfo(byte[] digest) {
    return digest;
  }

  /**
   * The token operation is initialized first, so that getMechanism runs before getDigestName.
   */
  protected void initOperation() throws TokenException {
    super.initOperation();
    digest = getDelegateProvider().getMessageDigest(getDigestName());
    if (digest == null) {
      throw new IAIKPkcs11Exception("Could not get delegate digest engine for " +
          getDigestName());
    }
  }

  protected void updateToken(byte[] data, int offset, int length) {
    digest.update(data, offset, length);
  }

  protected byte[] getDataToSign() {
    return encodeDigestInfo(digest.digest());
  }
}
