// Stand-in for the PKCS#11 wrapper library, which can't be had here.
package iaik.pkcs.pkcs11.objects;

/**
 * A key object on a token. Its value stays on the token.
 */
public class Key extends Object {

  protected Key(long objectHandle, Long objectClass, Long keyType, boolean token) {
    this.objectHandle = objectHandle;
    LongAttribute classAttribute = new LongAttribute(Attribute.CLASS);
    classAttribute.setLongValue(objectClass);
    LongAttribute keyTypeAttribute = new LongAttribute(Attribute.KEY_TYPE);
    keyTypeAttribute.setLongValue(keyType);
    BooleanAttribute tokenAttribute = new BooleanAttribute(Attribute.TOKEN);
    tokenAttribute.setBooleanValue(token);
    attributeTable.put(Attribute.CLASS, classAttribute);
    attributeTable.put(Attribute.KEY_TYPE, keyTypeAttribute);
    attributeTable.put(Attribute.TOKEN, tokenAttribute);
  }

  public LongAttribute getKeyType() {
    return (LongAttribute) getAttribute(Attribute.KEY_TYPE);
  }

  /**
   * @return the attribute that says whether this is a token object (true) or a session object.
   */
  public BooleanAttribute getToken() {
    return (BooleanAttribute) getAttribute(Attribute.TOKEN);
  }
}
