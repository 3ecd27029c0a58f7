// Stand-in for the PKCS#11 wrapper library, which can't be had here.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.lang.reflect.Field;

/**
 * A CKM_ mechanism with its parameters, if any.
 */
public class Mechanism implements Cloneable {

  protected long mechanismCode;
  protected Parameters parameters;

  protected Mechanism(long mechanismCode) {
    this.mechanismCode = mechanismCode;
  }

  public static Mechanism get(long mechanismCode) {
    return new Mechanism(mechanismCode);
  }

  public long getMechanismCode() {
    return mechanismCode;
  }

  public Parameters getParameters() {
    return parameters;
  }

  public void setParameters(Parameters parameters) {
    this.parameters = parameters;
  }

  /**
   * @return the standard name of the mechanism, such as CKM_SHA_1, or its code in hex if the
   *         constants hold no name for it.
   */
  public String getName() {
    for (Field field : PKCS11Constants.class.getFields()) {
      try {
        if (field.getName().startsWith("CKM_") && field.getLong(null) == mechanismCode) {
          return field.getName();
        }
      } catch (IllegalAccessException ex) {
        throw new IllegalStateException(ex);
      }
    }
    return "0x" + Long.toHexString(mechanismCode);
  }

  public java.lang.Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex);
    }
  }
}
