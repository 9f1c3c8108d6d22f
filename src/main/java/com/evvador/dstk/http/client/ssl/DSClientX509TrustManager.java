/*
 * Wraps a platform X509TrustManager. Client chains are logged and then judged by the wrapped
 * manager. Server chains are never passed to it: each certificate is logged and checked by
 * DSKeyStoreLicense.checkCertificate, so a server is rejected only if that call throws. Accepted
 * issuers come from the wrapped manager.
 */
package com.evvador.dstk.http.client.ssl;

import com.evvador.dstk.license.DSKeyStoreLicense;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class DSClientX509TrustManager implements X509TrustManager {

	private X509TrustManager defaultTrustManager = null;
	/**
	 * One tracer on the F_HTTP channel, shared by all instances.
	 */
	static DSTrc trc = DSLogFactory.getTrc("F_HTTP", DSClientX509TrustManager.class);
	
    public DSClientX509TrustManager(X509TrustManager trustmgr) {
        // Rejecting null here means every later delegation has a manager to call.
        if (trustmgr == null) {
            throw new IllegalArgumentException
            ("Trust manager may not be null");
        }
        this.defaultTrustManager = trustmgr;
    }

  	public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException
 	{
        // The null check only guards the logging; a null array still reaches the wrapped manager,
        // which decides.
        if (trc.isInfoEnabled() && certs != null) 
        {
            for (int c = 0; c < certs.length; c++) 
            {
                X509Certificate cert = certs[c];
                trc.info(" Client certificate " + (c+1) + ":");
                trc.info("  Subject DN: " + cert.getSubjectDN());
                trc.info("  Signature Algorithm: " + cert.getSigAlgName());
                trc.info("  Valid from: " + cert.getNotBefore() );
                trc.info("  Valid until: " + cert.getNotAfter());
                trc.info("  Issuer: " + cert.getIssuerDN());
            }
        }
        this.defaultTrustManager.checkClientTrusted(certs, authType);
	}

    public void checkServerTrusted(X509Certificate[] certs, String authType)
    throws CertificateException 
    { 
        // A null or empty server chain is refused outright.
        if (certs != null && certs.length != 0) {
            for (int c = 0; c < certs.length; c++) {
                X509Certificate cert = certs[c];
                if(trc.isInfoEnabled())
                {
                   	trc.info(" Server certificate " + (c+1) + ":");
                	trc.info("  Subject DN: " + cert.getSubjectDN()); 
                	trc.info("  Signature Algorithm: " + cert.getSigAlgName());
                	trc.info("  Valid from: " + cert.getNotBefore() );
                	trc.info("  Valid until: " + cert.getNotAfter());
                	trc.info("  Issuer: " + cert.getIssuerDN());
                }
				if(trc.isDebugEnabled())
					trc.debug("checkServerTrusted DSKeyStoreLicense.checkCertificate(cert) - before");
                // Certificates are checked one by one in chain order, and the first exception
                // stops the rest.
                DSKeyStoreLicense.checkCertificate(cert); 
				if(trc.isDebugEnabled())
					trc.debug("checkServerTrusted DSKeyStoreLicense.checkCertificate(cert) - after");
            }
        }
        else
        	throw new CertificateException("Invalid NULL or empry server certificate list");
        
    }

    public X509Certificate[] getAcceptedIssuers() {
        return this.defaultTrustManager.getAcceptedIssuers();
    }

}
