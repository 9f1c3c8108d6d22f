/*
 * Declares an abstract base for a mediation that signs messages, envelopes them for recipients,
 * and opens signed or enveloped messages. The no-argument and short overloads read their inputs
 * from the fields below (filled through the setters) or from named attributes read through
 * getAttribute and getBooleanAttribute. They then delegate to abstract overloads that a subclass
 * implements. initActions registers each operation name with its action id, so fields such as the
 * signers, recipients and cert store parameters must be set before a no-argument operation runs.
 * Helper methods build CMS signed attributes for the signing time and the signing certificate.
 */
package com.evvador.dstk.datamanager;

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
import com.evvador.dstk.DSSMIMEException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.esb.DSMediationAction;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;

public abstract class DSDataManager extends DSManager {

	/**
	 * Constant revision string, kept as a static field; nothing in this class reads it.
	 */
	final static String _RCSID = "$Id: DSDataManager.java,v 1.46 2007-10-26 13:57:54 devuser Exp $";
	/**
	 * Shared tracer for every instance; initActions uses it to log a failure to register an
	 * action.
	 */
	static DSTrc trc = DSLogFactory.getTrc("F_ESB", DSDataManager.class);

	/**
	 * Operation names, which initActions passes to DSMediationAction together with the id at the
	 * same index; each name matches a public method declared below.
	 */
	static final String[] ACTION_NAMES = { "envelope", "sign", "signAndEnvelope", "openSigned", "openEnvelope", "open",
			"openSignAndEnvelope" };
	// action ids, matched by position with ACTION_NAMES
	static final int[] ACTION_IDS = { 3, 1, 5, 2, 4, 6, 9 };

	@Override
	protected void initActions() {
		Class mediationClass = this.getClass();
		for (int i = 0; i < ACTION_IDS.length; i++) {
			// The try sits inside the loop, so a failure for one pair (for example an index past
			// the end of a shorter ACTION_NAMES) is logged as fatal and the remaining pairs are
			// still registered.
			try {
				addAction(new DSMediationAction(ACTION_IDS[i], mediationClass, ACTION_NAMES[i]));
			} catch (Exception e) {
				trc.fatal("Cannot init Mediation actions", e);
			}
		}
	}

	/**
	 * Cert store settings; the no-argument openSigned, open and openSignAndEnvelope and the String
	 * and URL envelope overloads read it through getCertStoreParameters, and it stays null until
	 * setCertStoreParameters is called.
	 */
	protected DSCertStoreParameters certStoreParameters;
	/**
	 * Signers used by the no-argument sign; getSignerKeyStore exposes only element 0, so
	 * signAndEnvelope uses just the first signer.
	 */
	protected DSSigner[] signersKeyStore;
	/**
	 * Holds either a String[] of X509 recipient names or a DSSecret[] built by setRecipients, and
	 * envelope() chooses its branch by the type of element 0.
	 */
	protected Object[] recipients;
	// to add a Timestamp
	protected DSTSP tsParam;

	public DSDataManager() {

	}

	/**
	 * Passes the factory to the superclass and also assigns it to the inherited factory field.
	 */
	protected DSDataManager(DSMediationFactory factory) {
		super(factory);
		this.factory = factory;
	}

	/* ****************************************************************** *
	 * ****************SIGN**************** *
	 * ****************************************************************** */

	public void sign() throws DSKeyStoreException, DSCertificateException, DSUnrecoverableKeyException,
			DSNoSuchProviderException, DSNoSuchAlgorithmException, DSInvalidAlgorithmParameterException,
			DSCertStoreException, DSIOException, DSSMIMEException, DSGenericException, DSPasswordNotFoundException,
			DSInvalidKeyException, DSCertificateNotYetValidException, DSCertificateExpiredException,
			DSCertPathBuilderException, DSCRLException, DSSignatureException {

		// Signs with every configured signer and encapsulates the content unless attribute
		// dstkSignAttached is false; signersKeyStore is passed as it is, null included.
		sign(signersKeyStore, getBooleanAttribute("dstkSignAttached",true));
	}

