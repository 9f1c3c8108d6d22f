// Stand-in for iaik.x509.X509Certificate of the IAIK-JCE library (outside code that can't be
// had): a real X.509 certificate that can be parsed from its encoding, or built (serial, names,
// key, validity, extensions) and signed. The TBSCertificate is put together with BouncyCastle's
// ASN.1 classes and signed through java.security.Signature; the signed encoding is then parsed by
// the JDK's certificate factory, to which every getter is handed on.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;

public class X509Certificate extends java.security.cert.X509Certificate {

    private static final long serialVersionUID = 1L;

    private BigInteger serialNumber;
    private Principal subject;
    private Principal issuer;
    private PublicKey publicKey;
    private Date notBefore;
    private Date notAfter;
    private final List extensions = new ArrayList();

    /** The signed certificate as the JDK parsed it; null until parsed or signed. */
    private java.security.cert.X509Certificate cert;
    private byte[] encoded;

    public X509Certificate() {
    }

    public X509Certificate(byte[] encoded) throws CertificateException {
        decode(encoded);
    }

    private void decode(byte[] der) throws CertificateException {
        cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509", Security.getProvider("SUN"))
                .generateCertificate(new ByteArrayInputStream(der));
        encoded = cert.getEncoded();
    }

    /**
     * In this stub every getter reads only the certificate that sign or the encoded-bytes
     * constructor produced, so before that they throw IllegalStateException, whereas IAIK-JCE's
     * getters also return the fields set on an unsigned certificate.
     */
    private java.security.cert.X509Certificate signed() {
        if (cert == null)
            throw new IllegalStateException("Certificate not signed");
        return cert;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSubjectDN(Principal subject) {
        this.subject = subject;
    }

    public void setIssuerDN(Principal issuer) {
        this.issuer = issuer;
    }

    public void setPublicKey(PublicKey publicKey) throws InvalidKeyException {
        if (publicKey == null || publicKey.getEncoded() == null)
            throw new InvalidKeyException("Public key without an X.509 encoding");
        this.publicKey = publicKey;
    }

    public void setValidNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public void setValidNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }

    /** Adds the extension; one already added with the same type is replaced. */
    public void addExtension(V3Extension extension) throws X509ExtensionException {
        if (extension == null)
            throw new X509ExtensionException("No extension");
        for (int i = 0; i < extensions.size(); i++) {
            if (((V3Extension) extensions.get(i)).getObjectID().equals(extension.getObjectID())) {
                extensions.set(i, extension);
                return;
            }
        }
        extensions.add(extension);
    }

    /**
     * Returns the extension of the given type of the signed or parsed certificate, or null when it
     * has none. Only the subject key identifier is decoded.
     */
    public V3Extension getExtension(ObjectID type) throws X509ExtensionException {
        byte[] value = signed().getExtensionValue(type.getID());
        if (value == null)
            return null;
        // This stub decodes only the subject key identifier and throws X509ExtensionException for
        // any other extension that is present, where IAIK-JCE returns the decoded extension object
        // for the standard types.
        if (!SubjectKeyIdentifier.oid.equals(type))
            throw new X509ExtensionException("Extension not supported: " + type.getID());
        try {
            ASN1OctetString extnValue = ASN1OctetString.getInstance(ASN1Object.fromByteArray(value));
            return new SubjectKeyIdentifier(
                    ASN1OctetString.getInstance(ASN1Object.fromByteArray(extnValue.getOctets())).getOctets());
        } catch (Exception e) {
            throw new X509ExtensionException("Cannot decode the extension " + type.getID() + ": " + e);
        }
    }

