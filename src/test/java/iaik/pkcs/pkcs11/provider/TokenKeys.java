package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

/**
 * Generates keys on a token and gives them as keys of the provider on it.
 */
public class TokenKeys {

  public static final char[] PIN = "1234".toCharArray();

  /**
   * @return the public key, then the private key.
   */
  public static IAIKPKCS11Key[] keyPair(Token token, IAIKPkcs11 provider, long mechanism)
      throws TokenException {
    Key[] pair = token.openSession(true).generateKeyPair(Mechanism.get(mechanism));
    return new IAIKPKCS11Key[] { IAIKPKCS11Key.create(provider.getTokenManager(), pair[0]),
        IAIKPKCS11Key.create(provider.getTokenManager(), pair[1]) };
  }
}
