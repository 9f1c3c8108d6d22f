/*
 * Creates and opens CMS (PKCS #7) messages on the byte buffers held by the superclass: signing
 * with optional timestamps, enveloping for certificate or secret-key recipients, decrypting,
 * verifying, and sign-then-envelope. The open methods decode super.input through convertInput
 * according to the dstkInputEncoding attribute, while sign and envelope read it as raw bytes. Each
 * operation builds or parses the message with Bouncy Castle's CMS classes, stores the result in
 * super.output, and, when it produces a message, re-encodes it with convertOutput according to
 * dstkOutputEncoding. Library exceptions are wrapped into the toolkit's DS exceptions with fixed
 * numeric codes. The combined operations chain two steps by feeding the first step's output back
 * in as input and overriding the encoding attributes, so attribute state carries over between
 * calls.
 */
package com.evvador.dstk.datamanager;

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
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.codec.Base32;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.KEKRecipientInformation;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.util.encoders.Base64;

/**
 * The implementation of {@linkplain DSMessageManager} with CMS (PKCS #7) 
 * format, supporting sign, envelope, and sign and envelope.
 */
public class DSCMSMessage extends DSMessageManager {
	/**
	 * This is the standard Id of versioning-system.
	 */
	static final String _RCSID = "$Id: DSCMSMessage.java,v 1.96 2007-12-20 17:38:59 devuser Exp $";
	/**
	 * the concrete implementation of {@link DSTrc}.
	 */
	private static DSTrc trc = DSLogFactory.getTrc("F_CMS", DSCMSMessage.class);
	
	/**
	 * Constructor.
	 */
	public DSCMSMessage() {
		super();
		// Both constructors call initActions only after the superclass constructor has run, so the
		// two paths end in the same state and differ only in whether a factory is passed on.
		initActions();
	}
	

	
	/**
	 * Constructor.
	 */
	DSCMSMessage(DSDataManagerFactory fact) {
		super(fact);
		initActions();
	}
	
