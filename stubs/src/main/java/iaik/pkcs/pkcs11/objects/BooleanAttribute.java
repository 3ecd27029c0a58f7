// Stand-in for the PKCS#11 wrapper library, which can't be had here.
package iaik.pkcs.pkcs11.objects;

public class BooleanAttribute extends Attribute {

  public BooleanAttribute(Long type) {
    super(type);
  }

  public Boolean getBooleanValue() {
    return (Boolean) value;
  }

  public void setBooleanValue(Boolean value) {
    this.value = value;
  }
}
