// Stand-in for iaik.security.rsa.RSAPublicKey of the IAIK-JCE library (outside code that can't be
// had): an RSA public key from its numbers or its X.509 encoding, made by the JDK's RSA key
// factory.
package iaik.security.rsa;

import iaik.x509.PublicKeyInfo;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RSAPublicKey extends PublicKeyInfo implements java.security.interfaces.RSAPublicKey {

    private static final long serialVersionUID = 1L;

    public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
        super(generateValid("RSA", new RSAPublicKeySpec(modulus, publicExponent)));
    }

    public RSAPublicKey(byte[] encoded) throws InvalidKeyException {
        super(generate("RSA", new X509EncodedKeySpec(encoded)));
    }

    public BigInteger getModulus() {
        return ((java.security.interfaces.RSAPublicKey) key).getModulus();
    }

    public BigInteger getPublicExponent() {
        return ((java.security.interfaces.RSAPublicKey) key).getPublicExponent();
    }
}
