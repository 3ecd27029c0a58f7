// Stand-in for the PKCS#11 wrapper library, which can't be had here.
package iaik.pkcs.pkcs11;

/**
 * Any error that a token or its wrapper reports.
 */
public class TokenException extends Exception {

  public TokenException(String message) {
    super(message);
  }
}
