package com.evvador.dstk.esb;

import com.evvador.dstk.DSCRLException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSGenericException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.datamanager.DSCertStoreParameters;
import com.evvador.dstk.datamanager.DSRecipientIdentity;

import java.net.URL;

/**
 * The DSEnvelopeMediation public interface.
 */
public interface DSEnvelopeMediation extends DSMediation {

	/** Envelope recipients attribute. */
	public static final String	PROP_ENVELOPE_RECIPIENT = "dstkEnvelopeRecipient";	

	/** Action modes/IDs. Action ID=3. Envelope */
	public static final int ACTION_ENVELOPE               = 0x03;
	/** Action modes/IDs. Action ID=4. Open (de-envelope) */
	public static final int ACTION_OPEN_ENVELOPE          = 0x04;

	/**
	 * Envelope data and store the input message in the output buffer.
	 *
	 * @param attr The recipients of this envelope.
	 * @param params Certification store parameters.
	 * @param algorithm Encryption algorithm.
	 * @exception DSNoSuchAlgorithmException Algorithm is not supported.
	 * @exception DSInvalidAlgorithmParameterException Invalid algorithm parameter.
	 * @exception DSIOException Error performing I/O.
	 * @exception DSCertificateException Error decoding X.509 certificate.
	 * @exception DSCertPathBuilderException Error building certification path.
	 * @exception DSCertStoreException Error in certification store
	 * @exception DSPasswordNotFoundException Password not found in password server.
	 */
	void envelope(String[] attr, DSCertStoreParameters params, String algorithm) throws DSNoSuchAlgorithmException,
																		 			           DSInvalidAlgorithmParameterException,
																		 			           DSIOException,
																		 			           DSCertificateException,
																					 	       DSCertPathBuilderException,
																					 	           DSCertStoreException,
																							     DSPasswordNotFoundException,
																					             DSGenericException,
																										   DSInvalidKeyException, 
																							 			DSNoSuchProviderException,
																							 			DSCRLException;
	
	/**
	 * Envelope data and store the input message in the output buffer.
	 *
	 * @param attr The recipients of this envelope.
	 * @param params Certification store parameters.
	 * @param algorithm Encryption algorithm.
	 * @exception DSNoSuchAlgorithmException Algorithm is not supported.
	 * @exception DSInvalidAlgorithmParameterException Invalid algorithm parameter.
	 * @exception DSIOException Error performing I/O.
	 * @exception DSCertificateException Error decoding X.509 certificate.
	 * @exception DSCertPathBuilderException Error building certification path.
	 * @exception DSCertStoreException Error in certification store
	 * @exception DSPasswordNotFoundException Password not found in password server.
	 */
	void envelope(URL[] attr, DSCertStoreParameters params, String algorithm) throws DSNoSuchAlgorithmException,
																		 						 DSInvalidAlgorithmParameterException,
																		 				     DSIOException,
																		 			           DSCertificateException,
																					 	       DSCertPathBuilderException,
																					 	           DSCertStoreException,
																							     DSPasswordNotFoundException,
																					             DSGenericException,
																										   DSInvalidKeyException, 
																							 			DSNoSuchProviderException,
																							 			DSCRLException;
	/**
	 * Open envelope and store the input message in the output buffer.
	 *
	 * @param id User recipient identity.
	 * @exception DSNoSuchAlgorithmException Algorithm is not supported.
	 * @exception DSInvalidAlgorithmParameterException Invalid algorithm parameter.
	 * @exception DSIOException Error performing I/O.
	 * @exception DSKeyStoreException Error in key store.
	 * @exception DSCertificateException Error decoding X.509 certificate.
	 * @exception DSCertStoreException Error in certification store
	 * @exception DSNoSuchProviderException Provider not found.
	 * @exception DSPasswordNotFoundException Password not found in password server.
	 */
	void openEnvelope(DSRecipientIdentity id) throws DSNoSuchProviderException,
																	 DSKeyStoreException,
									 					         DSCertificateException,
													         DSIOException,
												 	             DSNoSuchAlgorithmException,
										             DSInvalidAlgorithmParameterException,
												 	         DSCertStoreException,
															       DSUnrecoverableKeyException,
							                 DSPasswordNotFoundException,
							                 DSGenericException,
																			 DSCRLException;
	/**
	 * Is Input/Output data an enveloped object? Check if the given Object is an
	 * Enveloped-data MIME or binary object.
	 *
	 * @param obj Object to verify.
	 * @return True/false if the Object is/is not an Enveloped-data MIME or binary object.
	 */
	boolean isEnveloped(Object obj);
}
