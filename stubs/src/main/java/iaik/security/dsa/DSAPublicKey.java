// Stand-in for iaik.security.dsa.DSAPublicKey of the IAIK-JCE library (outside code that can't be
// had): a DSA public key from its numbers or its X.509 encoding, made by the JDK's DSA key
// factory.
package iaik.security.dsa;

import iaik.x509.PublicKeyInfo;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DSAPublicKey extends PublicKeyInfo implements java.security.interfaces.DSAPublicKey {

    private static final long serialVersionUID = 1L;

    public DSAPublicKey(DSAPublicKeySpec spec) {
        super(generateValid("DSA", spec));
    }

    public DSAPublicKey(byte[] encoded) throws InvalidKeyException {
        super(generate("DSA", new X509EncodedKeySpec(encoded)));
    }

    public BigInteger getY() {
        return ((java.security.interfaces.DSAPublicKey) key).getY();
    }

    public DSAParams getParams() {
        return ((java.security.interfaces.DSAPublicKey) key).getParams();
    }
}
