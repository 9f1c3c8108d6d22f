// Stand-in for iaik.x509.V3Extension of the IAIK-JCE library (outside code that can't be had): the
// base of the X.509 v3 certificate extensions, with their critical flag.
package iaik.x509;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.DEREncodable;

public abstract class V3Extension {

    private boolean critical;

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public boolean isCritical() {
        return critical;
    }

    public abstract ObjectID getObjectID();

    /** The extension value (the content of extnValue) as BouncyCastle encodes it. */
    public abstract DEREncodable toASN1Object();
}
