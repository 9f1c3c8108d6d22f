// Stand-in for iaik.x509.extensions.ExtendedKeyUsage of the IAIK-JCE library (outside code that
// can't be had): the extended key usage extension (2.5.29.37) and the key purposes of RFC 5280.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;

public class ExtendedKeyUsage extends V3Extension {

    private static final ObjectID oid = new ObjectID("2.5.29.37", "ExtendedKeyUsage");

    public static final ObjectID anyExtendedKeyUsage = new ObjectID("2.5.29.37.0", "anyExtendedKeyUsage");
    public static final ObjectID serverAuth = new ObjectID("1.3.6.1.5.5.7.3.1", "serverAuth");
    public static final ObjectID clientAuth = new ObjectID("1.3.6.1.5.5.7.3.2", "clientAuth");
    public static final ObjectID codeSigning = new ObjectID("1.3.6.1.5.5.7.3.3", "codeSigning");
    public static final ObjectID emailProtection = new ObjectID("1.3.6.1.5.5.7.3.4", "emailProtection");
    public static final ObjectID ipsecEndSystem = new ObjectID("1.3.6.1.5.5.7.3.5", "ipsecEndSystem");
    public static final ObjectID ipsecTunnel = new ObjectID("1.3.6.1.5.5.7.3.6", "ipsecTunnel");
    public static final ObjectID ipsecUser = new ObjectID("1.3.6.1.5.5.7.3.7", "ipsecUser");
    public static final ObjectID timeStamping = new ObjectID("1.3.6.1.5.5.7.3.8", "timeStamping");
    public static final ObjectID ocspSigning = new ObjectID("1.3.6.1.5.5.7.3.9", "ocspSigning");

    private final ObjectID[] keyPurposeIDs;

    public ExtendedKeyUsage(ObjectID[] keyPurposeIDs) {
        this.keyPurposeIDs = keyPurposeIDs;
    }

    public ObjectID[] getKeyPurposeIDs() {
        return keyPurposeIDs;
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public DEREncodable toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < keyPurposeIDs.length; i++)
            v.add(new DERObjectIdentifier(keyPurposeIDs[i].getID()));
        return new DERSequence(v);
    }
}
