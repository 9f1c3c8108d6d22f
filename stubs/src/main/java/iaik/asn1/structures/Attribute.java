// Stand-in for iaik.asn1.structures.Attribute of the IAIK-JCE library (outside code that can't be
// had): an attribute (type and a set holding its value), e.g. of a PKCS#10 request.
package iaik.asn1.structures;

import iaik.asn1.CodingException;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;

public class Attribute {

    private final org.bouncycastle.asn1.x509.Attribute attribute;

    public Attribute(AttributeValue value) throws CodingException {
        if (value == null)
            throw new CodingException("No attribute value");
        attribute = new org.bouncycastle.asn1.x509.Attribute(
                new DERObjectIdentifier(value.getAttributeType().getID()), new DERSet(value.toASN1Object()));
    }

    /** The attribute as BouncyCastle encodes it. */
    public DEREncodable toASN1Object() {
        return attribute;
    }
}