	/* (non-Javadoc)
	 * @see com.evvador.dstk.datamanager.DSMessageManager#sign(com.evvador.dstk.datamanager.DSSigner[], boolean)
	 */
	@Override
	public void sign(DSSigner[] signers, boolean encapsulate) 
				throws DSCertStoreException, 
				DSNoSuchProviderException, DSNoSuchAlgorithmException, 
				DSInvalidAlgorithmParameterException, 
				DSIOException, DSKeyStoreException, DSCertificateException, 
				DSUnrecoverableKeyException, DSInvalidKeyException, 
				DSCertificateExpiredException, DSCertPathBuilderException, 
				DSGenericException, DSPasswordNotFoundException, DSKeyStoreNotFoundException, 
				DSCertificateNotYetValidException, DSCertStoreNotFoundException, 
				DSCRLException, DSSignatureException {
		// The input is cast straight to byte[] and is not passed through convertInput, so
		// dstkInputEncoding has no effect on what gets signed.
		byte[] input = (byte[])super.input;
		try {
			if (trc.isCallEnabled()) {
				trc.call("sign", new Object[] {"signers", signers, 
					"encapsulate", (encapsulate? "true" : "false")});
			}
			// An empty signer array or empty input is rejected before any provider or keystore
			// work is done.
			if (signers.length == 0) {
				throw new DSIllegalArgumentException(new IllegalArgumentException(DSMessages.getString("DSTK0001")), -532283392, 1314);
			}
			
			if (input.length == 0) {
				throw new DSIllegalArgumentException(new IllegalArgumentException(DSMessages.getString("DSTK0003")), -532283392, 1314);
			}

			DSJCEProvider.init();
			CMSProcessable content = new CMSProcessableByteArray(input);
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			// The provider is overwritten on every pass, so generate uses the provider of the last
			// signer. For example, with signers A and B, it uses B's provider name for all
			// signatures.
			String provider = null;

			for (int i = 0; i < signers.length; i++) {
				provider = signers[i].getProviderName();
				String digest = signers[i].getDigestAlgorithm();
				PrivateKey key = signers[i].getPrivatekey();
				X509Certificate cert = signers[i].getSignCertificate();
				// If either the key or the certificate is missing, both are loaded from the
				// keystore described by the signer. This replaces whichever one had been set.
				if (key == null || cert == null) {
					// read from keystore
					DSJavaKeyStore keystore = new DSJavaKeyStore(signers[i]);
					try {
						key = keystore.getPrivateKey().getPKI();
						cert = keystore.getCertificateFromPrivateKey();
					} catch (NoSuchProviderException nspe) {
						throw new DSNoSuchProviderException(nspe, -532283392, 1744);
					} catch (DSKeyStoreException e) {
						// DSKeyStoreException is already a toolkit exception, so it is rethrown
						// unchanged instead of being wrapped again.
						throw e;
					} catch (CertificateException ce) {
						throw new DSCertificateException(ce, -532283392, 1536);
					} catch (NoSuchAlgorithmException nsae) {
						throw new DSNoSuchAlgorithmException(nsae, -532283392, 1728);
					} catch (UnrecoverableKeyException uke) {
						throw new DSUnrecoverableKeyException(uke, -532283392, 1808);
					}
				}
				// Signed attributes are built from this signer's digest and certificate. Unsigned
				// attributes are passed as null here, because timestamps are added as unsigned
				// attributes only after generation.
				ASN1EncodableVector signedAttrs = getSignedAttributes(digest, cert);
				gen.addSigner(key, cert, digest, 
						new AttributeTable(signedAttrs), null);
				
				// When this flag is set, a Collection CertStore holding only this signer's
				// certificate is added, which embeds that certificate in the SignedData. The store
				// is always created with the "BC" provider, whatever provider the signer names.
				if (signers[i].isCrlCheckEnabled()) {
					// build the certificate list
					CertStore certsAndCRLs = null;
					try {
						certsAndCRLs = CertStore.getInstance
							("Collection", 
							 new CollectionCertStoreParameters(Collections.singleton(cert)), "BC");
					} catch (InvalidAlgorithmParameterException iape) {
						throw new DSInvalidAlgorithmParameterException(iape, -532283392, 1648);
					} catch (NoSuchAlgorithmException nsae) {
						throw new DSNoSuchAlgorithmException(nsae, -532283392, 1728);
					} catch (NoSuchProviderException nspe) {
						throw new DSNoSuchProviderException(nspe, -532283392, 1744);
					} 
					try {
						gen.addCertificatesAndCRLs(certsAndCRLs);
					} catch (CertStoreException cse) {
						throw new DSCertStoreException(cse, -532283392, 1568);
					} catch (CMSException ce) {
						throw new DSCMSException(ce, -532283392, 1584);
					}
				}
				
				if (trc.isTraceEnabled()) {
					trc.trace("Signer # " + i + "added to SignedData");
				}
			}
			CMSSignedData signed = null;
			try {
				// With encapsulate true the content travels inside the SignedData. With false the
				// result is detached, and openSigned then needs the content supplied through
				// signedContent.
				signed = gen.generate(content, encapsulate, provider);
			} catch (NoSuchAlgorithmException nsae) {
				throw new DSNoSuchAlgorithmException(nsae, -532283392, 1728);
			} catch (NoSuchProviderException nspe) {
				throw new DSNoSuchProviderException(nspe, -532283392, 1744);
			} catch (CMSException ce) {
				throw new DSCMSException(ce, -532283392, 1584);
			}

			// Timestamping runs after generation because it needs each finished signature value.
			// Each signer is rebuilt with the token response as its unsigned attributes.
			if (tsParam!=null){

				SignerInformationStore    signerInformationStore  = signed.getSignerInfos();
				Collection                sigs                    = signerInformationStore.getSigners();		
				Collection                newSigs                 = new ArrayList();
				Iterator it = sigs.iterator();
				while (it.hasNext()){
					SignerInformation         signer  = (SignerInformation)it.next();
					// The request is built from the raw signature bytes and sent through the
					// protocol handler. The response is checked against the same request before it
					// is attached.
					byte[] request = tsParam.buildRequest(signer.getSignature());
					byte[] response = tsParam.tspProtocolHandler(request);
					tsParam.validateTSRTSQ(request,response);
					AttributeTable unsignedAttributes= DSUtil.buildUnsignedAttributeTable(response);
					signer= SignerInformation.replaceUnsignedAttributes(signer,unsignedAttributes);
					newSigs.add(signer);
				}
				SignerInformationStore newSignerInformationStore= new SignerInformationStore(newSigs);
				// replaceSigners returns a new SignedData, so signed must be reassigned for the
				// timestamped signers to reach the output.
				signed = CMSSignedData.replaceSigners(signed,newSignerInformationStore);			
			}

			try {
				// The output is stored before convertOutput because convertOutput reads and
				// rewrites super.output in place. Its return value is not used here.
				super.output = signed.getEncoded();
			    convertOutput();
			} catch (IOException ioe) {
				throw new DSIOException(ioe, -532283392, 1680);
			}
		} finally {
			// This runs in finally, so the return trace is logged even when signing throws.
			if (trc.isCallEnabled()) {
				trc.ret("sign");
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.evvador.dstk.datamanager.DSMessageManager#envelope(java.lang.String[], com.evvador.dstk.datamanager.DSCertStoreParameters, java.lang.String)
	 */
	@Override
	public void envelope(String[] recipients, DSCertStoreParameters recipientInfo, 
			String encryptionAlgorithm) throws DSNoSuchAlgorithmException, 
			DSInvalidAlgorithmParameterException, DSIOException, 
			DSCertificateException, DSCertPathBuilderException, 
			DSCertStoreException, DSPasswordNotFoundException, 
			DSGenericException, DSInvalidKeyException, DSNoSuchProviderException,
			DSCRLException {
		// All three public overloads share envelopeImpl. The DSSecret overload passes a null
		// recipientInfo, and that null is what selects the secret-key branch.
		envelopeImpl(recipients, recipientInfo, encryptionAlgorithm);
	}

	/* (non-Javadoc)
	 * @see com.evvador.dstk.datamanager.DSMessageManager#envelope(com.evvador.dstk.datamanager.DSSecret[], java.lang.String)
	 */
	@Override
	public void envelope(DSSecret[] recipients, String encryptionAlgorithm) 
			throws DSNoSuchAlgorithmException, 
			DSInvalidAlgorithmParameterException, DSIOException, 
			DSCertificateException, DSCertPathBuilderException, 
			DSCertStoreException, DSPasswordNotFoundException, 
			DSGenericException, DSInvalidKeyException,
			DSNoSuchProviderException, DSCRLException {
		envelopeImpl(recipients, null, encryptionAlgorithm);
	}

	/* (non-Javadoc)
	 * @see com.evvador.dstk.datamanager.DSMessageManager#envelope(java.net.URL[], com.evvador.dstk.datamanager.DSCertStoreParameters, java.lang.String)
	 */
	@Override
	public void envelope(URL[] recipients, DSCertStoreParameters recipientInfo, 
			String encryptionAlgorithm) 
			throws DSNoSuchAlgorithmException, 
			DSInvalidAlgorithmParameterException, DSIOException, 
			DSCertificateException, DSCertPathBuilderException, 
			DSCertStoreException, DSPasswordNotFoundException, 
			DSGenericException, DSInvalidKeyException, DSNoSuchProviderException,
			DSCRLException {
		envelopeImpl(recipients, recipientInfo, encryptionAlgorithm);
	}

	private void envelopeImpl(Object[] recipients, DSCertStoreParameters recipientInfo, 
			String encryptionAlgorithm) 
			throws DSNoSuchProviderException, DSPasswordNotFoundException, 
			DSNoSuchAlgorithmException, 
			DSCertificateException, DSInvalidAlgorithmParameterException, 
			DSCertStoreException, DSIOException, DSCertPathBuilderException,
			DSCMSException {
			
		if (trc.isCallEnabled()) {
			trc.call("envelope", new Object[] {"recipients", recipients, 
					"recipientInfo", recipientInfo, 
					"encryptionAlgorithm", encryptionAlgorithm});
		}
			
		try {
			// A null or empty recipient array is rejected before the provider is initialised.
			if ((recipients == null) || (recipients.length == 0)) {
				throw new DSIllegalArgumentException(new IllegalArgumentException(DSMessages.getString("DSTK0006")), -532283392, 1632);
			}
			DSJCEProvider.init();
			// As in sign, the input is taken as raw bytes without convertInput.
			CMSProcessable data = 
				new CMSProcessableByteArray((byte[])input);
			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
			DSCertStoreUtility certStore = null;
			// The presence of recipientInfo decides the mode for every recipient. With a store,
			// each entry names a certificate by URL or String; without one, each entry is cast to
			// DSSecret.
			if (recipientInfo != null) {
				certStore = new DSCertStoreUtility(recipientInfo);
			}
			for (int i = 0; i < recipients.length; i++) {
				X509Certificate cert = null;
				if (certStore != null) {
					try {
						// obtain certificate
						if (recipients instanceof URL[]) {
							cert = (X509Certificate)certStore.getRecipientCertificate((URL)recipients[i]);
						} else if (recipients instanceof String[]) {
							cert = (X509Certificate)certStore.getRecipientCertificate((String)recipients[i]);
						}
						// The certification path is built at the current time before the recipient
						// is added. Any failure stops the whole envelope, and no output is
						// written.
						certStore.buildCertificationPath(cert, new Date());
					} catch (NoSuchAlgorithmException nsae) {
						throw new DSNoSuchAlgorithmException(nsae, -532283392, 1728);
					} catch (InvalidAlgorithmParameterException iape) {
						throw new DSInvalidAlgorithmParameterException(iape, -532283392, 1648);
					} catch (NoSuchProviderException nspe) {
						throw new DSNoSuchProviderException(nspe, -532283392, 1744);
					}
					gen.addKeyTransRecipient(cert);
				} else if (certStore == null) {
					DSSecret secRecipient = (DSSecret)recipients[i];
					try {
						// Any exception from reading the secret key or adding the recipient is
						// wrapped into a DSCMSException.
						gen.addKEKRecipient(secRecipient.getKey().getPKI(), secRecipient.getKeyId());
					} catch (Exception e) {
						throw new DSCMSException(e, -532283392, 1696);
					}
				}
				if (trc.isTraceEnabled()) {
					trc.trace("Recipient '" + recipients[i] + "' added to EnvelopedData");
				}
			}
			CMSEnvelopedData enveloped = null;
			try {
				// The content is encrypted with the algorithm named by encryptionAlgorithm, always
				// through the "BC" provider.
				enveloped = gen.generate(data, encryptionAlgorithm, "BC");
			} catch (NoSuchAlgorithmException nsae) {
				throw new DSNoSuchAlgorithmException(nsae, -532283392, 1728);
			} catch (NoSuchProviderException nspe) {
				throw new DSNoSuchProviderException(nspe, -532283392, 1744);
			} catch (CMSException ce) {
				throw new DSCMSException(ce, -532283392, 1584);
			}
			try {
				// As in sign, the encoded EnvelopedData is stored first and then re-encoded in
				// place according to dstkOutputEncoding.
				super.output = enveloped.getEncoded();
			    convertOutput();
			} catch (IOException ioe) {
				throw new DSIOException(ioe, -532283392, 1680);
			}
		} finally {
			if (trc.isCallEnabled()) {
				trc.ret("envelope");
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.evvador.dstk.datamanager.DSMessageManager#openEnvelope(com.evvador.dstk.datamanager.DSRecipientIdentity)
	 */
	@Override
	public void openEnvelope(DSRecipientIdentity identity) 
			throws DSNoSuchProviderException, DSKeyStoreException, 
			DSCertificateException, DSIOException, DSNoSuchAlgorithmException, 
			DSInvalidAlgorithmParameterException, DSCertStoreException, 
			DSUnrecoverableKeyException, DSPasswordNotFoundException, 
			DSGenericException, DSCRLException {
		byte[] input = null; 
		if (trc.isCallEnabled()) {
			trc.call("openEnvelope", new Object[] {"identity",
				identity});
		}
		try {
			DSJCEProvider.init();
			// convertInput decodes PEM, Base64 or Base32 input and also replaces super.input with
			// the binary result.
			input = convertInput();
			DSJavaKeyStore util = new DSJavaKeyStore(identity); 
			CMSEnvelopedData enveloped = null;
			try {
				// Bytes that do not parse as CMS can raise IllegalArgumentException. That case is
				// mapped to a DSCMSException with a toolkit message.
				enveloped = new CMSEnvelopedData(input);
			} catch (IllegalArgumentException iae) {
				throw new DSCMSException(new CMSException(DSMessages.getString("DSTK0014")), -532283392, 1584);
			} catch (CMSException ce) {
				throw new DSCMSException(ce, -532283392, 1584);
			}
            // Every certificate in the identity's keystore becomes a candidate for matching
            // recipient identifiers.
            Certificate[] certs = util.getCertificates();
            
            RecipientInformationStore recipients = enveloped.getRecipientInfos();
            CertStore certStore = null;
            try {
                certStore = CertStore.getInstance("Collection",
                        new CollectionCertStoreParameters(Arrays.asList(certs)), "BC");
            } catch (InvalidAlgorithmParameterException iape) {
            	throw new DSInvalidAlgorithmParameterException(iape, -532283392, 1648);
            } catch (NoSuchAlgorithmException e) {
            	throw new DSNoSuchAlgorithmException(e, -532283392, 1728);
            } catch (NoSuchProviderException nspe) {
            	throw new DSNoSuchProviderException(nspe, -532283392, 1744);
            }
            // Recipients are tried in order, and the loop stops at the first one whose content is
            // decrypted.
            Iterator it = recipients.getRecipients().iterator();
            RecipientInformation recipient = null;
            while (it.hasNext()) {
                recipient = (RecipientInformation)it.next();
                if (recipient instanceof KeyTransRecipientInformation) {
                    Collection matches = null;
                	try {
                		// The collection store selects certificates by the recipient identifier.
                		// Only the first match is used to look up the private key.
                		matches = certStore.getCertificates(recipient.getRID());
                	} catch (CertStoreException cse) {
                		throw new DSCertStoreException(cse, -532283392, 1568);
                	}
                    if (!matches.isEmpty()) {
                        Iterator iterator = matches.iterator();
                        X509Certificate cert = (X509Certificate) iterator.next();
                        PrivateKey key = util.getRecipientPrivateKey(cert).getPKI();
                        try {
                        	super.output = recipient.getContent(key, "BC");
                        } catch (NoSuchProviderException nspe) {
                        	throw new DSNoSuchProviderException(nspe, -532283392, 1744);
                        } catch (CMSException ce) {
                        	throw new DSCMSException(ce, -532283392, 1584);
                        }
                        break;
                    } else {
                        // no matching certificate for this recipient
                        recipient = null;
                    }
                } else if (recipient instanceof KEKRecipientInformation) {
                	// For secret-key recipients, the key identifier bytes are turned into a String
                	// with the platform default charset. That String becomes the keystore alias,
                	// and setting it changes the state of util.
                	KEKRecipientInformation kekRecipient = (KEKRecipientInformation)recipient;
                    byte[] keyId = kekRecipient.getRID().getKeyIdentifier();
                    String alias = new String(keyId);
                    util.setKeyAlias(alias);
                    SecretKey key = util.getSecretKey().getPKI();
                	try {
                    	super.output = recipient.getContent(key, "BC");
                	} catch (NoSuchProviderException nspe) {
                		throw new DSNoSuchProviderException(nspe, -532283392, 1744);
                	} catch (CMSException ce) {
                		throw new DSCMSException(ce, -532283392, 1584);
                	}
            		break;                	
                }
            }
            // recipient is null only when the message has no recipients or when the last one
            // examined was a key-transport recipient with no matching certificate. In both cases
            // no output has been set.
            if (recipient == null) {
            	throw new DSCMSException(new CMSException(DSMessages.getString("DSTK0015")), -532283392, 1584);
            }
    		return;
		} finally {
			if (trc.isCallEnabled()) {
				trc.ret("openEnvelope");
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.evvador.dstk.datamanager.DSMessageManager#openSigned(com.evvador.dstk.datamanager.DSCertStoreParameters)
	 */
	@Override
	public void openSigned(DSCertStoreParameters parameters) 
			throws DSNoSuchProviderException, DSNoSuchAlgorithmException, 
			DSCertStoreException, DSKeyStoreException, 
			DSInvalidAlgorithmParameterException, DSCertificateException, 
			DSIOException, DSCertPathBuilderException, DSGenericException,
			DSInvalidKeyException, DSSignatureException, 
			DSPasswordNotFoundException,
			DSCRLException, DSCertificateNotYetValidException,
			DSCertificateExpiredException {
		byte[] input = null; 
		try {
			if (trc.isCallEnabled()) {
				trc.call("openSigned", new Object[] {"parameters",
					parameters});
			}
			DSJCEProvider.init();
			// Here input is the encoded SignedData, or only the signature when detached content
			// has been supplied in signedContent.
			input = convertInput();
			CMSSignedData s = null;
			// A non-null signedContent selects detached verification. In that branch output is not
			// set, while the encapsulated branch below copies the content into output.
			if (signedContent != null) {
				if (!(signedContent.length == 0)) {
					CMSProcessable signedData = new CMSProcessableByteArray(signedContent);
					try {
						s = new CMSSignedData(signedData, input);
					} catch (CMSException ce) {
						throw new DSCMSException(ce, -532283392, 1584);
					}
				} else {
					// An empty detached-content array is reported in the same way as missing
					// content.
					throw new DSCMSException(new CMSException(DSMessages.getString("DSTK0021")), -532283392, 1584);
				}
			} else {
				try {
					s = new CMSSignedData(input);
				} catch (IllegalArgumentException e) {
					throw new DSCMSException(new CMSException(DSMessages.getString("DSTK0019")), -532283392, 1584);
				} catch (CMSException e) {
					throw new DSCMSException(e, -532283392, 1584, DSMessages.getString("DSTK0020"));
				}
				// A null content means a detached signature was given with no signedContent, which
				// is reported as an error.
				CMSProcessableByteArray signedData = (CMSProcessableByteArray)s.getSignedContent();
				if (signedData != null) {
					super.output = (byte[])signedData.getContent();
				} else {
					throw new DSCMSException(new CMSException(DSMessages.getString("DSTK0021")), -532283392, 1584);
				}
			}
			// fall back to the IBM cert path provider when BC is not available
			CertStore certs = null;
			try {
				try {
					// If the "BC" provider is missing, the embedded certificates and CRLs are read
					// with the alternative provider. A second NoSuchProviderException then falls
					// through to the outer handler.
					certs = s.getCertificatesAndCRLs("Collection", "BC");
				} catch (NoSuchProviderException e) {
					certs = s.getCertificatesAndCRLs("Collection", "IBMCertPath");
				}
			} catch (NoSuchAlgorithmException nsae) {
				throw new DSNoSuchAlgorithmException(nsae, -532283392, 1728);
			} catch (NoSuchProviderException nspe) {
				throw new DSNoSuchProviderException(nspe, -532283392, 1744);
			} catch (CMSException ce) {
				throw new DSCMSException(ce, -532283392, 1584);
			}
			SignerInformationStore signers = s.getSignerInfos();
			// The signer infos and the embedded certificates and CRLs are passed to verifySigners
			// together with the caller's parameters.
			verifySigners(parameters, certs, signers);
		} finally {
			if (trc.isCallEnabled()) {
				trc.ret("openSigned");
			}
		}
	}
	
	/**
	 * to get CMS enveloped data object and check  if is EnvelopedData.
	 * @param enveloped - To check if it is enveloped, it may be byte[] or String
	 * @return true - if it is enveloped, otherwise - false
	 */
	@Override
	public boolean isEnveloped(Object enveloped) {
		// A String is converted with the platform default charset, and any other type gives false.
		// Any Throwable from parsing, not only CMS errors, counts as not enveloped.
		boolean ret = false;
		byte[] env = null;
		if (enveloped instanceof byte[]) {
			env = (byte[])enveloped;
		} else if (enveloped instanceof String) {
			env = ((String)enveloped).getBytes();
		}
		if (env != null) {
			try {
				DSJCEProvider.init();
				new CMSEnvelopedData(env);
				ret = true;
			} catch (Throwable e) {
				if (trc.isDebugEnabled()) {
					trc.debug("Not envelope data");
				}
			}
		}
		return ret;
	}
	
	/**
	 * to check if the sigblk is signed data
	 * @param sigblk - byte[] of signed block
	 * @return true - if it is signed data,otherwise-false
	 */
	@Override
	public boolean isSigned(Object sigblk) {
		// This returns true only for SignedData that parses and carries encapsulated content. A
		// detached signature therefore gives false here.
		if (sigblk instanceof byte[]) {
			try {
				DSJCEProvider.init();
				CMSSignedData data = new CMSSignedData((byte[])sigblk);
				CMSProcessableByteArray content = 
					(CMSProcessableByteArray)data.getSignedContent();
				if (content == null) {
					return false;
				}
			} catch (Throwable e) {
				if (trc.isDebugEnabled()) {
					trc.debug("Not signed data");
				}
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * to get CMS signed data object and check if is SignedData.
	 * @param sigblk - the byte[] of signed block.
	 * @return true - if it is detached signed data, otherwise -false
	 */
	public boolean isDetachedSigned(byte[] sigblk) {
		// This is the reverse of isSigned for parseable SignedData: true only when no content is
		// encapsulated. Bytes that are not SignedData give false from both methods.
		if (sigblk instanceof byte[]) {
			try {
				DSJCEProvider.init();
				CMSSignedData data = new CMSSignedData((byte[])sigblk);
				CMSProcessableByteArray content = 
					(CMSProcessableByteArray)data.getSignedContent();
				if (content != null) {
					return false;
				}
			} catch (Throwable e) {
				if (trc.isDebugEnabled()) {
					trc.debug("Not detached signed data");
				}
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	// convert the input from its encoding to binary.
	protected byte[] convertInput() 
		throws DSIOException {
		// Empty input is rejected before the encoding is examined, so even unencoded callers get
		// the error.
		String encoding = (String)getAttribute("dstkInputEncoding");
		if (this.input == null 
			|| ((byte[])this.input).length == 0) {
			throw new DSIllegalArgumentException(new IllegalArgumentException(DSMessages.getString("DSTK0018")), -532283392, 1632);
		} else {
			// A null encoding, or one that is set but is not PEM, B64 or B32 (for example "BER"),
			// returns the bytes unchanged.
			if (encoding == null) {
				// byte[], do nothing
				return (byte[])super.input;
			} else {
				if (encoding.equals("PEM")) {
					// get binary
					try {
						// The decoded bytes replace super.input, so after this call the input
						// holds binary that dstkInputEncoding no longer describes.
						super.input = pemToBin((byte[])super.input);
					} catch (IOException e) {
						// The underlying IOException is replaced by a new one that carries only
						// the toolkit message.
						throw new DSIOException(new IOException(DSMessages.getString("DSTK0023")), -532283392, 1680);
					}
				} else if (encoding.equals("B64")) {
					// get binary
					super.input = base64ToBin((byte[])super.input);
				} else if (encoding.equals("B32")) {
					// get binary
					super.input = base32ToBin((byte[])super.input);
				}
				return (byte[])super.input; 
			}
		}
	}
	
	// convert the binary output to the requested encoding.
	/**
	 * the conversion method of CMS format.
	 * @return byte[] of data or a byte array output
	 * @throws DSIOException
	 */
	protected byte[] convertOutput() 
		throws DSIOException {
		// Like convertInput, an unrecognised encoding such as "BER" leaves the output as raw
		// DER/BER bytes.
		String encoding = (String)getAttribute("dstkOutputEncoding");
		if (encoding == null) {
			// BER/DER bytes
			return (byte[])super.output;
		} else {
			if (encoding.equals("PEM")) {
				// get PEM
				try {
					super.output = binToPem((byte[])super.output);
				} catch (IOException e) {
					throw new DSIOException(new IOException(DSMessages.getString("DSTK0023")), -532283392, 1680);
				}
			} else if (encoding.equals("B64")) {
				// get Base64
				super.output = binToBase64((byte[])super.output);
			} else if (encoding.equals("B32")) {
				// get BASE32
				super.output = binToBase32((byte[])super.output);
			}
			return (byte[])super.output;
		}
	}
	
	/** 
	 * the method of PEM to binary. 
	 * @param pem in PEM format
	 * @return binary 
	 * @throws IOException
	 */
	byte[] pemToBin(byte[] pem) throws IOException {
		// The bytes are decoded with the platform default charset before PEM parsing.
		Reader fRd = new BufferedReader ( new InputStreamReader ( new ByteArrayInputStream(pem)));
		PEMReader pemRd = new PEMReader ( fRd );
		ContentInfo o = null;
		// Only the first PEM object is read. A null result means no PEM block was found and
		// becomes an IOException, which convertInput rewraps.
		o = (ContentInfo)pemRd.readObject ( );
		if (o == null) {
			throw new IOException();
		}
		return o.getEncoded();
	}

	/**
	 * the method of BASE32 to binary.
	 * @param b32 in BASE32 format
	 * @return binary
	 */
	protected byte[] base32ToBin(byte[] b32) {
		return Base32.decode(b32);
	}

	/**
	 * the method of Base64 to binary.
	 * @param b64 in base64 format
	 * @return binary
	 */
	protected byte[] base64ToBin(byte[] b64) {
		return Base64.decode(b64);
	}
	
	/**
	 * the method of binary to PEM format.
	 * @param bin - the binary data
	 * @return byte[] - PEM format of output data
	 * @throws IOException
	 */
	protected byte[] binToPem(byte[] bin) throws IOException {
		// Only the first ASN.1 object in bin is read and interpreted as a ContentInfo.
		ASN1InputStream aIn = 
			new ASN1InputStream ( new ByteArrayInputStream ( bin ) );
		// Read the PKCS content info from the content stream
		ContentInfo ci = ContentInfo.getInstance( aIn.readObject());
		// Write the content info to a PEM string
		ByteArrayOutputStream bOut = new ByteArrayOutputStream ( );
		PEMWriter pWrt = new PEMWriter ( new OutputStreamWriter ( bOut ) );
		pWrt.writeObject ( ci );
		// Closing the writer flushes it into bOut, so it must come before toByteArray, or the PEM
		// text may be incomplete.
		pWrt.close();
		
		return bOut.toByteArray();
		
	}

	/**
	 * the method of Base64.
	 * @param bin - the binary data.
	 * @return byte[] - Base64 format of data output.
	 */
	protected byte[] binToBase64(byte[] bin) {
		return Base64.encode(bin);
	}
	
	/**
	 * the method of binary to BASE32 format.
	 * @param bin binary data
	 * @return byte[] BASE32
	 */
	protected byte[] binToBase32(byte[] bin) {
		return Base32.encode(bin);
	}

	/* (non-Javadoc)
	 * @see com.evvador.dstk.datamanager.DSMessageManager#signAndEnvelope(com.evvador.dstk.datamanager.DSSigner, java.lang.String[])
	 */
	@Override
	public void signAndEnvelope(DSSigner signer, String[] recipients)
			throws DSInvalidKeyException, DSKeyStoreNotFoundException, DSCertificateNotYetValidException, DSCertStoreNotFoundException, DSCertStoreException, DSNoSuchProviderException, DSNoSuchAlgorithmException, DSInvalidAlgorithmParameterException, DSKeyStoreException, DSCertificateException, DSUnrecoverableKeyException, DSCertificateExpiredException, DSCertPathBuilderException, DSCRLException, DSSignatureException, DSIOException, DSGenericException, DSPasswordNotFoundException {

		//To have an intermediate binary result need to set output type to BER.
		String oriOutEncoding = (String)getAttribute("dstkOutputEncoding");
		delAttribute("dstkOutputEncoding");
		// With the output encoding forced to "BER", convertOutput inside sign leaves the signed
		// bytes binary, since "BER" matches none of PEM, B64 or B32.
		setAttribute("dstkOutputEncoding", "BER");
		sign(signer);
		
		//need to set proper encoded input to the intermediate binary result from sign() method.
		//set the input encoding type to BER.
		setAttribute("dstkInputEncoding", "BER");
		// The signed bytes become the input for enveloping, which reads input raw without
		// convertInput.
		Object signedMessage = super.getOutputMessage();
		this.setInputMessage(signedMessage);

		//after this intermediate step, set the output encoding type back to 
		//the requested type to make the final one.
		delAttribute("dstkOutputEncoding");
		//set the original encoding type
		setAttribute("dstkOutputEncoding", oriOutEncoding);

		// Only the output encoding is restored before enveloping, so the final message gets the
		// caller's requested encoding. dstkInputEncoding is still "BER" when this method returns.
		envelope(recipients);
		
		
		
	}
	

	/* (non-Javadoc)
	 * @see com.evvador.dstk.datamanager.DSMessageManager#openSignAndEnvelope(com.evvador.dstk.datamanager.DSRecipientIdentity, com.evvador.dstk.datamanager.DSCertStoreParameters)
	 */
	@Override
	public void openSignAndEnvelope(DSRecipientIdentity identity,
			DSCertStoreParameters parameters) throws DSKeyStoreException,
			DSIOException, DSCertificateException, DSNoSuchProviderException,
			DSNoSuchAlgorithmException, DSCertPathBuilderException,
			DSCertStoreException, DSInvalidAlgorithmParameterException,
			DSUnrecoverableKeyException, DSInvalidKeyException,
			DSSignatureException,  DSPasswordNotFoundException,
			DSGenericException, DSCRLException, DSCertificateNotYetValidException, DSCertificateExpiredException {

		// The trace for this method is recorded under the name "open".
		if (trc.isCallEnabled()) {
			trc.call("open", new Object[] {"identity",
				identity,
				"parameters", parameters});
		}
				
		try {
				
			//1. identity is only used for envelope and open envelope
			openEnvelope(identity);
		
			//Need to get the result of open(envelope),the intermediate result. 
			// It is read as bytes, whatever dstkOutputEncoding says, since the output of
			// openEnvelope() is always binary. "BER" makes convertInput() in openSigned() pass it
			// through unchanged.
			Object signedMessage = getOutput();
			// Replacing dstkInputEncoding here stops the caller's input encoding, already applied
			// by openEnvelope, from being applied again to the decrypted SignedData. It also stays
			// "BER" after the method returns.
			delAttribute("dstkInputEncoding");
			//the intermediate result is binary, so set the input encoding to BER for this step.
			setAttribute("dstkInputEncoding", "BER");
			this.setInputMessage(signedMessage);
			//2. parameters are only used for sign and open sign
			openSigned(parameters);	

		} finally {
			if (trc.isCallEnabled()) {
				trc.ret("open");
			}
		}

	}

	/* (non-Javadoc)
	 * @see com.evvador.dstk.datamanager.DSMessageManager#open(com.evvador.dstk.datamanager.DSRecipientIdentity, com.evvador.dstk.datamanager.DSCertStoreParameters)
	 */
	@Override
	public void open(DSRecipientIdentity identity,
			DSCertStoreParameters parameters) throws DSKeyStoreException,
			DSIOException, DSCertificateException, DSNoSuchProviderException,
			DSNoSuchAlgorithmException, DSCertPathBuilderException,
			DSCertStoreException, DSInvalidAlgorithmParameterException,
			DSUnrecoverableKeyException, DSInvalidKeyException,
			DSSignatureException,  DSPasswordNotFoundException,
			DSGenericException, DSCRLException, DSCertificateNotYetValidException, DSCertificateExpiredException {

				// open throws DSGenericException on every call in this class, whatever arguments
				// it is given.
				throw new DSGenericException(-532283392, 1316);

	}


			

}
