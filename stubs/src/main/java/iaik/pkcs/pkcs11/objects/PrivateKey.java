// Stand-in for the PKCS#11 wrapper library, which can't be had here.
package iaik.pkcs.pkcs11.objects;

public class PrivateKey extends Key {

  public PrivateKey(long objectHandle, Long keyType, boolean token) {
    super(objectHandle, ObjectClass.PRIVATE_KEY, keyType, token);
  }
}
