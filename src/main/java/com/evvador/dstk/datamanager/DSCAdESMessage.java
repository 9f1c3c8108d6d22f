package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSNoSuchAlgorithmException;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;

/**
 * This class represents a data managers for CAdES signature subset.
 * For instance, it implements the signing time attribute as signed attribute and the signing certificate v2.
 */
public class DSCAdESMessage extends DSCMSMessage implements DSCAdESMediation {

    /**
     * Default constructor.
     */
    public DSCAdESMessage() {
        super();
    }

    /**
     * Constructor.
     * @param f data manager factory.
     */
    public DSCAdESMessage(DSDataManagerFactory f) {
        super(f);
    }
    
    /**
     * {@inheritDoc}
     */
    protected ASN1EncodableVector getSignedAttributes(String digest,
            X509Certificate cert)
            throws DSCertificateException,
            DSNoSuchAlgorithmException{
        ASN1EncodableVector v = new ASN1EncodableVector();
        addSigningTime(v);
        try {
            addSigningCertificate(v, digest, cert);
        } catch (CertificateEncodingException e) {
            DSCertificateException certException = 
                new DSCertificateException(e,
                        -531365888,
                        1536);
            throw certException;
        } catch (NoSuchAlgorithmException nsae) {
            DSNoSuchAlgorithmException  dsnsae = 
                new DSNoSuchAlgorithmException (nsae,
                        -532283392,
                        1728);
            throw dsnsae;
        }
        return v;
    }
    
    @Override
    protected boolean isCheckCounterSignaturesEnabled() {
        return getBooleanAttribute("dstkCheckCountersignatures", true);
    }

}
