package com.evvador.dstk.datamanager;

import java.security.cert.X509Certificate;

/**
 * Interface methods to validate a certificate.
 */
public interface DSX509CertificateValidator {

	/** Revision ID. */
	public static final String _RCSID = "$Id $"; 
	
	/** 
	 * Validate certificate.
	 * @param cert X.509 certificate to validate.
	 * @exception DSX509CertificateValidatorException Error on certificate validation.
	 */
	void validate(X509Certificate cert) throws DSX509CertificateValidatorException;
}
