// Stand-in for iaik.pkcs.pkcs10.CertificateRequest of the IAIK-JCE library (outside code that
// can't be had): a PKCS#10 certification request (RFC 2986) built from a public key, a subject and
// attributes, signed through java.security.Signature, encoded with BouncyCastle's ASN.1 classes.
package iaik.pkcs.pkcs10;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;

public class CertificateRequest {

    private final SubjectPublicKeyInfo publicKeyInfo;

    private final X509Name subject;

    private Attribute[] attributes = new Attribute[0];

    /** The DER encoding once signed. */
    private byte[] encoded;

    public CertificateRequest(PublicKey publicKey, Name subject) throws InvalidKeyException {
        try {
            publicKeyInfo = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(publicKey.getEncoded()));
            this.subject = X509Name.getInstance(ASN1Object.fromByteArray(subject.toX500Principal().getEncoded()));
        } catch (IOException e) {
            throw new InvalidKeyException("Cannot decode the public key or subject: " + e.getMessage());
        }
    }

    public void setAttributes(Attribute[] attributes) {
        this.attributes = attributes;
    }

    public void sign(AlgorithmID algorithm, PrivateKey key)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        ASN1EncodableVector attrs = new ASN1EncodableVector();
        for (int i = 0; i < attributes.length; i++)
            attrs.add(attributes[i].toASN1Object());
        CertificationRequestInfo info = new CertificationRequestInfo(subject, publicKeyInfo, new DERSet(attrs));

        Signature signature = Signature.getInstance(algorithm.getName());
        signature.initSign(key);
        signature.update(info.getDEREncoded());
        encoded = new CertificationRequest(info, algorithm.toASN1Object(), new DERBitString(signature.sign()))
                .getDEREncoded();
    }

    /** The DER encoding of the signed request. */
    public byte[] toByteArray() {
        if (encoded == null)
            throw new IllegalStateException("Request not signed");
        return encoded;
    }
}
