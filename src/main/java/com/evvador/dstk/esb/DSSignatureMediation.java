package com.evvador.dstk.esb;

import com.evvador.dstk.DSCMSException;
import com.evvador.dstk.DSCRLException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertStoreNotFoundException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSCertificateExpiredException;
import com.evvador.dstk.DSCertificateNotYetValidException;
import com.evvador.dstk.DSGenericException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSTSPException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.datamanager.DSCertStoreParameters;
import com.evvador.dstk.datamanager.DSSigner;
import com.evvador.dstk.datamanager.DSSignerInfo;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;

/**
 * The DSSignatureMediation public interface.
 */
public interface DSSignatureMediation extends DSMediation {

	/** Signature attached property. Defines if it's a detached signature. */
	public static final String	PROP_SIGNATURE_ATTACHED             = "dstkSignAttached";

	/** Signature info property. Index position in the input array. */
	public static final String	PROP_SIGNATURE_INFO                 = "dstkSignInfo";


	/** Action modes/IDs. Action ID=1. Sign data. */
	public static final int		ACTION_SIGN                      = 0x01;

	/** Action modes/IDs. Action ID=2. Open (un-sign) data. */
	public static final int		ACTION_OPEN_SIGNED               = 0x02;


	/** Signature Algorithm property. */
	public static final String	PROP_SIGNER_DIGEST_ALGORITHM      = "dstkSignDigestAlgorithm";
	
	/** Countersignatures validation. */
	public static final String PROP_CHECK_COUNTERSIGNATURES       = "dstkCheckCountersignatures";

	/** Signing certificate validation. */
	public static final String PROP_CHECK_SIGNING_CERTIFICATE     = "dstkCheckSigCertificate";
	
	/** Ignore Signature Time Stamp value. */
	public static final String PROP_IGNORE_TIMESTAMP              = "dstkIgnoreTimeStamp";
	
	/**
	 * Sign data and store the input message in the output buffer.
	 *
	 * @param attr Warrant Identity attribute(s).
	 * @param attachSignature Attached or detached signature flag.
	 * @exception DSKeyStoreException Accessing a protected keystore requires a password.
	 * @exception DSCertificateException Invalid certificate.
	 * @exception DSUnrecoverableKeyException Unable to recover key.
	 * @exception DSNoSuchAlgorithmException Algorithm is not supported.
	 * @exception DSInvalidAlgorithmParameterException Invalid algorithm parameter.
	 * @exception DSIOException Error performing I/O.
	 * @exception DSInvalidKeyException Invalid algorithm key.
	 * @exception DSCertificateExpiredException Certificate Expired.
	 * @exception DSCertPathBuilderException Certificate path validation error.
	 * @exception DSCertStoreException Error in certification store.
	 * @exception DSCertStoreNotFoundException Certificate store not found
	 */
	public void sign(DSSigner[] attr, boolean attachSignature) throws DSCertStoreException, 
																										DSNoSuchProviderException, 
																										DSNoSuchAlgorithmException,  
																										DSInvalidAlgorithmParameterException, 
																										DSIOException, 
																										DSKeyStoreException, 
																										DSCertificateException,
																										DSUnrecoverableKeyException, 
																										DSInvalidKeyException,
																										DSCertificateExpiredException,
																										DSCertPathBuilderException,
																										DSGenericException,
																										DSPasswordNotFoundException,
																										DSKeyStoreNotFoundException,
																										DSCertificateNotYetValidException,
																										DSCertStoreNotFoundException,
																										DSCRLException,
																										DSSignatureException;
	
	/**
	 * Sign data and store the input message in the output buffer.
	 *
	 * @param attr Warrant Identity attribute.
	 * @param attachSignature Attached or detached signature flag.
	 * @exception DSKeyStoreException Accessing a protected keystore requires a password.
	 * @exception DSCertificateException Invalid certificate.
	 * @exception DSUnrecoverableKeyException Unable to recover key.
	 * @exception DSNoSuchAlgorithmException Algorithm is not supported.
	 * @exception DSInvalidAlgorithmParameterException Invalid algorithm parameter.
	 * @exception DSIOException Error performing I/O.
	 * @exception DSInvalidKeyException Invalid algorithm key.
	 * @exception DSCertificateExpiredException Certificate Expired.
	 * @exception DSCertPathBuilderException Certificate path validation error.
	 * @exception DSCertStoreException Error in certification store.
	 * @exception DSCertStoreNotFoundException Certificate store not found
	 */
	public void sign(DSSigner attr, boolean attachSignature) throws DSCertStoreException, 
																										DSNoSuchProviderException, 
																										DSNoSuchAlgorithmException,  
																										DSInvalidAlgorithmParameterException, 
																										DSIOException, 
																										DSKeyStoreException, 
																										DSCertificateException,
																										DSUnrecoverableKeyException, 
																										DSInvalidKeyException,
																										DSCertificateExpiredException,
																										DSCertPathBuilderException,
																										DSGenericException,
																										DSPasswordNotFoundException,
																										DSKeyStoreNotFoundException,
																										DSCertificateNotYetValidException,
																										DSCertStoreNotFoundException,
																									  DSCRLException,
																									  DSSignatureException;
	
