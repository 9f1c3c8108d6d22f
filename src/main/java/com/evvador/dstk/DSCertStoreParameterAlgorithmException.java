/*
 * Holds no state of its own, and both constructors pass straight to DSCertStoreException; the
 * three-argument form takes its message from innerExc, or uses an empty message when innerExc is
 * null.
 */
package com.evvador.dstk;

/**
 * This exception thrown by the CertStore Factory
 */
public class DSCertStoreParameterAlgorithmException
	extends DSCertStoreException
{

	/**
	 * serial version
	 */
	private static final long serialVersionUID = 20070203L;

	public DSCertStoreParameterAlgorithmException(Exception innerExc, int facility, int reason, String message)
	{
		super(innerExc, facility, reason, message);
	}

	public DSCertStoreParameterAlgorithmException(Exception innerExc, int facility, int reason)
	{
		super(innerExc, facility, reason);
	}
}
