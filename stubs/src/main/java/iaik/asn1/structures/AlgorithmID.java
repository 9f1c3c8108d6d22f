// Stand-in for iaik.asn1.structures.AlgorithmID of the IAIK-JCE library (outside code that can't
// be had): the algorithm identifiers the toolkit names, each with its object identifier and the
// JCA name that Signature, KeyPairGenerator and Cipher look it up by.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID {

    public static final AlgorithmID md2WithRSAEncryption =
            new AlgorithmID("1.2.840.113549.1.1.2", "md2WithRSAEncryption", "MD2withRSA", true);
    public static final AlgorithmID md5WithRSAEncryption =
            new AlgorithmID("1.2.840.113549.1.1.4", "md5WithRSAEncryption", "MD5withRSA", true);
    public static final AlgorithmID sha1WithRSAEncryption =
            new AlgorithmID("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA1withRSA", true);
    public static final AlgorithmID sha224WithRSAEncryption =
            new AlgorithmID("1.2.840.113549.1.1.14", "sha224WithRSAEncryption", "SHA224withRSA", true);
    public static final AlgorithmID sha256WithRSAEncryption =
            new AlgorithmID("1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA256withRSA", true);
    public static final AlgorithmID sha384WithRSAEncryption =
            new AlgorithmID("1.2.840.113549.1.1.12", "sha384WithRSAEncryption", "SHA384withRSA", true);
    public static final AlgorithmID sha512WithRSAEncryption =
            new AlgorithmID("1.2.840.113549.1.1.13", "sha512WithRSAEncryption", "SHA512withRSA", true);
    public static final AlgorithmID rsaSignatureWithRipemd160 =
            new AlgorithmID("1.3.36.3.3.1.2", "rsaSignatureWithRipemd160", "RIPEMD160withRSA", true);
    public static final AlgorithmID rsaSignatureWithRipemd128 =
            new AlgorithmID("1.3.36.3.3.1.3", "rsaSignatureWithRipemd128", "RIPEMD128withRSA", true);
    public static final AlgorithmID dsaWithSHA =
            new AlgorithmID("1.2.840.10040.4.3", "dsaWithSHA1", "SHA1withDSA", false);
    public static final AlgorithmID rsa =
            new AlgorithmID("1.2.840.113549.1.1.1", "rsaEncryption", "RSA", true);
    public static final AlgorithmID pbeWithSHAAnd3_KeyTripleDES_CBC =
            new AlgorithmID("1.2.840.113549.1.12.1.3", "pbeWithSHAAnd3-KeyTripleDES-CBC",
                    "PBEWithSHAAnd3-KeyTripleDES-CBC", false);

    private final ObjectID algorithm;

    private final String jcaName;

    /** Whether the encoded identifier carries an explicit NULL parameter (the RSA family). */
    private final boolean nullParameter;

    private AlgorithmID(String oid, String name, String jcaName, boolean nullParameter) {
        this.algorithm = new ObjectID(oid, name);
        this.jcaName = jcaName;
        this.nullParameter = nullParameter;
    }

    public ObjectID getAlgorithm() {
        return algorithm;
    }

    /** The JCA standard name, e.g. "SHA1withRSA" or "RSA". */
    public String getName() {
        return jcaName;
    }

    /** The identifier as BouncyCastle encodes it into certificates and requests. */
    public AlgorithmIdentifier toASN1Object() {
        DERObjectIdentifier oid = new DERObjectIdentifier(algorithm.getID());
        return nullParameter ? new AlgorithmIdentifier(oid, DERNull.INSTANCE) : new AlgorithmIdentifier(oid);
    }

    public String toString() {
        return algorithm.getName();
    }
}
