// Stand-in for iaik.x509.extensions.BasicConstraints of the IAIK-JCE library (outside code that
// can't be had): the basic constraints extension (2.5.29.19), CA flag and optional path length.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.DEREncodable;

public class BasicConstraints extends V3Extension {

    private static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints");

    private final boolean ca;

    /** -1: no path length constraint. */
    private int pathLen = -1;

    public BasicConstraints(boolean ca) {
        this.ca = ca;
    }

    public void setPathLenConstraint(int pathLen) {
        this.pathLen = pathLen;
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public DEREncodable toASN1Object() {
        return (ca && pathLen >= 0) ? new org.bouncycastle.asn1.x509.BasicConstraints(pathLen)
                                    : new org.bouncycastle.asn1.x509.BasicConstraints(ca);
    }
}
