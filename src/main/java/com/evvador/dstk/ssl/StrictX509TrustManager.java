/*
 * Decides whether a peer's X.509 chain is trusted by handing it to
 * DSCertStoreUtility.buildCertificationPath, together with the current time, the path checkers,
 * the validators, the shared handshake logger and the hostname. Both check methods reject a null
 * or empty chain, trace each certificate at debug level, then ask an overridable switch whether
 * checking is on, returning silently when it is off. Any failure from path building is wrapped in
 * a CertificateException, which makes the handshake reject the peer. Subclasses change behaviour
 * through the two switches and through getX509CertificateValidators(boolean), which the checks
 * call with true for clients and false for servers.
 */
package com.evvador.dstk.ssl;

import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.datamanager.DSCertStoreParameters;
import com.evvador.dstk.datamanager.DSCertStoreUtility;
import com.evvador.dstk.datamanager.DSX509CertificateValidator;
import com.evvador.dstk.log.DSHandshakeLogger;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.X509TrustManager;

public class StrictX509TrustManager implements X509TrustManager {
	
	
	/** Certificate store utility. */
	private DSCertStoreUtility certStoreUtility = null;

	/** Configured rules for certificates path checking */
	private DSCertPathChecker[] sslCertPathCheckers = null;

	/** Configured validators for additional verifications */
	private DSX509CertificateValidator[] x509CertificateValidators = null;

	static DSTrc trc = DSLogFactory.getTrc("F_SSL", StrictX509TrustManager.class);

	/** Hanshacke logger */
	private DSHandshakeLogger logger = DSX509HanshackeLogger.getInstance();
	
	/**
	 * Unset until setHostname is called. The checks pass it to buildCertificationPath, and
	 * subclasses key their config lookups on it together with port, which stays -1 until setPort
	 * is called.
	 */
	private String hostname=null;
	private int port=-1;
	

	
	/**
	 * SSL Context.
	 */
	private SSLContextSpi ctx = null;

	/**
	 * Returns the SSL context.
	 */
	public SSLContextSpi getSSLContext() {
		return ctx;
	}
		
	/**
	 * Sets the SSL context
	 */
	public void setSSLContext(SSLContextSpi ctx) {
		this.ctx = ctx;
	}
	

	/**
	 * Uses the default certificate store parameters.
	 */
	public StrictX509TrustManager() throws DSCertStoreException {
		this(DSCertStoreParameters.getDefault());
	}

	public StrictX509TrustManager(DSCertStoreParameters parameters) {

		// Rejected here because the certificate store utility is built from these parameters.
		if (parameters == null) {
			throw new IllegalArgumentException("Certificate store parameters may not be null");
		}

		// instantiate new certificate store
		certStoreUtility = new DSCertStoreUtility(parameters);

	}
	
	
	/**
	 * Both arrays may be null or empty, which only produces a debug trace. Their references are
	 * stored, not copied, so later changes to the arrays affect later checks.
	 */
	public StrictX509TrustManager(DSCertStoreParameters parameters,
			DSCertPathChecker[] sslCertPathCheckers, DSX509CertificateValidator[] x509CertificateValidators) {

		this(parameters);

		if ((sslCertPathCheckers == null || sslCertPathCheckers.length == 0)
				&& trc.isDebugEnabled())
			trc.debug("Use of StrictX509TrustManager without additional certificate path rules.");

		if ((x509CertificateValidators == null || x509CertificateValidators.length == 0)
				&& trc.isDebugEnabled())
			trc.debug("Use of StrictX509TrustManager without additional certificate validators.");

		this.sslCertPathCheckers = sslCertPathCheckers;

		this.x509CertificateValidators = x509CertificateValidators;

	}


	public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		
		// A missing or empty client chain fails before any switch is consulted, so even with
		// client authentication disabled a certificate is still required.
		if (certificates == null || certificates.length == 0) {
			// certificates null or empty
			if (trc.isInfoEnabled())
				trc.info("Client has not provided its certificates. Client validation failed.");
			throw new CertificateException(DSMessages.getString("DSTK0188"));
		}

		// trace the received certificates
		if (trc.isDebugEnabled()) {
			for (int c = 0; c < certificates.length; c++) {
				X509Certificate cert = certificates[c];
				trc.debug(" Client certificate " + (c + 1) + ":"
						+ "\n  Subject DN: " + cert.getSubjectDN()
						+ "\n  Signature Algorithm: " + cert.getSigAlgName()
						+ "\n  Valid from: " + cert.getNotBefore()
						+ "\n  Valid until: " + cert.getNotAfter()
						+ "\n  Issuer: " + cert.getIssuerDN());
			}
		}

