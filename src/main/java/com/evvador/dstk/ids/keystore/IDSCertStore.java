package com.evvador.dstk.ids.keystore;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.util.Collection;

/**
 * <p>
 * IDS certificate store implementation.
 * </p>
 */
public class IDSCertStore extends CertStoreSpi {

    /**
     * Constructor.
     * 
     * @exception InvalidAlgorithmParameterException on invalid algorithm
     *                parameters exception
     */
    public IDSCertStore(CertStoreParameters params) throws InvalidAlgorithmParameterException {
        // Parameters go straight to CertStoreSpi. This class keeps no state of its own.
        super(params);
    }

    /**
     * Get the certificates.
     * 
     * @param selector cert selector
     * @return null not implemented
     */
    public Collection engineGetCertificates(CertSelector selector) throws CertStoreException {
        // Callers receive null, not an empty collection, so they must check for null before
        // iterating.
        return null;
    }

    /**
     * Get the crls.
     * 
     * @param selector crl selector
     * @return null not implemented
     */
    public Collection engineGetCRLs(CRLSelector selector) throws CertStoreException {
        // Returns null for every selector, the same as engineGetCertificates.
        return null;
    }

}
