package iaik.pkcs.pkcs11.provider;

/**
 * An unchecked exception for errors of this provider and of the token that it works on.
 */
public class IAIKPkcs11Exception extends RuntimeException
{

  /**
   * Constructs an exception with the given message.
   *
   * @param message the detail message.
   */
  public IAIKPkcs11Exception(String message)
  {
    super(message);
  }
}
