/*
 * Fetches the CRL at the distribution point URI through a connection from DSUrlConnectionFactory,
 * parses it as an X.509 CRL, and passes it to validateCRL and then storeCRL from the base class.
 * updateCrl is synchronized, so one instance runs one update at a time; the file lock in storeCRL
 * covers writes from other instances.
 */
package com.evvador.dstk.crl;

import com.evvador.dstk.DSCRLException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSKeyManagementException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.ssl.DSUrlConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

/**
 * Class used for update a distribution point via http
 */

public class DSHttpCrlManager extends DSCrlManager {
	/** DS Trace object.
	*/
	private static DSTrc trc = DSLogFactory.getTrc("F_CRL", DSHttpCrlManager.class);
	/**
	 * Constructor
	 */
	public DSHttpCrlManager(URI dpURI) {
		super(dpURI);
	}

	@Override
	public synchronized boolean updateCrl() throws DSCertStoreException, 
	DSCertPathBuilderException, DSNoSuchProviderException, DSInvalidKeyException, 
	DSInvalidAlgorithmParameterException, DSPasswordNotFoundException, 
	DSCertificateException, DSCRLException, DSIOException, 
	DSNoSuchAlgorithmException, DSSignatureException, 
	DSKeyManagementException {

		if(trc.isCallEnabled())
			trc.call("updateCrl from " + getDpURI().toString());

		// The provider is initialised first because validateCRL verifies the signature with
		// DSJCEProvider's provider name.
		DSJCEProvider.init();

		try{
			URLConnection url = 
				DSUrlConnectionFactory.getInstance(getDpURI().toURL());
			// The stream is closed in the inner finally only after parsing, validation and storage
			// finish, so it stays open during validation.
			InputStream is = url.getInputStream();
			try {

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509CRL crl = 
				(X509CRL)cf.generateCRL(is);

			// Any validation failure throws here, so an unverified CRL never reaches storeCRL.
			validateCRL(crl);
			
			return storeCRL(crl);
			} finally {
				is.close();
			}
		} catch(KeyManagementException kme) {
			throw new DSKeyManagementException(kme, -532283392, 
					1892);
		} catch(InvalidAlgorithmParameterException iape) {
			throw new DSInvalidAlgorithmParameterException(iape, -531300352, 
					1728);
		} catch(NoSuchAlgorithmException nsae) {
			throw new DSNoSuchAlgorithmException(nsae, -532283392, 
					1728);
		} catch (CertificateException certe) {
			throw new DSCertificateException(certe, -535494656, 
					1536);
		} catch (CRLException crle) {
			throw new DSCRLException(crle, -533725184, 
					1847);
		} catch (IOException ioe) {
			throw new DSIOException(ioe, -531628032, 
					1680);
		} finally {
			if(trc.isCallEnabled())
				trc.ret("updateCrl");
		}
	}
}
