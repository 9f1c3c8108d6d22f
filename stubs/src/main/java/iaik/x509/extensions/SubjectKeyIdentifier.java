// Stand-in for iaik.x509.extensions.SubjectKeyIdentifier of the IAIK-JCE library (outside code
// that can't be had): the subject key identifier extension (2.5.29.14); built from a public key
// it is the SHA-1 hash of the subjectPublicKey bits (RFC 5280 4.2.1.2, method 1).
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class SubjectKeyIdentifier extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");

    private final byte[] keyIdentifier;

    public SubjectKeyIdentifier(byte[] keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    public SubjectKeyIdentifier(PublicKey publicKey) throws CodingException {
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(publicKey.getEncoded()));
            keyIdentifier = org.bouncycastle.asn1.x509.SubjectKeyIdentifier.createSHA1KeyIdentifier(info)
                    .getKeyIdentifier();
        } catch (Exception e) {
            throw new CodingException("Cannot decode the public key: " + e);
        }
    }

    public byte[] get() {
        return keyIdentifier;
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public DEREncodable toASN1Object() {
        return new DEROctetString(keyIdentifier);
    }
}
