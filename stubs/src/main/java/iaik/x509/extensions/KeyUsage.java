// Stand-in for iaik.x509.extensions.KeyUsage of the IAIK-JCE library (outside code that can't be
// had): the key usage extension (2.5.29.15). The int value is a mask with one bit per usage, bit
// n for the n-th usage of RFC 5280: 1 digitalSignature, 2 nonRepudiation, 4 keyEncipherment,
// 8 dataEncipherment, 16 keyAgreement, 32 keyCertSign, 64 cRLSign, 128 encipherOnly,
// 256 decipherOnly.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.DEREncodable;

public class KeyUsage extends V3Extension {

    private static final ObjectID oid = new ObjectID("2.5.29.15", "KeyUsage");

    private int usage;

    public KeyUsage(int usage) {
        this.usage = usage;
    }

    public int get() {
        return usage;
    }

    public void set(int usage) {
        this.usage = usage;
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public DEREncodable toASN1Object() {
        // BouncyCastle numbers the bits as they lie in the BIT STRING bytes: usage n is bit
        // 7 - n % 8 of byte n / 8.
        int bits = 0;
        for (int n = 0; n < 9; n++) {
            if ((usage & (1 << n)) != 0)
                bits |= 1 << ((n / 8) * 8 + 7 - n % 8);
        }
        return new org.bouncycastle.asn1.x509.KeyUsage(bits);
    }
}