	/**
	 * 
	 * signerKeyStore: token da cui recuperare i certificati per la firma del messaggio.
	 * 
	 * encapsulate: this indicates whether the MainObject to sign should be encapsulated in the data actually signed.
	 * True is most common. If it is not set the signature will be in PKCS7 detached form.
	 */
	public void sign(String signerKeyStore, boolean encapsulate) throws DSInvalidKeyException, DSKeyStoreNotFoundException,
			DSCertificateNotYetValidException, DSCertStoreNotFoundException, DSCertStoreException,
			DSNoSuchProviderException, DSNoSuchAlgorithmException, DSInvalidAlgorithmParameterException,
			DSKeyStoreException, DSCertificateException, DSUnrecoverableKeyException, DSCertificateExpiredException,
			DSCertPathBuilderException, DSCRLException, DSSignatureException, DSIOException, DSGenericException, DSPasswordNotFoundException {
		// Wraps the key store token in a single DSSigner and delegates to the array overload.
		sign(new DSSigner[] { new DSSigner(signerKeyStore) }, encapsulate);
	}

	public void sign(DSSigner signer) throws DSInvalidKeyException, DSKeyStoreNotFoundException,
			DSCertificateNotYetValidException, DSCertStoreNotFoundException, DSCertStoreException,
			DSNoSuchProviderException, DSNoSuchAlgorithmException, DSInvalidAlgorithmParameterException,
			DSKeyStoreException, DSCertificateException, DSUnrecoverableKeyException, DSCertificateExpiredException,
			DSCertPathBuilderException, DSCRLException, DSSignatureException, DSIOException, DSGenericException, DSPasswordNotFoundException {
		// Same as the two-argument single-signer overload with encapsulation forced to true.
		sign(new DSSigner[] { signer }, true);
	}

	public void sign(DSSigner signer, boolean encapsulate) throws DSCertStoreException, DSNoSuchProviderException,
			DSNoSuchAlgorithmException, DSInvalidAlgorithmParameterException, DSIOException, DSKeyStoreException,
			DSCertificateException, DSUnrecoverableKeyException, DSInvalidKeyException, DSCertificateExpiredException,
			DSCertPathBuilderException, DSGenericException, DSPasswordNotFoundException, DSKeyStoreNotFoundException,
			DSCertificateNotYetValidException, DSCertStoreNotFoundException, DSCRLException, DSSignatureException {
		sign(new DSSigner[] { signer }, encapsulate);
	}

	/* ****************************************************************** *
	 * ****************OPEN SIGNED**************** *
	 * ****************************************************************** */

	public void openSigned() throws DSInvalidKeyException, DSCertificateNotYetValidException,
			DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertStoreException, DSKeyStoreException,
			DSInvalidAlgorithmParameterException, DSCertificateException, DSCertPathBuilderException,
			DSSignatureException, DSCRLException, DSCertificateExpiredException, DSIOException,
			DSGenericException, DSPasswordNotFoundException {

		// Verification uses whatever cert store parameters were set, or null if none were.
		openSigned(getCertStoreParameters());
	}
	
	/* ****************************************************************** *
	 * ****************ENVELOPE**************** *
	 * ****************************************************************** */

	public void envelope() throws DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException,
			DSInvalidAlgorithmParameterException, DSNoSuchProviderException, DSCertStoreException, 
			DSIOException, DSCertPathBuilderException, DSInvalidKeyException, DSCRLException, DSSignatureException, 
			DSPasswordNotFoundException, DSGenericException {
	
		// The branch depends only on the runtime type of recipients[0]; when recipients is null,
		// empty or holds another type, neither branch runs and the method returns without
		// enveloping anything.
		if (isX509Recipient()) {
			String[] strRecipients = getX509Recipients();
			
			// The String[] overload adds the configured cert store parameters and the encryption
			// algorithm before calling the abstract envelope.
			envelope(strRecipients);
		} else if (isSecretRecipient()) {
			DSSecret[] secRecipients = getSecretRecipients();
			
			envelope(secRecipients);
		}
	}
	
