// Stand-in for the PKCS#11 wrapper library, which can't be had here.
package iaik.pkcs.pkcs11.parameters;

/**
 * The parameters of a mechanism.
 */
public interface Parameters {
}
