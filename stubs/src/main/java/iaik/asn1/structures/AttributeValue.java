// Stand-in for iaik.asn1.structures.AttributeValue of the IAIK-JCE library (outside code that
// can't be had): the value of a typed attribute, e.g. a PKCS#9 extension request.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.DEREncodable;

public abstract class AttributeValue {

    public abstract ObjectID getAttributeType();

    /** The value as BouncyCastle encodes it. */
    public abstract DEREncodable toASN1Object();
}
