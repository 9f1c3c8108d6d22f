package com.evvador.dstk.datamanager;

import java.util.Properties;

/**
 * Properties for certificate validation
 * <p>
 * Not all valid properties are listed here. For the whole list, one should look at
 * @link DSCertStoreParameters#certPathValidationParameters. 
 *
 */
public class DSCertValidationProperties extends Properties
{
	private static final long serialVersionUID = 20070203L;
	
	/**
	 * Path of the CRLs area
	 * String: Folder.
	 */
	public final static String PROP_CDB_CRL_PATH = "dstkCRLPath";
	
	
	/**
	 * Boolean property indicating whether the CA prerequisite certificate CRL is downloaded / verified
	 * Boolean: true/false.
	 */
	public final static String PROP_CDB_CRL_ENABLE = "dstkCRLEnable";
	
	/**
	 * Check the certificate against the local CRL or remote check with OCSP. 
	 * String: local / ocsp.
	 */
	public final static String PROP_CDB_CRL_METHOD = "dstkCRLMethod";
        
    public final static String CRL_METHOD_LOCAL = "local";
    
    public final static String CRL_METHOD_OCSP = "ocsp";
}
