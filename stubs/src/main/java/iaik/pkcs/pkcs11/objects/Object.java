// Stand-in for the PKCS#11 wrapper library, which can't be had here.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.util.Hashtable;

/**
 * An object on a token, known by its handle, or a template of attributes.
 */
public class Object {

  /**
   * The values of the CKA_CLASS attribute.
   */
  public interface ObjectClass {
    Long PUBLIC_KEY = PKCS11Constants.CKO_PUBLIC_KEY;
    Long PRIVATE_KEY = PKCS11Constants.CKO_PRIVATE_KEY;
    Long SECRET_KEY = PKCS11Constants.CKO_SECRET_KEY;
  }

  protected Hashtable<Long, Attribute> attributeTable = new Hashtable<>();

  protected long objectHandle = -1;

  public long getObjectHandle() {
    return objectHandle;
  }

  /**
   * @return the attribute of the given type, or null if this object has none.
   */
  public Attribute getAttribute(Long type) {
    return attributeTable.get(type);
  }
}
