// Stand-in for the ASN.1 library, which can't be had here: an ASN.1 value, encoded by
// BouncyCastle's ASN.1 classes.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1Object extends org.bouncycastle.asn1.ASN1Object {

  protected ASN1Encodable value;

  public ASN1Object(ASN1Encodable value) {
    this.value = value;
  }

  public ASN1Primitive toASN1Primitive() {
    return value.toASN1Primitive();
  }
}
