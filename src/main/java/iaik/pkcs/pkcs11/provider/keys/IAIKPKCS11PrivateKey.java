/*
 * Marks a token key object as a JCA private key; IAIKPKCS11Key.create builds it for PrivateKey
 * objects.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * A private key on a token.
 */
public class IAIKPKCS11PrivateKey
  extends IAIKPKCS11Key
  implements java.security.PrivateKey
{

  protected IAIKPKCS11PrivateKey(TokenManager tokenManager, Key keyObject)
  {
    super(tokenManager, keyObject);
  }
}
