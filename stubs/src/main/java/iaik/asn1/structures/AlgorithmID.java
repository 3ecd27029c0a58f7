// Stand-in for the ASN.1 library, which can't be had here: an AlgorithmIdentifier, encoded by
// BouncyCastle's ASN.1 classes.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

/**
 * An algorithm by its object identifier, with its parameters, if any.
 */
public class AlgorithmID {

  public static final AlgorithmID md2 = hash(PKCSObjectIdentifiers.md2, "MD2");
  public static final AlgorithmID md5 = hash(PKCSObjectIdentifiers.md5, "MD5");
  public static final AlgorithmID ripeMd128 = hash(TeleTrusTObjectIdentifiers.ripemd128, "RIPEMD128");
  public static final AlgorithmID ripeMd160 = hash(TeleTrusTObjectIdentifiers.ripemd160, "RIPEMD160");
  public static final AlgorithmID ripeMd256 = hash(TeleTrusTObjectIdentifiers.ripemd256, "RIPEMD256");
  public static final AlgorithmID sha1 = hash(X509ObjectIdentifiers.id_SHA1, "SHA-1");
  public static final AlgorithmID sha256 = hash(NISTObjectIdentifiers.id_sha256, "SHA-256");
  public static final AlgorithmID sha384 = hash(NISTObjectIdentifiers.id_sha384, "SHA-384");
  public static final AlgorithmID sha512 = hash(NISTObjectIdentifiers.id_sha512, "SHA-512");
  public static final AlgorithmID mgf1 =
      new AlgorithmID(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1), "MGF1");

  private static final AlgorithmID[] KNOWN =
      { md2, md5, ripeMd128, ripeMd160, ripeMd256, sha1, sha256, sha384, sha512, mgf1 };

  protected AlgorithmIdentifier identifier;
  protected String jcaStandardName;

  private AlgorithmID(AlgorithmIdentifier identifier, String jcaStandardName) {
    this.identifier = identifier;
    this.jcaStandardName = jcaStandardName;
  }

  /**
   * Hash algorithms carry NULL parameters, as DigestInfo of PKCS#1 v1.5 expects.
   */
  private static AlgorithmID hash(ASN1ObjectIdentifier oid, String jcaStandardName) {
    return new AlgorithmID(new AlgorithmIdentifier(oid, DERNull.INSTANCE), jcaStandardName);
  }

  /**
   * Decodes an AlgorithmIdentifier.
   *
   * @throws IllegalArgumentException if the object is no AlgorithmIdentifier.
   */
  public AlgorithmID(ASN1Object algorithmIdentifier) {
    this.identifier = AlgorithmIdentifier.getInstance(algorithmIdentifier);
    for (AlgorithmID known : KNOWN) {
      if (equals(known)) {
        this.jcaStandardName = known.jcaStandardName;
      }
    }
  }

  /**
   * @return the JCA standard name, such as SHA-256, or null for an algorithm not known here.
   */
  public String getJcaStandardName() {
    return jcaStandardName;
  }

  /**
   * @return the JCA standard name where it is known, else the object identifier.
   */
  public String getName() {
    return (jcaStandardName != null) ? jcaStandardName : identifier.getAlgorithm().getId();
  }

  /**
   * @return the parameters, or null if there are none.
   */
  public ASN1Object getParameter() {
    ASN1Encodable parameters = identifier.getParameters();
    return (parameters == null) ? null : new ASN1Object(parameters);
  }

  public ASN1Object toASN1Object() {
    return new ASN1Object(identifier);
  }

  /**
   * Algorithms are equal if their object identifiers are.
   */
  public boolean equals(Object other) {
    return (other instanceof AlgorithmID)
        && identifier.getAlgorithm().equals(((AlgorithmID) other).identifier.getAlgorithm());
  }

  public int hashCode() {
    return identifier.getAlgorithm().hashCode();
  }
}