	public void envelope(DSSecret[] recipients) throws DSInvalidKeyException, DSNoSuchAlgorithmException,
			DSInvalidAlgorithmParameterException, DSCertificateException, DSCertPathBuilderException,
			DSCertStoreException, DSNoSuchProviderException, DSCRLException, DSIOException, DSPasswordNotFoundException,
			DSGenericException {
		// Secret recipients need no cert store, so only the encryption algorithm is added.
		envelope(recipients, getEncryptionAlgorithm());
	}

	public void envelope(String[] recipients) throws DSInvalidKeyException, DSNoSuchAlgorithmException,
			DSInvalidAlgorithmParameterException, DSCertificateException, DSCertPathBuilderException,
			DSCertStoreException, DSNoSuchProviderException, DSCRLException, DSIOException, DSPasswordNotFoundException,
			DSGenericException {
		// getEncryptionAlgorithm is called on each envelope, so a changed setting takes effect on
		// the next call.
		envelope(recipients, getCertStoreParameters(), getEncryptionAlgorithm());
	}
	
	public void envelope(URL[] recipients) throws DSInvalidKeyException, DSNoSuchAlgorithmException,
			DSInvalidAlgorithmParameterException, DSCertificateException, DSCertPathBuilderException,
			DSCertStoreException, DSNoSuchProviderException, DSCRLException, DSIOException, DSPasswordNotFoundException,
			DSGenericException {
		// Same path as the String[] overload, but recipients are named by URL for the subclass to
		// resolve.
		envelope(recipients, getCertStoreParameters(), getEncryptionAlgorithm());
	}

	/* ****************************************************************** *
	 * ****************OPEN ENVELOPE**************** *
	 * ****************************************************************** */

	public void openEnvelope() throws DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException,
			DSCertificateException, DSIOException, DSInvalidAlgorithmParameterException, DSCertStoreException,
			DSUnrecoverableKeyException, DSPasswordNotFoundException, DSCRLException, DSGenericException {
		// Builds the recipient identity from four attributes read at call time; each is cast to
		// String, so a non-String value throws ClassCastException, while a missing one is passed
		// on as null.
		openEnvelope(new DSRecipientIdentity((String) getAttribute("dstkMyTokenType"),
				(String) getAttribute("dstkMyTokenName"), (String) getAttribute("dstkMyTokenPassword"),
				(String) getAttribute("dstkCryptosystemJCEProvider")));
	}

	/* ****************************************************************** *
	 * ****************SIGN AND ENVELOPE**************** *
	 * ****************************************************************** */

	public void signAndEnvelope(String keyStoreToken, String[] cmNames) throws DSInvalidKeyException,
			DSKeyStoreNotFoundException, DSCertificateNotYetValidException, DSCertStoreNotFoundException,
			DSCertStoreException, DSNoSuchProviderException, DSNoSuchAlgorithmException,
			DSInvalidAlgorithmParameterException, DSKeyStoreException, DSCertificateException,
			DSUnrecoverableKeyException, DSCertificateExpiredException, DSCertPathBuilderException, DSCRLException,
			DSSignatureException, DSIOException, DSGenericException, DSPasswordNotFoundException {
		// Wraps the token name in a new DSSigner before calling the abstract overload.
		signAndEnvelope(new DSSigner(keyStoreToken), cmNames);
	}
	
	public void signAndEnvelope() throws DSInvalidKeyException, DSKeyStoreNotFoundException,
			DSCertificateNotYetValidException, DSCertStoreNotFoundException, DSCertStoreException,
			DSNoSuchProviderException, DSNoSuchAlgorithmException, DSInvalidAlgorithmParameterException,
			DSKeyStoreException, DSCertificateException, DSUnrecoverableKeyException, DSCertificateExpiredException,
			DSCertPathBuilderException, DSCRLException, DSSignatureException, DSIOException, DSGenericException,
			DSPasswordNotFoundException {
	
		// Only X509 recipients are handled; with secret recipients, or with none, the method does
		// nothing. getSignerKeyStore supplies only the first configured signer, or null when there
		// is none.
		if (isX509Recipient()) {
			signAndEnvelope(getSignerKeyStore(), getX509Recipients());	
		}
	}

