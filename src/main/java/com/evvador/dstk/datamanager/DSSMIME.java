package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCMSException;
import com.evvador.dstk.DSCRLException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertStoreNotFoundException;
import com.evvador.dstk.DSCertStoreParameterAlgorithmException;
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
import com.evvador.dstk.DSKeyStoreIOException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSMessagingException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSMIMEException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.esb.DSMixedMediation;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedParser;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.SMIMESignedParser;
import org.bouncycastle.mail.smime.SMIMEUtil;

/**
 * Message manager providing the services relative to the S/MIME format.
 */
public class DSSMIME extends DSMessageManager implements
	DSMixedMediation {

static final String _RCSID = "$Id: DSSMIME.java,v 1.31 2007-11-30 15:53:19 builder Exp $";

static DSTrc trc = DSLogFactory.getTrc ("F_SMIME", DSSMIME.class);

/** 
 *  This Constructor initializes the class.
 */
public DSSMIME () {
	if (trc.isCallEnabled()) trc.callRet (this);
	// Both constructors register the actions. Only this public one traces the call.
	initActions ();
}

/** 
 *  This Constructor initializes the class with the mediation factory.
 *  @param factory      the mediation factory
 */
DSSMIME (DSMediationFactory factory) {
	super (factory);
	initActions ();
}

/** 
 *  Creates the correct input type for the S/MIME manager
 *  depending on the type of the current input.
 *  @return      a valid S/MIME input
 */
private Object getMIMEInput() throws DSMessagingException {
	if ((input instanceof MimeBodyPart) ||
	    (input instanceof MimeMessage)) {
		return input;
	}
	MimeBodyPart out = new MimeBodyPart();
	try {
		if (input instanceof MimeMultipart) {
			out.setContent ((MimeMultipart) input);
		} else if (input instanceof String) {
			// setText gives a text/plain part. After opening, getOriginalOutput returns its String
			// content.
			out.setText ((String) input);
		} else if (input instanceof byte[]) {
			// Byte arrays are labelled application/octet-stream. After opening, getOriginalOutput
			// turns such a part back into a byte[], so bytes go in and bytes come out.
			out.setDataHandler
				(new DataHandler
				    (new ByteArrayDataSource
					((byte[]) input,
					 "application/octet-stream")));
		} else if (input instanceof URL) {
			out.setDataHandler
				(new DataHandler ((URL) input));
		} else if (input instanceof File) {
			out.setDataHandler
				(new DataHandler
				    (new FileDataSource ((File) input)));
		} else if (input instanceof InputStream) {
			// This constructor parses the stream as a complete MIME entity, headers included, and
			// reads it. It replaces the empty part created above instead of using the stream as
			// content.
			out = new MimeBodyPart ((InputStream) input);
		} else if (input instanceof DataHandler) {
			out.setDataHandler ((DataHandler) input);
		} else {
		       	throw new DSIllegalArgumentException (
			    new IllegalArgumentException
				("input: bad type for input message"),
			    -536543232, 0x660);
		}
	} catch (javax.mail.MessagingException me) {
		throw new DSMessagingException (me,
		     -536543232, 0x6b0);
	}
	return out;
}

/** 
 *  Uses a Cryptographic Library to create a signature of the input
 *  message with the specified DSTK signer.
 *  <P>
 *  The value of the {@link DSMessageManager#input input} property
 *  is the one set with
 *  {@link DSMixedMediation#setInputMessage setInputMessage}.
 *  Only one signer is allowed.
 *  <P>
 *  @param signers	    a list of {@link DSSigner DSSigner}s
 *			    to use to sign the message
 *  @param encapsulate      <code>boolean</code> value indicating whether
 *			    to provide the signature encapsulated in the message
 *  @exception com.evvador.dstk.DSSMIMEException
 *			    Exception related to the S/MIME message.
 */
public void sign (DSSigner[] signers, boolean encapsulate)
    throws DSPasswordNotFoundException, DSNoSuchProviderException,
	   DSKeyStoreException, DSKeyStoreNotFoundException,
	   DSCertificateException, DSNoSuchAlgorithmException,
	   DSUnrecoverableKeyException, DSKeyStoreIOException,
	   DSInvalidAlgorithmParameterException, DSCertStoreException,
	   DSSMIMEException {

	Object input = null;

	if (trc.isCallEnabled()) {
		trc.call ("sign",
		    new Object[] {"signers", signers,
				"encapsulate", (encapsulate ? "true" : "false") });
	}

	// Exactly one signer is accepted. A null array fails here with NullPointerException.
	if (signers.length != 1) {
		throw new DSIllegalArgumentException (
		    new IllegalArgumentException
			("only 1 signer allowed"),
		    -536543232, 0x660);
	}

	input = getMIMEInput();

	// Create a Signature with the Signer(s)
	SMIMESignedGenerator gen = new SMIMESignedGenerator();


	String provider = null;
	provider = signers[0].getProviderName();
	String digest = signers[0].getDigestAlgorithm();
	PrivateKey key = signers[0].getPrivatekey();
	X509Certificate cert = signers[0].getSignCertificate();
	// If either the private key or the certificate is missing from the signer, both are reloaded
	// from the keystore. A value the signer did supply is then replaced.
	if ((key == null) || (cert == null)) {
		DSJavaKeyStore keystore = new
		    DSJavaKeyStore (signers[0]);
		key = keystore.getPrivateKey().getPKI();
		cert = keystore.getCertificateFromPrivateKey();
	}

	// Signed attributes are built from the same digest and certificate that are passed to
	// addSigner below. No unsigned attributes are added.
	ASN1EncodableVector signedAttrs = getSignedAttributes (digest, cert);

	gen.addSigner (key, cert,
		       digest, new AttributeTable (signedAttrs), null);

	// Generate a certstore with certificates used for this signature
	if (signers[0].isCrlCheckEnabled()) {
		try {
			CertStore certsAndCRLs =
				CertStore.getInstance
				("Collection", new CollectionCertStoreParameters
					(Collections.singleton (cert)), provider);
			gen.addCertificatesAndCRLs (certsAndCRLs);
		} catch (InvalidAlgorithmParameterException iape) {
			throw new DSInvalidAlgorithmParameterException (iape,
				-536543232, 0x670);
		} catch (NoSuchAlgorithmException nsae) {
			throw new DSNoSuchAlgorithmException (nsae,
				-536543232, 0x6c0);
		} catch (NoSuchProviderException nspe) {
			throw new DSNoSuchProviderException (nspe,
				-536543232, 0x6d0);
		} catch (CertStoreException cse) {
			throw new DSCertStoreException (cse,
				-536543232, 0x620);
		} catch (SMIMEException sme) {
			throw new DSSMIMEException (sme,
				-536543232, 0x6f0);
		}
	}

	if (trc.isTraceEnabled()) trc.trace ("Signer added to SMIME message");

	try {
		// Encapsulated output carries the content inside the signed data. The other branch
		// produces a detached signature next to the content.
		if (encapsulate) {
			// getMIMEInput returns either a MimeBodyPart or a MimeMessage, so the cast in the else
			// branch holds.
			if (input instanceof MimeBodyPart) {
				output = gen.generateEncapsulated (
					    (MimeBodyPart) input, provider);
			} else {
				output = gen.generateEncapsulated (
				    (MimeMessage) input, provider);
			}
		} else {
			if (input instanceof MimeBodyPart) {
				output = gen.generate (
					    (MimeBodyPart) input, provider);
			} else {
				output = gen.generate (
				    (MimeMessage) input, provider);
			}
		}
	} catch (NoSuchAlgorithmException nsae) {
		throw new DSNoSuchAlgorithmException (nsae,
		    -536543232, 0x6c0);
	} catch (NoSuchProviderException nspe) {
		throw new DSNoSuchProviderException (nspe,
		    -536543232, 0x6d0);
	} catch (SMIMEException sme) {
		throw new DSSMIMEException (sme,
		    -536543232, 0x6f0);
	}
}


	/**
	 * Signs the input message with an encapsulated signature and then
	 * envelopes the signed message for the given recipients.
	 *
	 *  @param signer		the {@link DSSigner DSSigner} to
	 *				use to sign the source message
	 *  @param recipients		a list of <code>String</code>s representing
	 *				the owners of the recipients' public keys
	 */
public void signAndEnvelope (DSSigner signer, String [] recipients)
	throws DSInvalidKeyException, DSKeyStoreNotFoundException,
	       DSCertificateNotYetValidException, DSCertStoreNotFoundException,
	       DSCertStoreException, DSNoSuchProviderException,
	       DSNoSuchAlgorithmException, DSInvalidAlgorithmParameterException,
	       DSKeyStoreException, DSCertificateException,
	       DSUnrecoverableKeyException, DSCertificateExpiredException,
	       DSCertPathBuilderException, DSCRLException,
	       DSSignatureException, DSIOException, DSGenericException,
	       DSPasswordNotFoundException {

	// sign the message
	sign (signer, true);
	// The signed result becomes the input of the enveloping step. Output is cleared so that it is
	// null until envelope sets it again.
	input = output;
	output = null;

	// envelope itself
	envelope (recipients);

} // signAndEnvelope
        

	/**
         * Creates an S/MIME enveloped message using
         * {@link SMIMEEnvelopedGenerator#generate(javax.mail.internet.MimeBodyPart, java.lang.String, java.lang.String)}
	 * or
         * {@link SMIMEEnvelopedGenerator#generate(javax.mail.internet.MimeMessage, java.lang.String, java.lang.String)}.
	 * <P>
	 * The {@link DSMessageManager#input input} property
	 * is the one set with
	 * {@link DSMixedMediation#setInputMessage setInputMessage}.
         *
	 *  @param recipients		a list of <code>String</code>s representing the owners
	 *				of the recipients' public keys
	 *  @param certStoreParams	the parameters
	 *				to access the CertStore to lookup for recipients' public keys
         *  @param encryptionAlgorithm  the name of the encryption algorithm
	 *  @exception com.evvador.dstk.DSIOException
	 *				An I/O Exception in using the CertStore
	 *  @exception com.evvador.dstk.DSCertificateException
	 *				Problem detected in handling the certificate
	 *  @exception com.evvador.dstk.DSCertPathBuilderException
	 *				Exception creating a valid certificate path
	 *  @exception com.evvador.dstk.DSNoSuchAlgorithmException
	 *				If the requested algorithm
	 *				is not available
	 *				in the registered cryptographic providers
	 *  @exception com.evvador.dstk.DSNoSuchProviderException
	 *				No JCA provider to use to perform the cryptographic operation
	 *  @exception com.evvador.dstk.DSCertStoreException
	 *				Problem detected in accessing the certificate store
	 */
public void envelope (String [] recipients, DSCertStoreParameters certStoreParams,
	    String encryptionAlgorithm)
	throws DSPasswordNotFoundException, DSCertPathBuilderException, DSNoSuchAlgorithmException, 
	       DSNoSuchProviderException, DSCertificateException, DSCertStoreException,
	       DSGenericException, DSIOException {

        // Both envelope overloads share envelopeImpl. The array element type decides how each
        // recipient certificate is looked up.
        envelopeImpl (recipients, certStoreParams, encryptionAlgorithm);

} // envelope


	/**
         * Creates an S/MIME enveloped message using
         * {@link SMIMEEnvelopedGenerator#generate(javax.mail.internet.MimeBodyPart, java.lang.String, java.lang.String)}
         * or
         * {@link SMIMEEnvelopedGenerator#generate(javax.mail.internet.MimeMessage, java.lang.String, java.lang.String)}.
         *
         * @param recipients            a list of <code>URL</code>s for looking up
         *                              the recipients' certificates
	 * @param recipientInfo		the parameters to access the CertStore
         *  @param encryptionAlgorithm  the name of the encryption algorithm
         *  @exception com.evvador.dstk.DSIOException
	 *				An I/O Exception in using the CertStore
         *  @exception com.evvador.dstk.DSCertificateException
         *                              Problem detected in handling the certificate
         *  @exception com.evvador.dstk.DSCertPathBuilderException
         *                              Exception creating a valid certificate path
	 *  @exception com.evvador.dstk.DSNoSuchAlgorithmException
         *                              If the requested algorithm
         *                              is not available
         *                              in the registered cryptographic providers
	 *  @exception com.evvador.dstk.DSNoSuchProviderException
         *                              No JCA provider to use to perform the cryptographic operation
	 *  @exception com.evvador.dstk.DSCertStoreException
	 *				Problem detected in accessing the certificate store
	 */

public void envelope (URL[] recipients, DSCertStoreParameters recipientInfo,
            String encryptionAlgorithm)
	throws DSPasswordNotFoundException, DSCertPathBuilderException, 
	       DSNoSuchAlgorithmException, DSGenericException, DSNoSuchProviderException, 
	       DSCertificateException, DSCertStoreException, DSIOException {

	// URL recipients go through the same path as String recipients. Only the certificate lookup
	// differs.
	envelopeImpl (recipients, recipientInfo, encryptionAlgorithm);

} // envelope



private void envelopeImpl (Object[] recipients, DSCertStoreParameters recipientInfo,
            String encryptionAlgorithm)
        throws DSPasswordNotFoundException, DSCertPathBuilderException, 
	       DSNoSuchAlgorithmException, DSGenericException, DSNoSuchProviderException, 
	       DSIOException, DSCertificateException, DSCertStoreException {

	if (trc.isCallEnabled()) {
		trc.call ("envelope", new Object[] {"recipients", recipients,
		    "recipientInfo", recipientInfo,
		    "encryptionAlgorithm", encryptionAlgorithm });
	}

	// A null or empty recipient list is rejected before the input is converted or the cert store
	// is opened.
	if ((recipients == null) || (recipients.length == 0)) {
		throw new DSIllegalArgumentException (null,
		    -536543232, 0x660, DSMessages.getString ("DSTK0006"));
	}

	Object mimeInput = getMIMEInput ();

	DSCertStoreUtility certStore = new DSCertStoreUtility (recipientInfo);

	SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();

	// Each recipient must resolve to a certificate and pass path building before it is added. The
	// first failure aborts the whole operation, and output is not set.
	for (int i=0; i< recipients.length; i++) {
		// look up the recipient certificate and validate its path
		String errorMsg = "Unable to open CertStore '" + certStore + "'";
		try {
			X509Certificate cert;
			// The branch tests the array type, not the element type. URL[] comes from the URL
			// overload and String[] from the String overload. Any other array type would fail on
			// the String cast.
			if (recipients instanceof URL[]) {
				cert = (X509Certificate)
				certStore.getRecipientCertificate
					((URL) recipients[i]);
			} else {
				cert = (X509Certificate)
					certStore.getRecipientCertificate
					((String) recipients[i]);
			}

			// The path is built for the current date. If it throws, the recipient is never added
			// to the generator.
			certStore.buildCertificationPath (cert, new Date());

			gen.addKeyTransRecipient (cert);

		} catch (NoSuchAlgorithmException nsae) {
			throw new DSNoSuchAlgorithmException (nsae,
			    -536543232, 0x6c0);
		} catch (CertificateException ce) {
			throw new DSCertificateException (ce,
			    -536543232, 0x600);
		} catch (InvalidAlgorithmParameterException iape) {
			throw new DSCertStoreParameterAlgorithmException (iape,
			    -536543232, 0x670);
		} catch (DSCertStoreException cse) {
			throw cse;
		} catch (IOException ioe) {
			throw new DSIOException (ioe, -536543232, 0x690,
			    errorMsg);
		} catch (CertPathBuilderException cpbe) {
			throw new DSCertPathBuilderException (cpbe,
			    -536543232, 0x610);
		}

		if (trc.isTraceEnabled()) {
			trc.trace ("Recipient '" + recipients[i] + "' added to SMIME");
		}
	}

	try {
		if (mimeInput instanceof MimeBodyPart) {
			// The provider is always BC, whatever provider the signer named. The BC provider must
			// be registered for the generation to work.
			output = gen.generate ((MimeBodyPart) mimeInput,
				encryptionAlgorithm,
				"BC");
		} else {
			output = gen.generate ((MimeMessage) mimeInput,
				encryptionAlgorithm,
				"BC");
		}
	} catch (NoSuchAlgorithmException nsae) {
		throw new DSNoSuchAlgorithmException (nsae,
		    -536543232, 0x6c0);
	} catch (NoSuchProviderException nspe) {
		throw new DSNoSuchProviderException (nspe,
		    -536543232, 0x6d0);
	} catch (SMIMEException sme) {
		throw new DSSMIMEException (sme,
		    -536543232, 0x6f0);
	}
}


	/**
	 * Opens an S/MIME enveloped message with the private key of the
	 * first key transport recipient matching a certificate of the
	 * identity's keystore.
	 *
	 *  @param identity		the {@link DSRecipientIdentity DSRecipientIdentity}
	 *				used to extract the recipient's private key
	 *  @exception com.evvador.dstk.DSCMSException
	 *				CMS exception
	 *  @exception com.evvador.dstk.DSNoSuchProviderException
	 *				No cryptographic provider
	 *				to decrypt the content
	 *  @exception com.evvador.dstk.DSKeyStoreException
         *                              Problem detected in accessing the KeyStore
	 *  @exception com.evvador.dstk.DSNoSuchAlgorithmException
	 *				No decryption algorithm
	 *				to decrypt the content
	 *  @exception com.evvador.dstk.DSCertificateException
	 *				Problem detected in handling the certificate
	 *				used for the encrypted key
	 *  @exception com.evvador.dstk.DSIOException
	 *				An I/O Exception in reading the input
	 *  @exception com.evvador.dstk.DSSMIMEException
         *                              Exception related to the S/MIME message
	 *  @exception com.evvador.dstk.DSCertStoreException
	 *				Problem detected in accessing CertStore
	 *  @see DSInvalidAlgorithmParameterException
	 *  @see DSUnrecoverableKeyException
	 *  @see DSPasswordNotFoundException
	 */
public void openEnvelope (DSRecipientIdentity identity)
	throws DSCMSException, DSNoSuchProviderException, DSKeyStoreException,
	       DSNoSuchAlgorithmException, DSCertificateException, DSIOException,
	       DSInvalidAlgorithmParameterException, DSCertStoreException,
	       DSSMIMEException, DSUnrecoverableKeyException,
	       DSPasswordNotFoundException {

	if (trc.isCallEnabled()) {
		trc.call ("openEnvelope", new Object[] { "identity", identity });
	}

	// service allows different formats as input
	Object inputMessage = getSMIMEInput();

	if (!((inputMessage instanceof MimeBodyPart) ||
	      (inputMessage instanceof MimeMessage))) {
		MimeBodyPart bodyPart = null;
		try {
			if (inputMessage instanceof InputStream) {
				bodyPart =
				SMIMEUtil.toMimeBodyPart
				    ((InputStream) inputMessage);
			} else if (inputMessage instanceof byte[]) {
				bodyPart =
				SMIMEUtil.toMimeBodyPart
				    ((byte[]) inputMessage);
			} else if (inputMessage instanceof String) {
				bodyPart =
				SMIMEUtil.toMimeBodyPart
				    (((String) inputMessage).getBytes());
			} else if (inputMessage instanceof File) {
				bodyPart = SMIMEUtil.toMimeBodyPart
				    (new FileInputStream ((File) inputMessage));
			} else {
		     		throw new DSIllegalArgumentException (null,
				    -536543232, 0x660,
				    DSMessages.format ("DSTK0043", 
				    inputMessage));
			}
		} catch (SMIMEException e) {
			throw new DSSMIMEException (e, 
			    -536543232, 0x6b0,
			    DSMessages.format ("DSTK0042", inputMessage));
		} catch (FileNotFoundException e) {
			throw new DSIOException (e, -536543232, 0x690,
			    DSMessages.format ("DSTK0044", (File) inputMessage));
		}

		inputMessage = bodyPart;
	}

	// The provider is initialised before the keystore is opened and before the BC parsers and
	// stores are used.
	DSJCEProvider.init();
	DSJavaKeyStore util = new DSJavaKeyStore (identity);

	SMIMEEnvelopedParser enveloped = null;
	try {
		if (inputMessage instanceof MimeBodyPart) {
			enveloped =
				new SMIMEEnvelopedParser ((MimeBodyPart) inputMessage);
		} else {
			enveloped =
				new SMIMEEnvelopedParser ((MimeMessage) inputMessage);
		}
	} catch (CMSException ce) {
		throw new DSCMSException (ce, -536543232, 0x630);

	} catch (MessagingException me) {
		throw new DSIOException (me, -536543232, 0x6b0);
	} catch (IOException ioe) {
		throw new DSIOException (ioe, -536543232, 0x690);
	}


	// Every certificate in the identity's keystore is a candidate. They are matched against each
	// recipient identifier through the collection store below.
	boolean opened = false;
	try {
	Certificate[] certs = util.getCertificates();
	RecipientInformationStore recipients = enveloped.getRecipientInfos();

	CertStore certStore = null;
	try {
		// collect the keystore certificates to compare them with the recipients
		certStore = CertStore.getInstance
			("Collection", new CollectionCertStoreParameters
				((Arrays.asList (certs))),
			"BC");
	} catch (InvalidAlgorithmParameterException iape) {
		throw new DSInvalidAlgorithmParameterException (iape,
		-536543232, 0x670);
	} catch (NoSuchAlgorithmException nsae) {
		throw new DSNoSuchAlgorithmException (nsae,
		    -536543232, 0x6c0);
	} catch (NoSuchProviderException nspe) {
		throw new DSNoSuchProviderException (nspe,
		    -536543232, 0x6d0);
	}

	// Only key-transport recipients are tried. The first one whose identifier matches a keystore
	// certificate is decrypted, and the loop stops there. The variable is left non-null only when
	// decryption succeeded.
	RecipientInformation recipient = null;
	Iterator it = recipients.getRecipients().iterator();
	while (it.hasNext()) {
		recipient = (RecipientInformation) it.next();
		if (!(recipient instanceof KeyTransRecipientInformation)) {
			recipient = null;
			continue;
		}

		// retrieve the recipient certificate
    		Collection matches = null;
		try {
			matches = certStore.getCertificates
			    (recipient.getRID());
		} catch (CertStoreException cse) {
			throw new DSCertStoreException (cse,
			    -536543232, 0x600);
		}

		// Reset to null so that running off the end of the loop is seen as "no matching
		// recipient".
		if (matches.isEmpty()) {
			recipient = null;
			continue;
		}

		// take the first matching certificate
		Iterator iterator = matches.iterator();
		// Only the first matching certificate is used to find the private key. Further matches are
		// ignored.
		X509Certificate cert = (X509Certificate) iterator.next();

		try {
			PrivateKey key = util.getRecipientPrivateKey
				(cert).getPKI();
			// The decrypted bytes are parsed as a MIME part, then unwrapped to a String or byte[]
			// when the type is text or octet-stream.
			output = SMIMEUtil.toMimeBodyPart (
				recipient.getContent
					(key, "BC"));
			// unwrap the decrypted content
			output = getOriginalOutput();

		} catch (NoSuchProviderException nspe) {
			throw new DSNoSuchProviderException (nspe,
			    -536543232, 0x6d0);
		} catch (KeyStoreException kse) {
			throw new DSKeyStoreException (kse,
			    -536543232, 0x6a0);
		} catch (CertificateException ce) {
			throw new DSCertificateException (ce,
			    -536543232, 0);
		} catch (NoSuchAlgorithmException nsae) {
			throw new DSNoSuchAlgorithmException (nsae,
			    -536543232, 0x6c0);
		} catch (UnrecoverableKeyException uke) {
			throw new DSUnrecoverableKeyException (uke,
			    -536543232, 0x710);
		} catch (IOException ioe) {
			throw new DSIOException (ioe, -536543232, 0x691);
		} catch (SMIMEException sme) {
			throw new DSSMIMEException (sme,
			    -536543232, 0x6f0);
		} catch (CMSException ce) {
			throw new DSCMSException (ce, -536543232, 0x630);
		}

		// if we have found it, break
		break;
	}

	// Still null when the message has no recipients, none are key-transport, or none match a
	// keystore certificate.
	if (recipient == null) {
		throw new DSSMIMEException (new SMIMEException
		    ("Could not find a matching recipient"),
		    -536543232, 0x6f0);
	}
	opened = true;
	} finally {
		if (!opened) {
			try {
				enveloped.close();
			} catch (IOException ignored) {
				// the original exception is the one reported
			}
		}
	}

	try {
		enveloped.close();
	} catch (IOException ioe) {
		throw new DSIOException (ioe, -536543232, 0x690);
	}
}


	/**
	 * Validates the signature of an S/MIME signed message, extracting
	 * the signers from its <code>SignedData</code> structure, and sets
	 * the signed content as the {@link DSMessageManager#output output} property.
	 *
	 *  @param parameters		the parameters of the trusted CertStore
	 *  @exception com.evvador.dstk.DSGenericException
	 *				The signature verification failed
	 *  @exception com.evvador.dstk.DSCertificateException
	 *				Problem detected in handling the certificate
	 *  @exception com.evvador.dstk.DSCertPathBuilderException
	 *				Exception creating a valid certificate path
	 *  @exception com.evvador.dstk.DSCertStoreException
	 *				Problem detected in accessing the certificate store
	 *  @exception com.evvador.dstk.DSIOException
	 *				An I/O Exception in reading the message
	 *  @exception com.evvador.dstk.DSNoSuchAlgorithmException
	 *				No algorithm provider for the CertStore
	 *  @exception com.evvador.dstk.DSNoSuchProviderException
	 *				No cryptographic provider for the CertStore
	 */

public void openSigned (DSCertStoreParameters parameters)
	throws DSCertStoreException, DSCertPathBuilderException, DSCertificateException,
	       DSIOException, DSGenericException, DSNoSuchProviderException, 
	       DSNoSuchAlgorithmException, DSPasswordNotFoundException, DSInvalidAlgorithmParameterException {

	if (trc.isCallEnabled()) {
		trc.call ("openSigned", new Object[] { "parameters", parameters });
	}
	// The provider is initialised before any parsing, so the certificate stores below can be
	// created.
	DSJCEProvider.init();

	// service allows different formats as input
	Object inputMessage = getSMIMEInput();
	SMIMESignedParser signed = null;
	try {
		try {
			if (inputMessage instanceof MimeBodyPart) {
				signed = new SMIMESignedParser ((MimeBodyPart) inputMessage);
				output = signed.getContent();
			} else if (inputMessage instanceof MimeMessage) {
				MimeMessage msg = (MimeMessage) inputMessage;
				// A multipart/signed message (detached signature) is parsed from its multipart
				// content. Any other message type is parsed as a whole message.
				if (msg.isMimeType ("multipart/signed")) {
					signed = new SMIMESignedParser ((MimeMultipart) msg.getContent());
				} else {
					signed = new SMIMESignedParser (msg);
				}
				output = signed.getContent();
			} else {
				// getSMIMEInput returns only a body part, a message or a multipart, so what
				// reaches this branch is a MimeMultipart.
				signed = new SMIMESignedParser ((MimeMultipart) inputMessage);
				output = signed.getContent();
			}
		} catch (MessagingException me) {
			throw new DSIOException (me, -536543232, 0x6b0);
		} catch (CMSException ce) {
			throw new DSCMSException (ce, -536543232, 0x630);
		} catch (SMIMEException sme) {
			throw new DSSMIMEException (sme, -536543232, 0x6f0);
		} catch (IOException ioe) {
			throw new DSIOException (ioe, -536543232, 0x690);
		}
		// unwrap the signed content
		output = getOriginalOutput();
		// retrieve the certificates and CRLs carried by the message,
		// falling back to the IBM provider when SUN is not available
		CertStore certs = null;
		try {
			try {
				// The SUN provider is tried first. The second provider is used only when the first
				// is reported as missing. Any other exception is not retried.
				certs = signed.getCertificatesAndCRLs ("Collection", "SUN");
			} catch (java.security.NoSuchProviderException e) {
				certs = signed.getCertificatesAndCRLs ("Collection", "IBMCertPath");
			}
		} catch (NoSuchAlgorithmException nsae) {
			throw new DSNoSuchAlgorithmException (nsae,
			    -536543232, 0x6c0);
		} catch (NoSuchProviderException nspe) {
			throw new DSNoSuchProviderException (nspe,
			    -536543232, 0x6d0);
		} catch (CMSException ce) {
			throw new DSCMSException (ce, -536543232, 0x630);
		}
		// retrieve the SignerInfos info store according to CMS
		SignerInformationStore signers = null;
		try {
			signers = signed.getSignerInfos();
		} catch (CMSException e) {
			throw new DSCMSException (e, -536543232, 0x630);
		}
		try {
			// The listed verification failures are all rewrapped as DSGenericException. Other
			// declared exceptions propagate unchanged.
			verifySigners (parameters, certs, signers);
		} catch (DSSignatureException ex ) {
			throw new DSGenericException(ex, -536543232, 0x630, "");
		} catch (DSCRLException ex) {
			throw new DSGenericException(ex, -536543232, 0x630, "");
		} catch (DSInvalidKeyException ex) {
			throw new DSGenericException(ex, -536543232, 0x630, "");
		} catch (DSCertificateNotYetValidException ex) {
			throw new DSGenericException(ex, -536543232, 0x630, "");
		} catch (DSCertificateExpiredException ex) {
			throw new DSGenericException(ex, -536543232, 0x630, "");
		} catch (DSKeyStoreException ex) {
			throw new DSGenericException(ex, -536543232, 0x630, "");
		}
	} finally {
		if (trc.isCallEnabled()) {
			trc.ret ("openSigned");
		}
	}
}


	/** 
	 *  Get the SMIME message to open for these services
	 *  depending on the type of the current input.
	 *  @return      	   a valid S/MIME message
	 *  @exception com.evvador.dstk.DSIllegalArgumentException
	 *			   the current input message is not of the 
	 *			   right type (byte[] or InputStream or String).
	 */

private Object getSMIMEInput() {

	if ((input instanceof MimeBodyPart) ||
	    (input instanceof MimeMessage) ||
	    (input instanceof MimeMultipart)) {
		return input;
	}

	try {
		if (input instanceof byte[]) {
			return SMIMEUtil.toMimeBodyPart ((byte[]) input);
		} else if (input instanceof InputStream) {
			return SMIMEUtil.toMimeBodyPart ((InputStream) input);
		} else if (input instanceof String) {
			// getBytes() uses the platform default charset, so non-ASCII text depends on the
			// platform it runs on.
			return SMIMEUtil.toMimeBodyPart (((String) input).getBytes());
		} else {
	     		throw new DSIllegalArgumentException (null,
		    	    -536543232, 0x2c, DSMessages.format ("DSTK0043", 
		    	    input.getClass().getName() ));
		}
	} catch (SMIMEException e) {
		throw new DSIllegalArgumentException (null,
		    -536543232, 0x2c, DSMessages.format ("DSTK0042", 
		    input.getClass().getName()));
	}
}

	/** 
	 *  Get the original content of the output property:
	 *  the content of a text or octet-stream body part,
	 *  otherwise the output itself.
	 *  @return             the unwrapped value of the output property
	 *  @exception com.evvador.dstk.DSIOException
         *			   the content of the output message could not be read
	 */
private Object getOriginalOutput () throws DSIOException {

	try {
		if (output instanceof MimeBodyPart) {
			MimeBodyPart mimeOutput = (MimeBodyPart) output;
			if (mimeOutput.isMimeType ("text/*")) {
				return mimeOutput.getContent();
			}
			if (mimeOutput.isMimeType ("application/octet-stream")) {
				Object outContents = mimeOutput.getContent();
				if (outContents instanceof InputStream) {	
					byte[] buff = new byte[256];
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					InputStream in = (InputStream) outContents;
					int read = 0;
					// The loop reads until the stream reports end. The 256-byte buffer only sets
					// the chunk size; it does not limit the total length.
					while ((read = in.read (buff)) > 0) {
						out.write (buff, 0, read);
					}
					out.close();
					return out.toByteArray();
				}
				// An octet-stream part whose content is not a stream is returned as that content
				// object.
				return outContents;
			}
		}
	} catch (MessagingException e) {
		throw new DSIOException (e, -536543232, 0x6b0);
	} catch (IOException e) {
		throw new DSIOException (e, -536543232, 0x690);
	}
	return output;
}


	/**
	 * Returns if the input is a signed message.
	 *
	 * @param smimeMessage The MimeBodyPart or MimeMultipart to be tested
	 */
      public boolean isSigned (Object smimeMessage) {
		// The answer depends only on whether the parser constructor throws. Any exception gives
		// false, and a MimeMessage is never tested, so it always gives false.
		if (smimeMessage instanceof MimeBodyPart) {
			SMIMESignedParser parser = null;
			try {
				parser = new SMIMESignedParser ((MimeBodyPart) smimeMessage);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		if (smimeMessage instanceof MimeMultipart) {
			try {
				SMIMESignedParser parser = new SMIMESignedParser ((MimeMultipart) smimeMessage);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns if the input is an enveloped message.
	 *
	 * @param smimeMessage The MimeBodyPart or MimeMessage to be tested
	 */
        public boolean isEnveloped (Object smimeMessage) {
		// The answer depends only on whether the SMIMEEnveloped constructor throws. A
		// MimeMultipart always gives false.
		if (smimeMessage instanceof MimeBodyPart) {
			try {
				SMIMEEnveloped parser = new SMIMEEnveloped ((MimeBodyPart) smimeMessage);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		if (smimeMessage instanceof MimeMessage) {
			try {
				SMIMEEnveloped parser = new SMIMEEnveloped ((MimeMessage) smimeMessage);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}


	/**
	 *
	 * Set a new input message
	 *
	 * @param message  the new input message
	 * 
	 */

public void setInputMessage (Object message) {
	if (trc.isCallEnabled()) {
	    trc.call ("setInputMessage", new Object[] { "message", message });
	}
	if (trc.isTraceEnabled()) {
	    trc.trace (message);
	}
	// The type is not checked here. Each operation converts or rejects the input when it runs. The
	// output of an earlier operation is kept.
	input = message;
}

	/**
	 *
	 * Retrieves the output from last operation
	 *
	 * @return the output message
	 * 
	 */
public Object getOutputMessage() {
	if (trc.isCallEnabled()) {
	    trc.call ("getOutputMessage", new Object[] {});
	}
	if (trc.isTraceEnabled()) {
	    trc.trace (output);
	}
	// Returns the result of the last operation. After signAndEnvelope it stays null if enveloping
	// failed.
	return output;
}


// enveloping with secret keys is not supported for S/MIME
public void envelope (DSSecret [] recipients, String encryptionAlgorithm)
	throws DSNoSuchAlgorithmException, DSInvalidAlgorithmParameterException,
	       DSIOException, DSCertificateException, DSCertPathBuilderException,
	       DSCertStoreException, DSPasswordNotFoundException, DSGenericException,
	       DSInvalidKeyException, DSNoSuchProviderException, DSCRLException {

	// Always throws. Secret-key recipients are not accepted for this format.
	throw new DSGenericException (-536543232, 0x524);
}

/**
 * Delegates to {@link DSMessageManager#open open} with the given
 * identity and trust store parameters.
 *
 * @param identity			the {@link DSRecipientIdentity DSRecipientIdentity}
 *					used to extract the recipient's private key
 * @param trustStoreParams	the parameters of the trusted CertStore
 */
public void openSignAndEnvelope (
	DSRecipientIdentity identity,
	DSCertStoreParameters trustStoreParams)
	throws DSKeyStoreException, DSIOException, DSCertificateException,
	       DSNoSuchProviderException, DSNoSuchAlgorithmException,
	       DSCertPathBuilderException, DSCertStoreException,
	       DSInvalidAlgorithmParameterException,
	       DSUnrecoverableKeyException, DSInvalidKeyException,
	       DSSignatureException, DSPasswordNotFoundException,
	       DSGenericException, DSCRLException,
	       DSCertificateNotYetValidException,
	       DSCertificateExpiredException {

	// Decryption and verification are done by the inherited open with these two arguments.
	open (identity, trustStoreParams);
}

}