    /**
     * Signs the certificate with the given algorithm and key (RFC 5280 version 3); the result is
     * parsed back, so the getters show what was signed.
     */
    public void sign(AlgorithmID algorithm, PrivateKey key)
            throws CertificateException, InvalidKeyException, NoSuchAlgorithmException {
        if (serialNumber == null || subject == null || issuer == null || publicKey == null || notBefore == null
                || notAfter == null)
            throw new CertificateException("Serial number, subject, issuer, public key and validity must be set");
        try {
            ASN1EncodableVector validity = new ASN1EncodableVector();
            validity.add(new Time(notBefore));
            validity.add(new Time(notAfter));

            ASN1EncodableVector tbs = new ASN1EncodableVector();
            tbs.add(new DERTaggedObject(true, 0, new DERInteger(2)));
            tbs.add(new DERInteger(serialNumber));
            tbs.add(algorithm.toASN1Object());
            tbs.add(toASN1(issuer));
            tbs.add(new DERSequence(validity));
            tbs.add(toASN1(subject));
            tbs.add(ASN1Object.fromByteArray(publicKey.getEncoded()));
            if (!extensions.isEmpty()) {
                X509ExtensionsGenerator gen = new X509ExtensionsGenerator();
                for (int i = 0; i < extensions.size(); i++) {
                    V3Extension e = (V3Extension) extensions.get(i);
                    gen.addExtension(new DERObjectIdentifier(e.getObjectID().getID()), e.isCritical(),
                            e.toASN1Object());
                }
                tbs.add(new DERTaggedObject(true, 3, gen.generate()));
            }
            DERSequence tbsCertificate = new DERSequence(tbs);

            Signature signature = Signature.getInstance(algorithm.getName());
            signature.initSign(key);
            signature.update(tbsCertificate.getDEREncoded());

            ASN1EncodableVector certificate = new ASN1EncodableVector();
            certificate.add(tbsCertificate);
            certificate.add(algorithm.toASN1Object());
            certificate.add(new DERBitString(signature.sign()));
            decode(new DERSequence(certificate).getDEREncoded());
        } catch (IOException e) {
            throw new CertificateException("Cannot encode the certificate: " + e.getMessage());
        } catch (SignatureException e) {
            throw new CertificateException("Cannot sign the certificate: " + e.getMessage());
        }
    }

    private static DERObject toASN1(Principal name) throws IOException {
        X500Principal x500;
        if (name instanceof Name)
            x500 = ((Name) name).toX500Principal();
        else if (name instanceof X500Principal)
            x500 = (X500Principal) name;
        else
            x500 = new X500Principal(name.getName());
        return ASN1Object.fromByteArray(x500.getEncoded());
    }

    /** MD5 hash of the encoded certificate. */
    public byte[] getFingerprint() {
        return digest("MD5");
    }

    /** SHA-1 hash of the encoded certificate. */
    public byte[] getFingerprintSHA() {
        return digest("SHA-1");
    }

    public byte[] getFingerprint(String algorithm) throws NoSuchAlgorithmException {
        signed();
        return MessageDigest.getInstance(algorithm).digest(encoded);
    }

    private byte[] digest(String algorithm) {
        try {
            return getFingerprint(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** The detailed form lists every field and extension; the short one names the certificate. */
    public String toString(boolean detailed) {
        // The detailed text is the JDK certificate's own toString, not IAIK-JCE's layout.
        if (detailed)
            return signed().toString();
        return "Subject: " + getSubjectDN() + "\nIssuer: " + getIssuerDN() + "\nSerial number: "
                + getSerialNumber() + "\nValid not before: " + getNotBefore() + "\nValid not after: "
                + getNotAfter() + "\n";
    }

    public String toString() {
        return toString(false);
    }

    // Everything below is handed on to the certificate as the JDK parsed it.

    public Principal getSubjectDN() {
        return new Name(signed().getSubjectX500Principal());
    }

    public Principal getIssuerDN() {
        return new Name(signed().getIssuerX500Principal());
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        signed().checkValidity();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        signed().checkValidity(date);
    }

    public int getVersion() {
        return signed().getVersion();
    }

    public BigInteger getSerialNumber() {
        return signed().getSerialNumber();
    }

    public Date getNotBefore() {
        return signed().getNotBefore();
    }

    public Date getNotAfter() {
        return signed().getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return signed().getTBSCertificate();
    }

    public byte[] getSignature() {
        return signed().getSignature();
    }

    public String getSigAlgName() {
        return signed().getSigAlgName();
    }

    public String getSigAlgOID() {
        return signed().getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return signed().getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID() {
        return signed().getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID() {
        return signed().getSubjectUniqueID();
    }

    public boolean[] getKeyUsage() {
        return signed().getKeyUsage();
    }

    public int getBasicConstraints() {
        return signed().getBasicConstraints();
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return signed().getEncoded();
    }

    public PublicKey getPublicKey() {
        return signed().getPublicKey();
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        signed().verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        signed().verify(key, sigProvider);
    }

    public boolean hasUnsupportedCriticalExtension() {
        return signed().hasUnsupportedCriticalExtension();
    }

    public Set getCriticalExtensionOIDs() {
        return signed().getCriticalExtensionOIDs();
    }

    public Set getNonCriticalExtensionOIDs() {
        return signed().getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        return signed().getExtensionValue(oid);
    }
}