	public void signAndEnvelope(String[] cmNames) throws DSInvalidKeyException, DSKeyStoreNotFoundException,
			DSCertificateNotYetValidException, DSCertStoreNotFoundException, DSCertStoreException,
			DSNoSuchProviderException, DSNoSuchAlgorithmException, DSInvalidAlgorithmParameterException,
			DSKeyStoreException, DSCertificateException, DSUnrecoverableKeyException, DSCertificateExpiredException,
			DSCertPathBuilderException, DSCRLException, DSSignatureException, DSIOException, DSGenericException,
			DSPasswordNotFoundException {
		// Uses the first configured signer with the given names; a null signer is passed through
		// as it is.
		signAndEnvelope(getSignerKeyStore(), cmNames);
	}

	/* ****************************************************************** *
	 * ****************OPEN SIGN AND ENVELOPE**************** *
	 * ****************************************************************** */

	public void openSignAndEnvelope() throws DSInvalidKeyException, DSCertificateNotYetValidException,
			DSKeyStoreException, DSCertificateException, DSNoSuchProviderException, DSNoSuchAlgorithmException,
			DSCertPathBuilderException, DSCertStoreException, DSInvalidAlgorithmParameterException,
			DSUnrecoverableKeyException, DSSignatureException, DSCRLException, DSCertificateExpiredException,
			DSIOException, DSPasswordNotFoundException, DSGenericException {
		// Same identity attributes as openEnvelope, plus the cert store parameters so the
		// signature can be checked after decryption.
		openSignAndEnvelope(new DSRecipientIdentity((String) getAttribute("dstkMyTokenType"),
				(String) getAttribute("dstkMyTokenName"), (String) getAttribute("dstkMyTokenPassword"),
				(String) getAttribute("dstkCryptosystemJCEProvider")), getCertStoreParameters());
	}

	/* ****************************************************************** *
	 * ****************OPEN ALL**************** *
	 * ****************************************************************** */

	public void open() throws DSInvalidKeyException, DSCertificateNotYetValidException, DSKeyStoreException,
			DSCertificateException, DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertPathBuilderException,
			DSCertStoreException, DSInvalidAlgorithmParameterException, DSUnrecoverableKeyException,
			DSSignatureException, DSCRLException, DSCertificateExpiredException, DSIOException,
			DSPasswordNotFoundException, DSGenericException {
		// Builds the same recipient identity and cert store input as openSignAndEnvelope and
		// leaves to the subclass which layers to open.
		open(new DSRecipientIdentity((String) getAttribute("dstkMyTokenType"),
				(String) getAttribute("dstkMyTokenName"), (String) getAttribute("dstkMyTokenPassword"),
				(String) getAttribute("dstkCryptosystemJCEProvider")), getCertStoreParameters());
	}
	
	/* ******************************************************************************************* *
	 * ****************METODI ABSTRACT (mediazioni prevedibili dal punto d'accesso) **************** *
	 * ******************************************************************************************* */

	/* ****************************************************************** *
	 * ****************SIGN**************** *
	 * ****************************************************************** */

	public abstract void sign(DSSigner[] signers, boolean encapsulate) throws DSCertStoreException,
			DSNoSuchProviderException, DSNoSuchAlgorithmException, DSInvalidAlgorithmParameterException, DSIOException,
			DSKeyStoreException, DSCertificateException, DSUnrecoverableKeyException, DSInvalidKeyException,
			DSCertificateExpiredException, DSCertPathBuilderException, DSGenericException, DSPasswordNotFoundException,
			DSKeyStoreNotFoundException, DSCertificateNotYetValidException, DSCertStoreNotFoundException,
			DSCRLException, DSSignatureException;

	/* ****************************************************************** *
	 * ****************ENVELOPE**************** *
	 * ****************************************************************** */

	public abstract void envelope(String[] recipients, DSCertStoreParameters certStoreParameters,
			String encryptionAlgorithm) throws DSNoSuchAlgorithmException, DSInvalidAlgorithmParameterException,
			DSIOException, DSCertificateException, DSCertPathBuilderException, DSCertStoreException,
			DSPasswordNotFoundException, DSGenericException, DSInvalidKeyException, DSNoSuchProviderException,
			DSCRLException;

