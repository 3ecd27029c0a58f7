// Stand-in for the PKCS#11 wrapper library, which can't be had here.
package iaik.pkcs.pkcs11.objects;

public class LongAttribute extends Attribute {

  public LongAttribute(Long type) {
    super(type);
  }

  public Long getLongValue() {
    return (Long) value;
  }

  public void setLongValue(Long value) {
    this.value = value;
  }
}
