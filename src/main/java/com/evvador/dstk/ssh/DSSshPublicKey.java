package com.evvador.dstk.ssh;

import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.codec.Base16;
import com.evvador.dstk.codec.DSByteArrayReader;
import com.evvador.dstk.codec.DSByteArrayWriter;
import com.evvador.dstk.log.DSMessages;

import iaik.security.dsa.DSAPublicKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.PublicKeyInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPublicKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * <p>
 * DSSshPublicKey maps an SSH public key in OpenSSH format to a Java public key.
 * ssh-rsa and ssh-dss keys are supported.
 * </p>
 *
 */
public class DSSshPublicKey {

    public static final String SSH_DSS_ALGORITHM = "ssh-dss";
    public static final String SSH_RSA_ALGORITHM = "ssh-rsa";
    private PublicKey publicKey;
    /**
     * Default algorithm set to RSA
     */
    private String algorithm = SSH_RSA_ALGORITHM;
    private static final int RSA_KEY_ID = 1;
    private static final int DSA_KEY_ID = 2;

    /**
     * Construct a DSSshPublicKey from an RSA or DSA public key.
     *
     * @param publicKey A public key in Java format.
     */
    public DSSshPublicKey(PublicKey publicKey) {
        // Must be assigned before the next call, because getPublicKeyAlgorithmID reads this field,
        // not its argument.
        this.publicKey = publicKey;
        // Throws DSIllegalArgumentException for anything but RSA or DSA, so the default branch
        // below is never reached.
        int keyAlg = getPublicKeyAlgorithmID(publicKey);

        switch (keyAlg) {
        case RSA_KEY_ID:
            algorithm = SSH_RSA_ALGORITHM;
            break;
        case DSA_KEY_ID:
            algorithm = SSH_DSS_ALGORITHM;
            break;
        default:
            break;
        }
    }

    /**
     * Construct a DSSshPublicKey from a Base64 encoded OpenSSH public key.
     *
     * @param openSSHPublicKey An ssh-rsa or ssh-dss public key in OpenSSH format.
     * @throws IOException
     */
    public DSSshPublicKey(String openSSHPublicKey) throws IOException {
        // Expects only the Base64 field of an OpenSSH line, without the leading type name or the
        // trailing label.
        this(Base64.decodeBase64(openSSHPublicKey.getBytes()));
    }

    /**
     * Construct a DSSshPublicKey from a binary OpenSSH public key.
     *
     * @param openSSHPublicKey An ssh-rsa or ssh-dss public key in OpenSSH format (binary).
     * @throws IOException
     */
    public DSSshPublicKey(byte[] openSSHPublicKey) throws IOException {

        DSByteArrayReader bin = new DSByteArrayReader(openSSHPublicKey);
        // The blob starts with the key type name. Anything other than ssh-rsa or ssh-dss is
        // rejected before any key field is read.
        algorithm = bin.readString();

        if (!SSH_RSA_ALGORITHM.equals(algorithm) &&
                !SSH_DSS_ALGORITHM.equals(algorithm)) {
            throw new DSIllegalArgumentException(null, -531300352, 1664,
                    DSMessages.format("DSTK0215", algorithm));
        }

        if (SSH_RSA_ALGORITHM.equals(algorithm)) {
            // RSA: e, n
            BigInteger publicExponent = bin.readBigInteger();
            BigInteger modulus = bin.readBigInteger();
            // The blob carries e before n, but RSAPublicKey takes the modulus first.
            publicKey = new RSAPublicKey(modulus, publicExponent);
        } else {
            // DSA: p, q, g, y
            BigInteger p = bin.readBigInteger();
            BigInteger q = bin.readBigInteger();
            BigInteger g = bin.readBigInteger();
            BigInteger y = bin.readBigInteger();

            // DSAPublicKeySpec takes y first and then p, q, g, which differs from the blob order.
            DSAPublicKeySpec dsaKey = new DSAPublicKeySpec(y, p, q, g);
            new DSAPublicKey(dsaKey);

            publicKey = new DSAPublicKey(dsaKey);
        }

    }

