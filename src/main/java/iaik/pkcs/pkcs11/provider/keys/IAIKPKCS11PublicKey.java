/*
 * Marks a token key object as a JCA public key; IAIKPKCS11Key.create reaches it through the
 * factory below.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * A public key on a token.
 */
public class IAIKPKCS11PublicKey
  extends IAIKPKCS11Key
  implements java.security.PublicKey
{

  protected IAIKPKCS11PublicKey(TokenManager tokenManager, Key keyObject)
  {
    super(tokenManager, keyObject);
  }

  /**
   * The constructor is protected, so this factory is the way in; it wraps the object without any
   * check.
   */
  public static IAIKPKCS11PublicKey create(TokenManager tokenManager, PublicKey keyObject)
  {
    return new IAIKPKCS11PublicKey(tokenManager, keyObject);
  }
}
