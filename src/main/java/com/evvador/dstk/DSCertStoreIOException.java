package com.evvador.dstk;

/**
 * Thrown by the CertStore Factory in case of I/O problems.
 */
public class DSCertStoreIOException
	extends DSCertStoreException
{

	/**
	 * serial version
	 */
	private static final long serialVersionUID = 20070203L;

	/**
	 * A null innerExc is allowed and gives an empty message, as in DSCertStoreException.
	 */
	public DSCertStoreIOException(Exception innerExc, int facility, int reason)
	{
		super(innerExc, facility, reason);
	}

	public DSCertStoreIOException(Exception innerExc, int facility, int reason, String message)
	{
		super(innerExc, facility, reason, message);
	}

}