    /**
     * Get the public key in Java format.
     *
     * @return The public key.
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Set the public key for mapping.
     *
     * @param publicKey The public key.
     */
    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
        String keyAlg = publicKey == null ? null : publicKey.getAlgorithm();
        if ("RSA".equalsIgnoreCase(keyAlg)) {
            algorithm = SSH_RSA_ALGORITHM;
        } else if ("DSA".equalsIgnoreCase(keyAlg)) {
            algorithm = SSH_DSS_ALGORITHM;
        }
    }

    /**
     * Return the public key in OpenSSH format with the given label.
     *
     * @param label The label appended to the key.
     * @return The OpenSSH formatted public key with the given label.
     * @throws IOException
     */
    public String getOpenSSHEncoded(String label) throws IOException {
        // Produces one line of the form "ssh-rsa <Base64> label", ending in CRLF.
        return algorithm + " " + getOpenSSHKey() + " " + label + "\r\n";
    }

    /**
     * Return the public key in OpenSSH format (Base64 encoded).
     *
     * @return The public key in OpenSSH format.
     * @throws IOException
     */
    public String getOpenSSHKey() throws IOException {
        byte[] binKey = getOpenSSHKeyByteA();
        return new String(Base64.encodeBase64(binKey));
    }

    /**
     * Return the public key in OpenSSH format.
     *
     * @return The public key in OpenSSH format.
     * @throws IOException
     */
    public byte[] getOpenSSHKeyByteA() throws IOException {

        int keyAlg = getPublicKeyAlgorithmID(publicKey);
        DSByteArrayWriter bout = new DSByteArrayWriter();
        // The type name written here comes from the algorithm field, which setPublicKey keeps in
        // step with the key. The fields below follow the key's own type.
        bout.writeString(algorithm);

        switch (keyAlg) {
        case RSA_KEY_ID:
            java.security.interfaces.RSAPublicKey rsaPublicKey =
                    (java.security.interfaces.RSAPublicKey) publicKey;
            // Uses the same field order that the byte[] constructor reads, so the output can be
            // parsed back by it.
            bout.writeBigInteger(rsaPublicKey.getPublicExponent());
            bout.writeBigInteger(rsaPublicKey.getModulus());
            return bout.toByteArray();
        case DSA_KEY_ID:
            java.security.interfaces.DSAPublicKey dsaPublicKey =
                    (java.security.interfaces.DSAPublicKey) publicKey;
            DSAParams dsaParams = dsaPublicKey.getParams();
            bout.writeBigInteger(dsaParams.getP());
            bout.writeBigInteger(dsaParams.getQ());
            bout.writeBigInteger(dsaParams.getG());
            bout.writeBigInteger(dsaPublicKey.getY());
            return bout.toByteArray();
        default:
            throw new DSIllegalArgumentException(null, -531300352, 1664,
                    DSMessages.format("DSTK0215", publicKey.getAlgorithm()));
        }
    }

    /**
     * Get the ASCII armored public key fingerprint.
     *
     * @param hashing The hashing algorithm to use.
     * @return The ASCII armored public key fingerprint.
     */
    public String getOpenSSHFingerprint(String hashing)
            throws NoSuchAlgorithmException, IOException {
        byte[] binKey = getOpenSSHKeyByteA();
        // hashing is a MessageDigest name such as "MD5" or "SHA-256". An unknown name throws
        // NoSuchAlgorithmException.
        MessageDigest md = MessageDigest.getInstance(hashing);
        md.update(binKey);
        byte[] digest = md.digest();
        // Colon-separated hex of the digest over the OpenSSH blob: a 16-byte MD5 digest gives 47
        // characters, as ssh-keygen -l -E md5 prints them.
        String fingerprint = new String(Base16.encode(digest));
        return fingerprint;
    }

    /**
     * Returns the raw fingerprint of the encoded key.
     *
     * @return The raw fingerprint.
     * @throws InvalidKeyException
     */
    public byte[] getRawFingerprint() throws InvalidKeyException {
        // Hashes the key's getEncoded() form, not the OpenSSH blob, so for the same key this value
        // differs from getOpenSSHFingerprint.
        byte[] pubKeyValue = publicKey.getEncoded();
        int keyAlg = getPublicKeyAlgorithmID(publicKey);
        PublicKeyInfo iaikPubKey = null;
        
        switch (keyAlg) {
        case RSA_KEY_ID:
            // Re-parsed into the IAIK key type to reach its getFingerprint().
            iaikPubKey = new RSAPublicKey(pubKeyValue);
            break;
        case DSA_KEY_ID:
            iaikPubKey = new DSAPublicKey(pubKeyValue);
            break;
        default:
            throw new DSIllegalArgumentException(null, -531300352, 1664,
                    DSMessages.format("DSTK0215", publicKey.getAlgorithm()));
        }
        
        return iaikPubKey.getFingerprint();
    }

    /**
     * Returns the id of the public key algorithm: RSA_KEY_ID or DSA_KEY_ID.
     *
     * @param key The public key.
     * @return The id of the public key algorithm.
     */
    private int getPublicKeyAlgorithmID(PublicKey key) {
        // Tests the publicKey field, not key. Names compare case-insensitively, and any algorithm
        // other than RSA or DSA throws.
        if ("RSA".equalsIgnoreCase(publicKey.getAlgorithm())) {
            return RSA_KEY_ID;
        }
        if ("DSA".equalsIgnoreCase(publicKey.getAlgorithm())) {
            return DSA_KEY_ID;
        } else {
            throw new DSIllegalArgumentException(null, -531300352, 1664,
                    DSMessages.format("DSTK0215", publicKey.getAlgorithm()));
        }
    }

    /**
     * Returns the algorithm used in DSSshPublicKey.
     *
     * @return The algorithm: SSH_RSA_ALGORITHM or SSH_DSS_ALGORITHM.
     */
    public String getAlgorithm() {
        return algorithm;
    }
}
