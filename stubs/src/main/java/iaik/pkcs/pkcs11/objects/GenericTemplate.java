// Stand-in for the PKCS#11 wrapper library, which can't be had here.
package iaik.pkcs.pkcs11.objects;

/**
 * A template: the attributes that a new object is to have.
 */
public class GenericTemplate extends Object {

  public void addAttribute(Attribute attribute) {
    attributeTable.put(attribute.getType(), attribute);
  }
}