		// Checked after the trace, so the received chain is still logged when checking is off.
		if (!isCheckClientTrustedEnabled()) {
			if (trc.isInfoEnabled())
				trc.info("Client authentication has been disabled.");
			return;
		}

		if (trc.isInfoEnabled())
			trc.info("Trying to authenticate '" + certificates[0].getSubjectDN() + "'");

		/* certificate chain 'audit' */
		try {
			// Validates against the current time; passing true lets subclasses choose the
			// client-side validator list.
			certStoreUtility.buildCertificationPath(certificates, new Date(),
					getSslCertPathCheckers(), getX509CertificateValidators(true),
					logger, getHostname());

			if (trc.isInfoEnabled())
				trc.info("Client certificate chain successfully validated.");

		} catch (Exception e) {
			if (trc.isErrorEnabled()) 
				trc.error("Client certificate validation failed.", e);
			// Created without a message, so the reason is found only through getCause. Every
			// exception type from path building ends up as this one.
			CertificateException ex = new java.security.cert.CertificateException();
			ex.initCause(e);
			throw ex;

		}
	}

	public void checkServerTrusted(X509Certificate[] certificates, String authType)
			throws CertificateException {

		if (certificates == null || certificates.length == 0) {
			if (trc.isInfoEnabled())
				trc.info("Server has not provided its certificates. Server validation failed.");
			throw new CertificateException(DSMessages.getString("DSTK0188"));
		}

		// trace the received certificates
		if (trc.isDebugEnabled()) {
			for (int c = 0; c < certificates.length; c++) {
				X509Certificate cert = certificates[c];
				trc.debug(" Server certificate " + (c + 1) + ":"
						+ "\n  Subject DN: " + cert.getSubjectDN()
						+ "\n  Signature Algorithm: " + cert.getSigAlgName()
						+ "\n  Valid from: " + cert.getNotBefore()
						+ "\n  Valid until: " + cert.getNotAfter()
						+ "\n  Issuer: " + cert.getIssuerDN());
			}
		}

		// NOT ENABLED check
		if (!isCheckServerTrustedEnabled()) {
			if (trc.isInfoEnabled())
				trc.info("Server authentication has been disabled.");
			return;
		}

		// ENABLED check
		try {
			
			if (trc.isInfoEnabled())
				trc.info("Trying to authenticate '" + certificates[0].getSubjectDN() + "'");

			// Passes false, which DynamicX509TrustManager uses to add its hostname validator on
			// this server-side path.
			certStoreUtility.buildCertificationPath(certificates, new Date(),
					getSslCertPathCheckers(), getX509CertificateValidators(false),
					logger, getHostname());

		} catch (Exception e) {

			if (trc.isErrorEnabled()) 
				trc.error("Server certificate validation failed."
						, e);

			CertificateException ex = new java.security.cert.CertificateException();
			ex.initCause(e);
			throw ex;

		}

	}
	
	/**
	 * Keeps server checking on by default. Subclasses override this to consult configuration, and
	 * returning false makes checkServerTrusted accept any non-empty chain.
	 */
	public boolean isCheckServerTrustedEnabled(){
		return true;
	}

	public boolean isCheckClientTrustedEnabled(){
		return true;
	}
	

	/**
	 * Returns an empty array on every call, so no issuers are advertised as accepted.
	 */
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[] {};
	}

	/**
	 * Returns configured authentication rules for certificates path checking.
	 */
	public DSCertPathChecker[] getSslCertPathCheckers() {
		return sslCertPathCheckers;
	}

	/**
	 * Sets rules for path certificates checking.
	 */
	public void setSslCertPathCheckers(DSCertPathChecker[] sslCertPathCheckers) {
		this.sslCertPathCheckers = sslCertPathCheckers;
	}

	/**
	 * Returns configured 'trust' related validators.
	 */
	public DSX509CertificateValidator[] getX509CertificateValidators() {
		return x509CertificateValidators;
	}
	
	/**
	 * The flag is ignored here, and the same array is returned as from the no-argument getter.
	 */
	public DSX509CertificateValidator[] getX509CertificateValidators(boolean isServer) {
		return x509CertificateValidators;
	}

	/**
	 * Sets the additional 'trust' validators
	 */
	public void setX509CertificateValidators(DSX509CertificateValidator[] certificateValidators) {
		// Replacing the validators takes effect on the next check, since each check reads them
		// through the getter.
		this.x509CertificateValidators = certificateValidators;
	}


	/**
	 * Returns hostname
	 * @return
	 */
	public String getHostname() {
		return hostname;
	}

	/**
	 * Sets hostname
	 * @param hostname the hostname to set
	 */
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	/**
	 * Returns port
	 * @return
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Sets port
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}
}