	/**
	 * Sign data and store the input message in the output buffer.
	 *
	 * @param attr Warrant Identity attribute or null (detached signature).
	 * @exception CertStoreException Error in Certificate Store
	 * @exception NoSuchProviderException Provider not found.
	 * @exception NoSuchAlgorithmException Algorithm is not supported.
	 * @exception InvalidAlgorithmParameterException Invalid algorithm parameter.
	 * @exception IOException Error performing I/O.
	 * @exception KeyStoreException Accessing a protected keystore requires a password.
	 * @exception CertificateException Invalid certificate.
	 * @exception UnrecoverableKeyException Unable to recover key.
	 * @exception InvalidKeyException Invalid algorithm key.
	 * @exception NullPointerException Provided identity does not reference a single certificate.
	 * @exception IllegalArgumentException When invalid attributes are informed. Subject or serial number are required 
	 * attributes to identify a certificate.
	 * @exception CertificateExpiredException Certificate Expired.
	 * @exception CertPathBuilderException Certificate path validation error.
	 */
	
	public void sign(DSSigner attr) throws CertStoreException, 
														 NoSuchProviderException, 
														 NoSuchAlgorithmException,  
														 InvalidAlgorithmParameterException, 
														 IOException, 
														 KeyStoreException, 
														 CertificateException, 
														 UnrecoverableKeyException, 
														 InvalidKeyException,
														 NullPointerException,
														 IllegalArgumentException,
														 CertificateExpiredException,
														 CertPathBuilderException,
														 DSGenericException,
														 SignatureException,
														 DSCMSException,
														 DSTSPException,
														 DSPasswordNotFoundException,
														 DSCRLException;
	
	/**
	 * Open a signed-data document and store the input message in the output buffer.
	 *
	 * @param cParam   Certification parameters.
	 * @exception IndexOutOfBoundsException Index out of bounds [for getDetachedSignature]
	 * @exception DSKeyStoreException Error in key store.
	 * @exception DSIOException Error performing I/O.
	 * @exception DSCertificateException Error decoding X.509 certificate.
	 * @exception DSCertStoreException Certification database error.
	 * @exception DSNoSuchProviderException Provider not found.
	 * @exception DSNoSuchAlgorithmException Algorithm is not supported.
	 * @exception DSCertPathBuilderException Error building certification path.
	 * @exception DSInvalidAlgorithmParameterException Invalid algorithm parameter.
	 * @exception DSInvalidKeyException Accessing a protected keystore requires a password.
	 * @exception DSSignatureException Error in Signature
	 */
	public void openSigned(DSCertStoreParameters cParam) throws DSNoSuchProviderException,
																							DSNoSuchAlgorithmException,
																							DSCertStoreException,
																							DSKeyStoreException,
																							DSInvalidAlgorithmParameterException,
																							DSCertificateException,
																							DSIOException,
																							DSCertPathBuilderException,
																							DSGenericException,
																							DSInvalidKeyException,
																							DSSignatureException,
																							DSPasswordNotFoundException,
																							DSCRLException,
																							DSCertificateNotYetValidException,
																							DSCertificateExpiredException;

	/**
	 * Is Input/Output data a signed object? Check if the given Object is a
	 * Signed-data MIME (or attached) object.
	 *
	 * @param obj Object to verify.
	 * @return True/false if the Object is/is not a Signed-data MIME or binary object.
	 */
	public boolean isSigned(Object obj);

	/**
	 * Get signature info from the action. DSMediationAction should have been performed before
	 * Get the signature metadata generated by the action(s).
	 *
	 * @return Signature metadata.
	 */
	public DSSignerInfo[] getSignerInfo();
	
}
