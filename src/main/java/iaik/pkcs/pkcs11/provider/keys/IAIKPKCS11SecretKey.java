/*
 * Marks a token key object as a JCA secret key; IAIKPKCS11Key.create reaches it through the
 * factory below.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * A secret key on a token.
 */
public class IAIKPKCS11SecretKey
  extends IAIKPKCS11Key
  implements javax.crypto.SecretKey
{

  protected IAIKPKCS11SecretKey(TokenManager tokenManager, Key keyObject)
  {
    super(tokenManager, keyObject);
  }

  /**
   * IAIKPKCS11Key.create calls this for any key object that is neither private nor public, after
   * casting it to SecretKey.
   */
  public static IAIKPKCS11SecretKey create(TokenManager tokenManager, SecretKey keyObject)
  {
    return new IAIKPKCS11SecretKey(tokenManager, keyObject);
  }
}
