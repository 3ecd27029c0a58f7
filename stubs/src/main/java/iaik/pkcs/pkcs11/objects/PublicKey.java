// Stand-in for the PKCS#11 wrapper library, which can't be had here.
package iaik.pkcs.pkcs11.objects;

public class PublicKey extends Key {

  public PublicKey(long objectHandle, Long keyType, boolean token) {
    super(objectHandle, ObjectClass.PUBLIC_KEY, keyType, token);
  }
}
