// Stand-in for iaik.pkcs.pkcs9.ExtensionRequest of the IAIK-JCE library (outside code that can't be
// had): the PKCS#9 extensionRequest attribute value (1.2.840.113549.1.9.14), the certificate
// extensions a PKCS#10 request asks for.
package iaik.pkcs.pkcs9;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;

public class ExtensionRequest extends AttributeValue {

    private static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.14", "extensionRequest");

    private final X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();

    /** An extension type may be requested once. */
    public void addExtension(V3Extension extension) throws X509ExtensionException {
        try {
            extensions.addExtension(new DERObjectIdentifier(extension.getObjectID().getID()), extension.isCritical(),
                    extension.toASN1Object());
        } catch (IllegalArgumentException e) {
            throw new X509ExtensionException(e.getMessage());
        }
    }

    public ObjectID getAttributeType() {
        return oid;
    }

    public DEREncodable toASN1Object() {
        return extensions.generate();
    }
}
