package com.evvador.dstk;

/** This exception thrown by the CertStore Factory when a certificate is not found.
  *
 */
public class DSCertificateNotFoundException
	extends DSCertStoreException
{

	/**
	 * serial version
	 */
	private static final long serialVersionUID = 20070203L;

	public DSCertificateNotFoundException(Exception innerExc, int facility, int reason, String message)
	{
		super(innerExc, facility, reason, message);
	}

	/**
	 * A null innerExc is accepted and gives an empty message through DSCertStoreException.
	 */
	public DSCertificateNotFoundException(Exception innerExc, int facility, int reason) {
		super(innerExc, facility, reason);
	}
}
