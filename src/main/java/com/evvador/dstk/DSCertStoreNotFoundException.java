/*
 * Reports a certificate store that could not be found as a DSCertStoreException with the fixed
 * reason code 1857, keeping the FileNotFoundException as its cause and, optionally, the store
 * name.
 */
package com.evvador.dstk;

import com.evvador.dstk.log.DSMessages;

import java.io.FileNotFoundException;

/**
 * This exception thrown by the CertStore Factory when the keyStore/LDAP server is not available. 
 *
 */
public class DSCertStoreNotFoundException
	extends DSCertStoreException
{

	/**
	 * serial version
	 */
	private static final long serialVersionUID = 20070203L;
	/**
	 * Stays null when the two-argument constructor is used.
	 */
	private String keyStoreName;

	public DSCertStoreNotFoundException(FileNotFoundException innerExc, int facility)
	{
		super(innerExc, facility, 1857);
	}

	public DSCertStoreNotFoundException(FileNotFoundException innerExc, int facility, int type, String keyStoreName)
	{
		// The type value is used as an index into DSConstants.certStoreTypes, so it must lie
		// within that array's bounds.
		super(innerExc, facility, 1857
				, DSMessages.format("DSTK0047", new Object[]{DSConstants.certStoreTypes[type], keyStoreName}));
		this.keyStoreName = keyStoreName;
	}
	
	public String getKeyStoreName()
	{
		return keyStoreName;
	}
}