	/**
	 * Envelopes for symmetric secrets rather than certificates; setRecipients builds these from
	 * key(alias) entries.
	 */
	public abstract void envelope(DSSecret[] CMNames, String encryptionAlgorithm) throws DSNoSuchAlgorithmException,
			DSInvalidAlgorithmParameterException, DSIOException, DSCertificateException, DSCertPathBuilderException,
			DSCertStoreException, DSPasswordNotFoundException, DSGenericException, DSInvalidKeyException,
			DSNoSuchProviderException, DSCRLException;

	/* ****************************************************************** *
	 * ****************SIGN AND ENVELOPE**************** *
	 * ****************************************************************** */

	public abstract void signAndEnvelope(DSSigner signer, String[] cmNames) throws DSInvalidKeyException,
			DSKeyStoreNotFoundException, DSCertificateNotYetValidException, DSCertStoreNotFoundException,
			DSCertStoreException, DSNoSuchProviderException, DSNoSuchAlgorithmException,
			DSInvalidAlgorithmParameterException, DSKeyStoreException, DSCertificateException,
			DSUnrecoverableKeyException, DSCertificateExpiredException, DSCertPathBuilderException, DSCRLException,
			DSSignatureException, DSIOException, DSGenericException, DSPasswordNotFoundException;
	
	/**
	 * URL variant of the certificate envelope, reached from envelope(URL[]) with the configured
	 * parameters.
	 */
	public abstract void envelope(URL[] baseURLs, DSCertStoreParameters certStoreParameters,
			String encryptionAlgorithm) throws DSNoSuchAlgorithmException, DSInvalidAlgorithmParameterException,
			DSIOException, DSCertificateException, DSCertPathBuilderException, DSCertStoreException,
			DSPasswordNotFoundException, DSGenericException, DSInvalidKeyException, DSNoSuchProviderException,
			DSCRLException;

	/* ****************************************************************** *
	 * ****************OPEN**************** *
	 * ****************************************************************** */

	public abstract void open(DSRecipientIdentity recipientIdentity, DSCertStoreParameters certStoreParameters)
			throws DSKeyStoreException, DSIOException, DSCertificateException, DSNoSuchProviderException,
			DSNoSuchAlgorithmException, DSCertPathBuilderException, DSCertStoreException,
			DSInvalidAlgorithmParameterException, DSUnrecoverableKeyException, DSInvalidKeyException,
			DSSignatureException, DSPasswordNotFoundException, DSGenericException, DSCRLException,
			DSCertificateNotYetValidException, DSCertificateExpiredException;

	/* ****************************************************************** *
	 * ****************OPEN SIGNED ENVELOPE**************** *
	 * ****************************************************************** */

	public abstract void openSignAndEnvelope(DSRecipientIdentity recipientIdentity,
			DSCertStoreParameters certStoreParameters)
			throws DSKeyStoreException, DSIOException, DSCertificateException, DSNoSuchProviderException,
			DSNoSuchAlgorithmException, DSCertPathBuilderException, DSCertStoreException,
			DSInvalidAlgorithmParameterException, DSUnrecoverableKeyException, DSInvalidKeyException,
			DSSignatureException, DSPasswordNotFoundException, DSGenericException, DSCRLException,
			DSCertificateNotYetValidException, DSCertificateExpiredException;

	/* ****************************************************************** *
	 * ****************OPEN ENVELOPED**************** *
	 * ****************************************************************** */

	public abstract void openEnvelope(DSRecipientIdentity recipientIdentity) throws DSNoSuchProviderException,
			DSKeyStoreException, DSCertificateException, DSIOException, DSNoSuchAlgorithmException,
			DSInvalidAlgorithmParameterException, DSCertStoreException, DSUnrecoverableKeyException,
			DSPasswordNotFoundException, DSGenericException, DSCRLException;

	/* ****************************************************************** *
	 * ****************OPEN SIGNED**************** *
	 * ****************************************************************** */

	public abstract void openSigned(DSCertStoreParameters certStoreParameters) throws DSNoSuchProviderException,
			DSNoSuchAlgorithmException, DSCertStoreException, DSKeyStoreException, DSInvalidAlgorithmParameterException,
			DSCertificateException, DSIOException, DSCertPathBuilderException, DSGenericException,
			DSInvalidKeyException, DSSignatureException, DSPasswordNotFoundException, DSCRLException,
			DSCertificateNotYetValidException, DSCertificateExpiredException;
	
