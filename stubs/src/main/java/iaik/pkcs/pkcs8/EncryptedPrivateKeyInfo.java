// Stand-in for iaik.pkcs.pkcs8.EncryptedPrivateKeyInfo of the IAIK-JCE library (outside code that
// can't be had): a PKCS#8 EncryptedPrivateKeyInfo with a PKCS#12 password-based encryption (by
// the algorithm's object identifier, e.g. SHA-1 and three-key TripleDES in CBC mode); decrypting
// also reads PKCS#5 v2 (PBES2) keys, as OpenSSL writes them by default. Ciphers and key factories
// are the JCA's: decrypting builds the key with the first provider's KeyFactory for its algorithm.
package iaik.pkcs.pkcs8;

import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class EncryptedPrivateKeyInfo {

    private static final int ITERATIONS = 2048;

    private static final int SALT_LENGTH = 8;

    private static final String PBES2 = "1.2.840.113549.1.5.13";

    private PrivateKey privateKey;

    private org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo info;

    /** A key to be encrypted. */
    public EncryptedPrivateKeyInfo(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /** Reads the DER encoding of an encrypted key. */
    public EncryptedPrivateKeyInfo(InputStream in) throws IOException {
        DERObject obj = new ASN1InputStream(in).readObject();
        if (obj == null)
            throw new IOException("No EncryptedPrivateKeyInfo in the input");
        try {
            info = org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(obj);
        } catch (RuntimeException e) {
            throw new IOException("Not an EncryptedPrivateKeyInfo: " + e.getMessage());
        }
    }

    public void encrypt(String password, AlgorithmID algorithm, SecureRandom random) throws NoSuchAlgorithmException {
        byte[] salt = new byte[SALT_LENGTH];
        (random != null ? random : new SecureRandom()).nextBytes(salt);
        AlgorithmIdentifier algId = new AlgorithmIdentifier(new DERObjectIdentifier(algorithm.getAlgorithm().getID()),
                new PKCS12PBEParams(salt, ITERATIONS));
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE, password, algId, privateKey.getEncoded());
            info = new org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo(algId, data);
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            NoSuchAlgorithmException nsae = new NoSuchAlgorithmException("Cannot encrypt with " + algorithm);
            nsae.initCause(e);
            throw nsae;
        }
    }

    public PrivateKey decrypt(String password) throws GeneralSecurityException {
        byte[] plain;
        if (PBES2.equals(info.getEncryptionAlgorithm().getObjectId().getId())) {
            // The JDK reads the PBES2 parameters; their name is the cipher's, e.g.
            // PBEWithHmacSHA256AndAES_256.
            AlgorithmParameters params;
            try {
                params = new javax.crypto.EncryptedPrivateKeyInfo(info.getDEREncoded()).getAlgParameters();
            } catch (IOException e) {
                throw new InvalidKeyException("Cannot read the PBES2 parameters: " + e.getMessage());
            }
            Cipher cipher = Cipher.getInstance(params.toString());
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(params.toString())
                    .generateSecret(new PBEKeySpec(password.toCharArray())), params);
            plain = cipher.doFinal(info.getEncryptedData());
        } else
            plain = cipher(Cipher.DECRYPT_MODE, password, info.getEncryptionAlgorithm(), info.getEncryptedData());
        String keyAlgorithm;
        try {
            keyAlgorithm = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(plain)).getAlgorithmId().getObjectId()
                    .getId();
        } catch (IOException e) {
            throw new InvalidKeyException("Decrypted data is no PKCS#8 key (wrong password?)");
        }
        return KeyFactory.getInstance(keyAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(plain));
    }

    private static byte[] cipher(int mode, String password, AlgorithmIdentifier algId, byte[] data)
            throws GeneralSecurityException {
        String oid = algId.getObjectId().getId();
        PKCS12PBEParams params = PKCS12PBEParams.getInstance(algId.getParameters());
        Cipher cipher = Cipher.getInstance(oid);
        SecretKey key = SecretKeyFactory.getInstance(oid, cipher.getProvider())
                .generateSecret(new PBEKeySpec(password.toCharArray()));
        cipher.init(mode, key, new PBEParameterSpec(params.getIV(), params.getIterations().intValue()));
        return cipher.doFinal(data);
    }

    /** The DER encoding of the encrypted key. */
    public byte[] getEncoded() {
        if (info == null)
            throw new IllegalStateException("Key not encrypted");
        return info.getDEREncoded();
    }
}
