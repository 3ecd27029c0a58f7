package iaik.pkcs.pkcs11.provider.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * PKCS#11 specific parameters for an engine: whether it shall log in as user, and with which PIN.
 */
public class PKCS11Spec implements AlgorithmParameterSpec
{

  /**
   * Whether the engine logs in as user.
   */
  protected boolean useUserRole;

  /**
   * The user PIN.
   */
  protected char[] pin;

  /**
   * @param useUserRole whether the engine logs in as user.
   * @param pin the user PIN.
   */
  public PKCS11Spec(boolean useUserRole, char[] pin)
  {
    this.useUserRole = useUserRole;
    this.pin = pin;
  }

  public boolean isUseUserRole()
  {
    return useUserRole;
  }

  public char[] getPin()
  {
    return pin;
  }
}
