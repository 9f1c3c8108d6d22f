/*
 * Builds PKI material for tests with the BouncyCastle generator classes. The constructor makes an
 * RSA key and a self-signed CA certificate, issue makes end-entity certificates signed by that
 * key, crl makes signed CRLs, and write stores bytes in a file. The helper generator reads the
 * cert field to choose the issuer. It relies on cert still being null while the constructor runs
 * and being set for every later call.
 */
package com.evvador.dstk.crl;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/** A CA, its certificates and CRLs, as openssl ca makes them (test data, made with BouncyCastle). */
public class TestPki {

    /**
     * One day in milliseconds; the long literal keeps products such as 365 * DAY in long
     * arithmetic instead of overflowing int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    public final KeyPair key;
    public final X509Certificate cert;

    /** A self-signed CA named dn. */
    public TestPki(String dn) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        key = g.generateKeyPair();
        X509V3CertificateGenerator c = generator(new X500Principal(dn), key);
        // Marks the certificate as a CA with a critical basic-constraints extension; issue adds
        // none, so its certificates are end entities.
        c.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        cert = c.generate(key.getPrivate());
    }

    /**
     * Shared certificate fields. In the constructor cert is still null, so the issuer equals the
     * subject and the result is self-signed. In later calls the CA's subject becomes the issuer.
     * Validity runs from one day back to 365 days ahead.
     */
    private X509V3CertificateGenerator generator(X500Principal subject, KeyPair subjectKey) throws Exception {
        X509V3CertificateGenerator c = new X509V3CertificateGenerator();
        // The serial comes from System.nanoTime, so certificates made one after another get
        // different serials in practice.
        c.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        c.setIssuerDN(cert == null ? subject : cert.getSubjectX500Principal());
        c.setSubjectDN(subject);
        c.setNotBefore(new Date(System.currentTimeMillis() - DAY));
        c.setNotAfter(new Date(System.currentTimeMillis() + 365 * DAY));
        c.setPublicKey(subjectKey.getPublic());
        c.setSignatureAlgorithm("SHA256withRSA");
        c.addExtension(X509Extensions.SubjectKeyIdentifier, false,
                new SubjectKeyIdentifierStructure(subjectKey.getPublic()));
        return c;
    }

    /** An end-entity certificate whose CRL distribution point is the URI dp. */
    public X509Certificate issue(String cn, String dp) throws Exception {
        X509V3CertificateGenerator c = generator(new X500Principal("CN=" + cn), key);
        // One distribution point whose full name is the single URI dp, with no reasons and no CRL
        // issuer.
        c.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(new GeneralNames(
                        new GeneralName(GeneralName.uniformResourceIdentifier, dp))), null, null) }));
        return c.generate(key.getPrivate());
    }

    /** A DER CRL with the given CRL number. */
    public byte[] crl(int number) throws Exception {
        X509V2CRLGenerator g = new X509V2CRLGenerator();
        g.setIssuerDN(cert.getSubjectX500Principal());
        g.setThisUpdate(new Date());
        g.setNextUpdate(new Date(System.currentTimeMillis() + 30 * DAY));
        g.setSignatureAlgorithm("SHA256withRSA");
        // Revokes one entry whose serial equals the CRL number, with reason 0, so CRLs with
        // different numbers also differ in content.
        g.addCRLEntry(BigInteger.valueOf(number), new Date(), 0);
        g.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(cert));
        // The CRL number extension carries number; for example, crl(2) yields a CRL numbered 2,
        // signed by the CA key.
        g.addExtension(X509Extensions.CRLNumber, false, new CRLNumber(BigInteger.valueOf(number)));
        return g.generate(key.getPrivate()).getEncoded();
    }

    /**
     * Writes data to f, replacing any earlier content, and returns f so callers can chain getPath
     * or toPath.
     */
    public static File write(File f, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }
}
