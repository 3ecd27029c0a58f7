// Stand-in for the PKCS#11 wrapper library, which can't be had here.
package iaik.pkcs.pkcs11.objects;

public class SecretKey extends Key {

  public SecretKey(long objectHandle, Long keyType, boolean token) {
    super(objectHandle, ObjectClass.SECRET_KEY, keyType, token);
  }
}
