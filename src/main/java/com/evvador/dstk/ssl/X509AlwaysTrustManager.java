package com.evvador.dstk.ssl;

import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * This module provides SSL trust manager that always trust remote peer
 * certifiate
 * 
 * 
 */
public class X509AlwaysTrustManager implements X509TrustManager {

	private static DSTrc trc = DSLogFactory.getTrc("F_SSL", X509AlwaysTrustManager.class);

	/** Stored server certificate. */
	protected X509Certificate cert;

	/**
	 * Gets issuers trusted by our service.
	 * 
	 * @return Java array of <code>java.security.cert.X509Certificate</code>
	 *         objects
	 */
	public X509Certificate[] getAcceptedIssuers() {
		if (trc.isDebugEnabled())
			trc.debug("Get accepted Issuers");
		return new X509Certificate[] {};
	}

	/**
	 * Checks whether the client certificate can be trusted (ClientAuth)
	 * 
	 * @param certificates
	 *            Java array of <code>java.security.cert.X509Certificate</code>
	 *            objects
	 */
	public boolean isClientTrusted(X509Certificate[] certificates) {
		if (trc.isInfoEnabled())
			trc
					.info("[SSL] ClientAuth is disabled, client certificates are not validated.");
		return true;
	}

	/**
	 * Do not validate client certificate. Just log this information.
	 */
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if (trc.isInfoEnabled())
			trc
					.info("[SSL] ClientAuth is disabled, client certificates are not validated.");
	}

	/**
	 * Do not validate server certificate. Just log this information.
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if (trc.isInfoEnabled())
			trc.info("[SSL] ServerAuth is disabled, server certificates are not validated.");
	}

	/**
	 * Checks whether the server certificate can be trusted (ServerAuth)
	 * 
	 * @param certificates
	 *            Java array of <code>java.security.cert.X509Certificate</code>
	 *            objects
	 */
	public boolean isServerTrusted(X509Certificate[] certificates) {
		if (trc.isInfoEnabled())
			trc.info("[SSL] ServerAuth is disabled, server certificates are not validated.");
		return true;
	}

	/**
	 * Returns a String representation of the name wich identifies this
	 * TrustManager.
	 */
	@Override
	public String toString() {
		return "toString: X509AlwaysTrustManager";
	}

}
