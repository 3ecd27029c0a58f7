package iaik.pkcs.pkcs11.provider.signatures;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.BigIntegers;

/**
 * Converts DSA and ECDSA signatures between the PKCS#11 form, r and s concatenated, and the DER
 * SEQUENCE of the two INTEGERs that the JCA uses.
 */
public class SignatureUtil {

  /**
   * @param rs r and s, each in one half.
   * @return the DER SEQUENCE of r and s.
   */
  public static byte[] RStoASN1(byte[] rs) {
    int half = rs.length / 2;
    try {
      return new DERSequence(new ASN1Integer[] {
          new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 0, half))),
          new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, half, rs.length))) })
          .getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * @param asn1 the DER SEQUENCE of r and s.
   * @param length the length of r and of s in bytes, or 0 for the length of the longer one.
   * @return r and s concatenated, each of the length.
   * @throws IllegalArgumentException if the encoding is no such SEQUENCE, or r or s is longer.
   */
  public static byte[] ASN1toRS(byte[] asn1, int length) {
    ASN1Sequence sequence = ASN1Sequence.getInstance(asn1);
    if (sequence.size() != 2) {
      throw new IllegalArgumentException("Not a sequence of r and s.");
    }
    BigInteger r = ASN1Integer.getInstance(sequence.getObjectAt(0)).getPositiveValue();
    BigInteger s = ASN1Integer.getInstance(sequence.getObjectAt(1)).getPositiveValue();
    if (length == 0) {
      length = (Math.max(r.bitLength(), s.bitLength()) + 7) / 8;
    }
    return org.bouncycastle.util.Arrays.concatenate(BigIntegers.asUnsignedByteArray(length, r),
        BigIntegers.asUnsignedByteArray(length, s));
  }
}
