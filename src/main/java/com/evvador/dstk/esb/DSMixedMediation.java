package com.evvador.dstk.esb;

import com.evvador.dstk.DSCRLException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSCertificateExpiredException;
import com.evvador.dstk.DSCertificateNotYetValidException;
import com.evvador.dstk.DSGenericException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.datamanager.DSCertStoreParameters;
import com.evvador.dstk.datamanager.DSRecipientIdentity;

/**
 * The DSMixedMediation public interface.
 */
public interface DSMixedMediation extends DSSignatureMediation, DSEnvelopeMediation {

	/** Action modes/IDs. Action ID=5. Sign and Envelope data */
	public static final int		ACTION_SIGN_ENVELOPE         = 0x05;
	/** Action modes/IDs. Action ID=6. Open (un-sign and de-envelope) data */
	public static final int		ACTION_OPEN                  = 0x06;
	/** Action modes/IDs. Action ID=9. Open Signed Enveloped data */
	public static final int		ACTION_OPEN_SIGN_ENVELOPE    = 0x09;

	/**
	 * Sign and envelope input message and store the input message in the output buffer.
  	 *
	 * @param signerAttr Signer alias.
	 * @param recipientAttr The recipients of this envelope. 
	 * @exception DSKeyStoreException Error in key store.
	 * @exception DSNoSuchAlgorithmException Algorithm is not supported.
	 * @exception DSIOException Error performing I/O.
	 * @exception DSCertStoreException Error in certification store.
	 * @exception DSPasswordNotFoundException Password not found in password server.
	 * @exception DSNoSuchProviderException Provider not found.
	 * @exception DSInvalidAlgorithmParameterException Invalid algorithm parameter.
	 * @exception DSCertificateException Error decoding X.509 certificate.
	 * @exception DSUnrecoverableKeyException Unable to recover key.
	 * @exception DSCertificateExpiredException Certificate Expired.
	 */
	public void signAndEnvelope(String signerAttr, String[] recipientAttr) throws DSKeyStoreException,
														                                                   DSNoSuchAlgorithmException,
														                                                   DSIOException,
															                                                 DSCertStoreException,
															                                                 DSPasswordNotFoundException,
													                                                     DSNoSuchProviderException,
												                                                    DSInvalidAlgorithmParameterException,
												                                                    DSCertificateException,
												                                                    DSUnrecoverableKeyException,
												                                                    DSInvalidKeyException,
												                                                     DSCertificateExpiredException,
													                                                  DSCertPathBuilderException,
													                                                  DSGenericException,
													                                                  DSCRLException,
													                                                  DSSignatureException,
													                                                  DSCertificateNotYetValidException;

	/**
	 * Open and verify signature (and attached digest) and store the input
	 * message in the output buffer.
	 *
	 * @param attr Receiver identity attribute for this signed message.
	 * @param csp CertStoreParameters where to open the signed message.
	 * @exception IndexOutOfBoundsException Index out of bounds [for getDetachedSignature]
	 * @exception DSKeyStoreException Error in key store.
	 * @exception DSIOException Error performing I/O.
	 * @exception DSCertificateException Error decoding X.509 certificate.
	 * @exception DSNoSuchProviderException Provider not found.
	 * @exception DSNoSuchAlgorithmException Algorithm is not supported.
	 * @exception DSCertPathBuilderException Error building certification path.
	 * @exception DSCertStoreException Error in certification store.
	 * @exception DSInvalidAlgorithmParameterException Invalid algorithm parameter.
	 * @exception DSUnrecoverableKeyException Unable to recover key.
	 * @exception DSInvalidKeyException Accessing a protected keystore requires a password.
	 * @exception DSSignatureException Error in Signature
	 * @exception DSPasswordNotFoundException Password not found in password server.
	 */
	public void open(DSRecipientIdentity attr, DSCertStoreParameters csp) throws DSKeyStoreException,
																                                              DSIOException,
															                                                  DSCertificateException,
															                                                  DSNoSuchProviderException,
													                                                      DSNoSuchAlgorithmException,
													                                                      DSCertPathBuilderException,
													                                                      DSCertStoreException,
																			                                      DSInvalidAlgorithmParameterException,
																			                                  DSUnrecoverableKeyException,
																			                                  DSInvalidKeyException,
																			                                  DSSignatureException,
																			                                  DSPasswordNotFoundException,
																			                                  DSGenericException,
																			                                  DSCRLException,
													                                                  DSCertificateNotYetValidException,
													                                                  DSCertificateExpiredException;


}