	/* ***************************************************************** *
	 * ****************CHECK ON WHAT METHODS ARE DOABLE ****************** 
	 * *
	 * ******************************************************************* */

	/**
	 * Technically it means that the DataManager can to open a Signed message, but it does not means it is succesfully
	 * signed!
	 */
	public abstract boolean isSigned(Object main);

	/**
	 * Technically it means that the DataManager can to open a Enveloped message, but it does not means it is
	 * successfully enveloped!
	 */
	public abstract boolean isEnveloped(Object main);

	
	/* ************************ UTILITY **********************************/

	public void addSigningCertificate(ASN1EncodableVector signedAttributes, String digestAlgorithm,
			X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
		// Adds one signing-certificate attribute to the caller's vector, which is modified in
		// place; an exception thrown before the add leaves the vector unchanged.
		try {
			// The same digestAlgorithm string is used here as a JCA algorithm name and below as an
			// OID, so it must be accepted in both roles; an unknown name throws
			// NoSuchAlgorithmException before anything is added.
			MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
			// The hash covers the whole DER encoding of the certificate, which is what an ESS
			// certificate identifier holds.
			byte[] hash = md.digest(cert.getEncoded());
			// The same encoding is parsed again with BouncyCastle to read the issuer and serial
			// number in ASN.1 form; a parse failure raises IOException, which is handled below.
			ASN1Sequence asn1Seq = (ASN1Sequence) ASN1Object.fromByteArray(cert.getEncoded());
			X509CertificateStructure x509CStructure = new X509CertificateStructure(asn1Seq);
			X509Name x509Name = x509CStructure.getIssuer();
			// Wraps the issuer distinguished name as a single directory GeneralName, because
			// IssuerSerial takes GeneralNames.
			GeneralName generalName = new GeneralName(x509Name);
			GeneralNames generalNames = new GeneralNames(generalName);
			DERInteger serialNum = x509CStructure.getSerialNumber();
			IssuerSerial issuerAndSerial = new IssuerSerial(generalNames, serialNum);
			// SHA-1 OID: ESSCertID, otherwise ESSCertIDv2
			if (digestAlgorithm.equals("1.3.14.3.2.26")) {
				ESSCertID essCertID = new ESSCertID(hash, issuerAndSerial);
				SigningCertificate sc = new SigningCertificate(essCertID);
				// Wrapped in a DERSet because a CMS Attribute carries a set of values, here a set
				// of one.
				signedAttributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate, new DERSet(sc)));
			} else {
				// The string is taken as an OID, so this branch needs digestAlgorithm in dotted
				// OID form.
				AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(digestAlgorithm);
				ESSCertIDv2 essCertIDv2 = new ESSCertIDv2(algorithmIdentifier, hash, issuerAndSerial);
				// SigningCertificateV2 takes an array of certificate ids; only the signer's own
				// certificate is listed.
				ESSCertIDv2[] certs = new ESSCertIDv2[1];
				certs[0] = essCertIDv2;
				SigningCertificateV2 sc = new SigningCertificateV2(certs);
				signedAttributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(sc)));
			}

		} catch (IOException e) {
			// Parsing problems are reported as CertificateEncodingException, so callers handle
			// only the two declared checked exceptions.
			throw new CertificateEncodingException(e);
		}
	}
	
	public void addSigningTime (ASN1EncodableVector signedAttributes) {
		// Stamps the local clock time at the moment of the call, not the time of any later signing
		// step.
		Date signingTime = new Date();
		signedAttributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime))));
	}
	
	private String[] getX509Recipients() {
		// The cast succeeds only when the stored array's runtime type is String[]; setRecipients
		// stores the caller's String[] itself, and envelope() checks isX509Recipient first.
		return (String[]) (String[]) recipients;
	}
	
	private DSSecret[] getSecretRecipients() {
		// Works because setRecipients stores a DSSecret[] it creates itself for key(alias) input.
		return (DSSecret[]) (DSSecret[]) recipients;
	}
	
	/**
	 * Decides by element 0 alone and assumes the rest of the array has the same kind.
	 */
	private boolean isX509Recipient() {
		return ((recipients != null)
			&& (recipients.length > 0)
			&& (recipients[0] instanceof String));
	}
	
	/**
	 * Counterpart of isX509Recipient; the two can't both be true for the same array.
	 */
	private boolean isSecretRecipient() {
		return ((recipients != null)
			&& (recipients.length > 0)
			&& (recipients[0] instanceof DSSecret));
	}
	
	/**
	 * Returns a new vector with only the signing time; each call builds its own vector, so a
	 * caller may add more attributes (for example with addSigningCertificate) without affecting
	 * another call.
	 */
	protected ASN1EncodableVector getSignedAttributes(String digest, X509Certificate cert) throws DSCertificateException, DSNoSuchAlgorithmException {
		ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
		addSigningTime(signedAttrs);
		return signedAttrs;
	}
	
	protected boolean isCheckCounterSignaturesEnabled() {
		// Checking of countersignatures is off unless attribute dstkCheckCountersignatures is
		// true.
		return getBooleanAttribute("dstkCheckCountersignatures", false);
	}
	////////////////////////////////////////////////////
	//
	// Getters and setters
	//
	////////////////////////////////////////////////////

	public DSCertStoreParameters getCertStoreParameters() {
		return certStoreParameters;
	}

	public void setCertStoreParameters(DSCertStoreParameters certStoreParameters) {
		this.certStoreParameters = certStoreParameters;
	}

	public DSSigner[] getSignersKeyStore() {
		return signersKeyStore;
	}
	
	public DSSignerInfo[] getSignerInfo() {
		// Signer details are read from the dstkSignInfo attribute values.
		Object[] signers = getAttributeValues("dstkSignInfo");
		if (signers == null) {
			// No attribute gives null rather than an empty array, so callers must check for null.
			return null;
		} else {
			DSSignerInfo[] out = new DSSignerInfo[signers.length];
			for (int i = 0; i < out.length; i++) {
				// Each value is cast one by one, so a value that is not a DSSignerInfo throws
				// ClassCastException; an empty value array gives an empty result.
				out[i] = (DSSignerInfo) signers[i];
			}
			return out;
		}
	}
	
	public DSSigner getSignerKeyStore() {
		// Only the first signer is returned; a null or empty array gives null.
		if ((signersKeyStore != null) && (signersKeyStore.length > 0))
			return signersKeyStore[0];
		else
			return null;
	}

	public Object[] getRecipients() {
		return recipients;
	}

	public void setSignerKeyStore(DSSigner signerKeyStore) {
		// A null argument yields a one-element array holding null, so getSignerKeyStore returns
		// null while sign() still passes an array of length 1.
		this.signersKeyStore = new DSSigner[] { signerKeyStore };
	}

	public void setSignerKeyStore(DSSigner[] signersKeyStore) {
		this.signersKeyStore = signersKeyStore;
	}

	public void setRecipients(String[] recipients) {
		// A null or empty argument leaves the recipients set earlier unchanged.
		if ((recipients != null) && (recipients.length > 0)) {
			// "key(alias)" entries are secret recipients, anything else is an X509 recipient
			if (recipients[0].indexOf("key(") == 0) {
				DSSecret[] secrets = new DSSecret[recipients.length];
				for (int i = 0; i < secrets.length; i++) {
					String recipient = recipients[i];
					int keyAliasEnd = recipient.indexOf(')');
					String keyAlias = recipient.substring(4, keyAliasEnd);
					// Token type, name and password are read when this setter runs, so those
					// attributes must be set before setRecipients is called.
					DSSecret secret = new DSSecret(keyAlias, (String) getAttribute("dstkMyTokenType"),
							(String) getAttribute("dstkMyTokenName"), (String) getAttribute("dstkMyTokenPassword"));
					secrets[i] = secret;
				}
				this.recipients = secrets;
			} else {
				// Stores the caller's array itself, so it keeps its String[] runtime type for
				// getX509Recipients.
				this.recipients = recipients;
			}
		} else {
			return;
		}
	}
	
	public void addTimestamp(DSTSP tsParam) {
		// Replaces any earlier timestamp setting; null clears it.
		this.tsParam = tsParam;
	}

}
