// Stand-in for the PKCS#11 wrapper library, which can't be had here.
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

/**
 * A PKCS#11 function returned a CKR_ error code other than CKR_OK.
 */
public class PKCS11Exception extends TokenException {

  protected long errorCode;

  public PKCS11Exception(long errorCode) {
    super("PKCS#11 error 0x" + Long.toHexString(errorCode));
    this.errorCode = errorCode;
  }

  public long getErrorCode() {
    return errorCode;
  }
}
