package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;

import java.io.ByteArrayOutputStream;

/**
 * A signature whose mechanism works in one part only: the input is buffered and signed or
 * verified as a whole.
 */
public abstract class PKCS11BufferingSignature extends PKCS11Signature {

  protected ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  protected void initOperation() throws TokenException {
    super.initOperation();
    buffer.reset();
  }

  protected void updateToken(byte[] data, int offset, int length) {
    buffer.write(data, offset, length);
  }

  /**
   * @return the data that the token signs or verifies.
   */
  protected byte[] getDataToSign() {
    return buffer.toByteArray();
  }

  protected byte[] signToken() {
    return toAsn1Signature();
  }

  protected boolean verifyToken(byte[] signature) {
    return verifyAsn1Signature(signature);
  }

  /**
   * Return the ASN.1 representation of the signature; here the token's signature as it is.
   *
   * @return the signature.
   */
  protected byte[] toAsn1Signature() {
    try {
      return session.sign(getDataToSign());
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception("Error signing on the token: " + ex);
    }
  }

  /**
   * Verify given signature in ASN.1 representation; here as the token takes it.
   *
   * @param signature the signature to verify.
   * @return true if signature is valid, false otherwise.
   */
  protected boolean verifyAsn1Signature(byte[] signature) {
    try {
      session.verify(getDataToSign(), signature);
      return true;
    } catch (TokenException ex) {
      if (isSignatureInvalid(ex)) {
        return false;
      }
      throw new IAIKPkcs11Exception("Error verifying on the token: " + ex);
    }
  }
}
