package iaik.pkcs.pkcs11.provider;

import java.security.InvalidKeyException;
import java.security.Key;

/**
 * Decides which key a cipher engine uses when it is initialized. This default gives back the key
 * it gets; applications set a subclass with {@link IAIKPkcs11#setGlobalKeyHandler(KeyHandler)}.
 */
public class KeyHandler {

  /**
   * @param algorithm the algorithm name of the cipher.
   * @param operationMode the operation mode of the cipher.
   * @param key the key given to the cipher.
   * @return the key to use.
   * @throws InvalidKeyException if the key cannot be used.
   */
  public Key handleCipherKey(String algorithm, int operationMode, Key key)
    throws InvalidKeyException
  {
    return key;
  }
}
