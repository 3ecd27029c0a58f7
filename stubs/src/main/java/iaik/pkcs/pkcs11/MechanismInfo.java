// Stand-in for the PKCS#11 wrapper library, which can't be had here.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * The CKF_ feature flags of a mechanism: those a token offers, or those a caller requires.
 */
public class MechanismInfo {

  protected long flags;

  public MechanismInfo() {
  }

  public MechanismInfo(long flags) {
    this.flags = flags;
  }

  public void setEncrypt(boolean encrypt) {
    setFlag(PKCS11Constants.CKF_ENCRYPT, encrypt);
  }

  public void setDecrypt(boolean decrypt) {
    setFlag(PKCS11Constants.CKF_DECRYPT, decrypt);
  }

  public void setSign(boolean sign) {
    setFlag(PKCS11Constants.CKF_SIGN, sign);
  }

  public void setVerify(boolean verify) {
    setFlag(PKCS11Constants.CKF_VERIFY, verify);
  }

  public void setWrap(boolean wrap) {
    setFlag(PKCS11Constants.CKF_WRAP, wrap);
  }

  public void setUnwrap(boolean unwrap) {
    setFlag(PKCS11Constants.CKF_UNWRAP, unwrap);
  }

  /**
   * @return true if this info has every feature that the required info has.
   */
  public boolean supports(MechanismInfo required) {
    return (flags & required.flags) == required.flags;
  }

  protected void setFlag(long flag, boolean value) {
    flags = value ? (flags | flag) : (flags & ~flag);
  }
}
