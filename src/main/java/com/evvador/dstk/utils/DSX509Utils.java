/*
 * Parses one X.509 certificate from a file when constructed and reads the CRL distribution point
 * URI from it. CertificateFactory accepts both DER and PEM (Base64) encodings.
 */
package com.evvador.dstk.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * An X.509 certificate read from a DER or PEM file.
 */
public class DSX509Utils {

    private X509Certificate cert;

    public DSX509Utils(String certFileName) throws IOException {
        InputStream in = new FileInputStream(certFileName);
        try {
            // The stream is closed in finally whether or not parsing succeeds; a
            // CertificateException is reported as IOException carrying its message.
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (CertificateException e) {
            throw new IOException(e.getMessage());
        } finally {
            in.close();
        }
    }

    /**
     * Returns the first URI of the CRL distribution points extension (2.5.29.31), or null when the
     * certificate has none.
     */
    public URI getDistributionPointValue() throws URISyntaxException, IOException {
        byte[] ext = cert.getExtensionValue("2.5.29.31");
        if (ext == null) {
            return null;
        }
        // getExtensionValue returns the extension value wrapped in a DER OCTET STRING, so it is
        // parsed twice: once to unwrap, once to read the CRLDistPoint sequence.
        ASN1OctetString oct = (ASN1OctetString) ASN1Object.fromByteArray(ext);
        DistributionPoint[] dps = CRLDistPoint.getInstance(ASN1Object.fromByteArray(oct.getOctets()))
                .getDistributionPoints();
        for (int i = 0; i < dps.length; i++) {
            DistributionPointName dpn = dps[i].getDistributionPoint();
            // Points without a name, or named relative to the CRL issuer, are skipped.
            if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME) {
                continue;
            }
            GeneralName[] names = GeneralNames.getInstance(dpn.getName()).getNames();
            for (int j = 0; j < names.length; j++) {
                // Only a URI general name is used, read as an IA5String; the first one found
                // across all points is returned.
                if (names[j].getTagNo() == GeneralName.uniformResourceIdentifier) {
                    return new URI(DERIA5String.getInstance(names[j].getName()).getString());
                }
            }
        }
        return null;
    }
}
