// Stand-in for the PKCS#11 wrapper library, which can't be had here.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * A CKA_ attribute of an object: its type and its value, null while it is not set.
 */
public class Attribute {

  public static final Long CLASS = PKCS11Constants.CKA_CLASS;
  public static final Long TOKEN = PKCS11Constants.CKA_TOKEN;
  public static final Long KEY_TYPE = PKCS11Constants.CKA_KEY_TYPE;

  protected Long type;
  protected java.lang.Object value;

  public Attribute(Long type) {
    this.type = type;
  }

  public Long getType() {
    return type;
  }
}
