package iaik.pkcs.pkcs11.provider;

/**
 * An engine of this provider that does its work on a token.
 */
public interface PKCS11EngineClass
{

  /**
   * Checks if the specified token supports this engine.
   *
   * @param requester The token manager of the token to check.
   * @return True if the engine is supported else false.
   */
  boolean isSupportedBy(TokenManager requester);
}
