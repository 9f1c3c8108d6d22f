// Stand-in for iaik.x509.extensions.AuthorityKeyIdentifier of the IAIK-JCE library (outside code
// that can't be had): the authority key identifier extension (2.5.29.35) holding a key identifier.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.DEREncodable;

public class AuthorityKeyIdentifier extends V3Extension {

    private static final ObjectID oid = new ObjectID("2.5.29.35", "AuthorityKeyIdentifier");

    private final byte[] keyIdentifier;

    public AuthorityKeyIdentifier(byte[] keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public DEREncodable toASN1Object() {
        return new org.bouncycastle.asn1.x509.AuthorityKeyIdentifier(keyIdentifier);
    }
}
