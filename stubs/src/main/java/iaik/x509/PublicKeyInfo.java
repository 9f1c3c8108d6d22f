// Stand-in for iaik.x509.PublicKeyInfo of the IAIK-JCE library (outside code that can't be had):
// the base of the public key classes, handing the key on to one the JDK's key factory built, with
// the fingerprint of the X.509 encoding.
package iaik.x509;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.util.Arrays;

public abstract class PublicKeyInfo implements PublicKey {

    private static final long serialVersionUID = 1L;

    protected final PublicKey key;

    protected PublicKeyInfo(PublicKey key) {
        this.key = key;
    }

    protected static PublicKey generate(String algorithm, KeySpec spec) throws InvalidKeyException {
        try {
            return KeyFactory.getInstance(algorithm).generatePublic(spec);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("Invalid " + algorithm + " public key: " + e.getMessage());
        }
    }

    /** As generate, for numbers that are known to make a key. */
    protected static PublicKey generateValid(String algorithm, KeySpec spec) {
        try {
            return generate(algorithm, spec);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    public String getFormat() {
        return key.getFormat();
    }

    public byte[] getEncoded() {
        return key.getEncoded();
    }

    /** MD5 hash of the X.509 (SubjectPublicKeyInfo) encoding, like the certificate fingerprint. */
    public byte[] getFingerprint() {
        try {
            return MessageDigest.getInstance("MD5").digest(getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** Keys are equal when their X.509 encodings are. */
    public boolean equals(Object o) {
        return (o instanceof PublicKey) && Arrays.equals(getEncoded(), ((PublicKey) o).getEncoded());
    }

    public int hashCode() {
        return Arrays.hashCode(getEncoded());
    }
}
