/*
 * Verifies the signers of CMS signed data and records each outcome in a DSSignerInfo instead of
 * failing fast. verifySigners loops over every signer. For each one, verifySigner finds its
 * certificate, checks the signing-certificate attribute through checkAdditionalAttributes and
 * essMatch, verifies the signature, works out the signing time and builds the certification path.
 * After a successful path build it hands off to checkCounterSignatures, which runs verifySigner
 * again on each countersigner. That recursion shares one per-instance depth counter, raised on
 * entry and lowered in a finally block. Signature failures stay inside the stored infos, while
 * other failure types escape verifySigners as exceptions.
 */
package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCMSException;
import com.evvador.dstk.DSCRLException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSCertificateExpiredException;
import com.evvador.dstk.DSCertificateNotYetValidException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSTSPException;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.esb.DSMixedMediation;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.Arrays;

/**
 * Holds recursion state in currentCounterSignatureDepth, shared by every verification call made on
 * the same object.
 */
public abstract class DSCMSDataManager extends DSDataManager implements DSMixedMediation {
	static DSTrc trc = DSLogFactory.getTrc("F_ESB", DSCMSDataManager.class);
	/**
	 * Deepest countersignature level checked; a checkCounterSignatures call reaching depth 11
	 * returns without reading countersigners.
	 */
	private static final int MAX_COUNTERSIGNATURE_DEPTH = 10;

	/**
	 * Nesting level of the checkCounterSignatures call in progress; it is back to 0 between
	 * top-level calls because every increment is undone in the finally block.
	 */
	private int currentCounterSignatureDepth = 0;

	public DSCMSDataManager() {
	}

	public DSCMSDataManager(DSMediationFactory factory) {
		super(factory);
	}

	/*
	 * Verifies the countersignatures of the given signer recursively, up to a maximum nesting depth.
	 */
	protected void checkCounterSignatures(DSSignerInfo signerInfo, SignerInformation signer,
			DSCertStoreParameters parameters, CertStore additionalStore) throws DSIOException,
			DSPasswordNotFoundException, DSCMSException, DSTSPException, DSCertificateNotYetValidException,
			DSInvalidKeyException, DSNoSuchAlgorithmException, DSCertificateException,
			DSInvalidAlgorithmParameterException, DSNoSuchProviderException, DSCertStoreException,
			DSCertificateExpiredException, DSKeyStoreException, DSCertPathBuilderException, DSCRLException,
			DSSignatureException {

		if (trc.isCallEnabled())
			trc.call("checkCounterSignatures", new Object[] { "signerInfo", signerInfo, "signer", signer,
					"parameters", parameters, "additionalStore", additionalStore });

		// Raised before the enabled check so the finally decrement always balances it, including
		// on the early return and on an exception from a nested verifySigner.
		currentCounterSignatureDepth++; //Increment the depth counter
		try {
			if (isCheckCounterSignaturesEnabled()) {
				if (trc.isDebugEnabled())
					trc.debug("Current countersignature recursion depth: " + currentCounterSignatureDepth);

				//Check the max depth
				if (currentCounterSignatureDepth > MAX_COUNTERSIGNATURE_DEPTH) {
					if (trc.isErrorEnabled())
						trc.error("Maximun number of nested countersignatures (" + MAX_COUNTERSIGNATURE_DEPTH
								+ ") reached. Stopping recursion");
					// Example: verifySigner on a top-level signer calls in at depth 1 and verifies
					// its direct countersigners. The call made for a tenth-level countersigner
					// reaches depth 11 and stops here, so that countersigner gets no countersigner
					// list and its own countersignatures go unverified.
					return;
				}

				//Check if Countersigners are present
				SignerInformationStore countersigners = signer.getCounterSignatures();
				// A null store leaves signerInfo's countersigner list unset and only logs a debug
				// message.
				if (countersigners != null) {
					ArrayList cs = new ArrayList();
					// The list is attached before it is filled, so if a nested verifySigner
					// throws, signerInfo still holds the countersigners verified up to that point.
					signerInfo.setCountersigners(cs);
					//There are some countersigners
					Collection csInfos = countersigners.getSigners();

					//Recurse on counter signatures
					for (Iterator csInfosIter = csInfos.iterator(); csInfosIter.hasNext();) {
						SignerInformation csi = (SignerInformation) csInfosIter.next();
						//This is a countersignature. Get it!
						if (trc.isDebugEnabled())
							trc.debug("Nested countersignatures found!");
						DSSignerInfo dsCounterSignerInfo = new DSSignerInfo();
						// Each countersigner is verified with the same trust parameters and
						// additional store as its parent. Once its path check passes, this call
						// re-enters checkCounterSignatures one level deeper.
						verifySigner(parameters, additionalStore, csi, dsCounterSignerInfo);
						//Store the countersignerInfo
						cs.add(dsCounterSignerInfo);
					}
				} else {
					if (trc.isDebugEnabled())
						trc.debug("No contersignatures are present");
				}
			} else { // Countersignatures test disabled
				if (trc.isInfoEnabled())
					trc.info("Countersignature check disabled");
			}
		} finally {
			currentCounterSignatureDepth--;

			if (trc.isCallEnabled())
				trc.ret("checkCounterSignatures");
		}
	}

	/*
	 * Verifies a single signer's signature and certificate path, storing the outcome in signerInfo.
	 */
	protected void verifySigner(DSCertStoreParameters parameters, CertStore additionalStore, SignerInformation signer,
			DSSignerInfo signerInfo) throws DSIOException, DSPasswordNotFoundException, DSCMSException, DSTSPException,
			DSNoSuchAlgorithmException, DSCertificateException, DSInvalidAlgorithmParameterException,
			DSNoSuchProviderException, DSCertStoreException, DSCertificateNotYetValidException, DSInvalidKeyException,
			DSCertificateExpiredException, DSKeyStoreException, DSCertPathBuilderException, DSCRLException,
			DSSignatureException {
		if (trc.isCallEnabled())
			trc.call("verifySigner", new Object[] { "parameters", parameters, "additionalStore", additionalStore,
					"singer", signer });

		try {
			boolean sigStatus = false;
			// Starts as failed, so an early exit such as a missing certificate leaves the signer
			// marked unverified.
			signerInfo.setStatus(sigStatus);

			// One utility per signer serves both the certificate lookup and the later path build,
			// over the same trust parameters and additional store.
			DSCertStoreUtility certStoreUtility = new DSCertStoreUtility(parameters, additionalStore);

			//Get certificates for signer
			X509Certificate cert = (X509Certificate) certStoreUtility.getCertificate(signer.getSID(), null);

			if (cert == null) {
				if (trc.isErrorEnabled())
					trc.error("Unable to find User certificate for: " + signer.getSID());
				// Returns with status false, skipping the attribute, signature, time and path
				// checks; no exception is passed to setStatus on this path.
				return;
			} else {
				signerInfo.setIssuer(cert.getIssuerX500Principal().getName());
				// Stored as lowercase hexadecimal without leading zeros, e.g. serial 255 becomes
				// "ff".
				signerInfo.setSerialNumber(cert.getSerialNumber().toString(16));
				signerInfo.setSubject(cert.getSubjectX500Principal().getName());
			}

			// Only the signer's certificate is placed in the chain handed to
			// buildCertificationPath.
			X509Certificate[] certificateChain = { cert };

			//Get cert for signer and verify it with TSP's signing time for the signer
			if (trc.isDebugEnabled())
				trc.debug("Signer's certificate found: " + cert);

			//Store the certificate in the signer info
			signerInfo.setCertificate(cert);

			//Verify signer
			try {
				//Check additional attributes
				checkAdditionalAttributes(signer, cert);

				PublicKey key = cert.getPublicKey();
				// If this provider is not registered, the NoSuchProviderException handler below
				// records the failure.
				String provider = "BC";

				if (trc.isDebugEnabled())
					trc.debug("Verifying signer's signature with PubKey=" + key + " Provider=" + provider);
				sigStatus = signer.verify(key, provider);

				signerInfo.setStatus(sigStatus);
			} catch (CMSException ce) {
				// A failed signing-certificate check from checkAdditionalAttributes also lands
				// here, before signer.verify runs. Either way the method goes on to the time and
				// path checks.
				signerInfo.setStatus(false, new DSCMSException(ce, -532283392, 12));
				if (trc.isDebugEnabled())
					trc.debug("Signature verification failed", ce);
			} catch (NoSuchAlgorithmException nsae) {
				if (trc.isDebugEnabled())
					trc.debug("Signature verification failed", nsae);
				DSNoSuchAlgorithmException ex = new DSNoSuchAlgorithmException(nsae, -532283392, 1728);
				signerInfo.setStatus(false, ex);
			} catch (NoSuchProviderException nspe) {
				if (trc.isDebugEnabled())
					trc.debug("Signature verification failed", nspe);
				DSNoSuchProviderException ex = new DSNoSuchProviderException(nspe, -532283392, 1744);
				signerInfo.setStatus(false, ex);
			}

			Date date = null;
			//Get timestamp
			if (getBooleanAttribute("dstkIgnoreTimeStamp", false)) {
				//ignore timestamp
				date = new Date();
				if (trc.isWarnEnabled())
					trc.warn("Signature date/time attribute check disabled, forcing current datetime: " + date);
			} else {
				// The timestamp helper is created from the first call's parameters and reused by
				// later signers and countersigners on this instance.
				if (tsParam == null) {
					tsParam = new DSTSP(parameters);
				}

				if (trc.isDebugEnabled())
					trc.debug("Getting TSP-compliant date/time");
				//The timestamp is looked up among the unsigned attributes of the signer
				date = DSUtil.getTimeStamp(tsParam, signer.getUnsignedAttributes(), signer.getSignature());
				// Only a date taken from a timestamp is stored with setTimestamp; a SigningTime
				// fallback is used for the path check but not recorded.
				if (date == null) {
					if (trc.isDebugEnabled())
						trc.debug("Date/time NOT found => falling-back to SigningTime attribute");
					//Fall-back to SigningTime attribute
					date = DSUtil.getSigningTime(signer.getSignedAttributes());
				} else
					signerInfo.setTimestamp(date);

				if (trc.isDebugEnabled())
					trc.debug("Signature date/time: " + date);
			}

			//Verify certificate chain
			try {
				if (trc.isDebugEnabled())
					trc.debug("Verifying Signer's certificate status at signing date/time");
				// Success is signalled by returning normally, and countersignatures are checked
				// only after that. Path failures arrive as the exceptions handled below.
				certStoreUtility.buildCertificationPath(certificateChain, date); //No exception thrown => check ok!
				if (trc.isDebugEnabled())
					trc.debug("Certificate verification SUCCESSFUL");
				//Now check the countersignatures (recursive method)
				checkCounterSignatures(signerInfo, signer, parameters, additionalStore);
			} catch (NoSuchProviderException nspe) {
				DSNoSuchProviderException ex = new DSNoSuchProviderException(nspe, -532283392, 1744);
				signerInfo.setStatus(false, ex);
			} catch (CertPathBuilderException cpbe) {
				// Records false with the path exception even when signer.verify returned true
				// earlier.
				DSCertPathBuilderException ex = new DSCertPathBuilderException(cpbe, -532283392, 1552);
				signerInfo.setStatus(false, ex);
			}
		} finally {
			if (trc.isCallEnabled())
				trc.ret(signerInfo);
		}
	}

	protected void verifySigners(DSCertStoreParameters parameters, CertStore certs, SignerInformationStore signers)
			throws DSCMSException, DSTSPException, DSIOException, DSPasswordNotFoundException,
			DSCertificateNotYetValidException, DSInvalidKeyException, DSNoSuchAlgorithmException, DSCertificateException,
			DSInvalidAlgorithmParameterException, DSNoSuchProviderException, DSCertStoreException,
			DSCertificateExpiredException, DSKeyStoreException, DSCertPathBuilderException, DSCRLException,
			DSSignatureException {
		if (trc.isCallEnabled())
			trc.call("verifySigners", new Object[] { "parameters", parameters, "certs", certs, "signers", signers });
		try {
			// An empty store is an error here, so a successful call always leaves at least one
			// stored signer info.
			if (signers.size() == 0)
				throw new DSCMSException(new CMSException("no available signer"), -532283392, 1584);

			Collection c = signers.getSigners();
			Iterator it = c.iterator();

			if (trc.isDebugEnabled())
				trc.debug("Verification of all signers' signatures");

			/* In case of error the overall error is the first one found among the signers.
			 * Each signer's result is also stored as an attribute.
			 */
			Exception ex = null;
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				DSSignerInfo sigInfo = new DSSignerInfo();
				// An exception escaping verifySigner ends the loop, so later signers get no stored
				// info.
				verifySigner(parameters, certs, signer, sigInfo);
				// Example: signer A fails its signature with a DSCMSException and signer B fails
				// path building. ex keeps A's DSCMSException and nothing is thrown below, so B's
				// path error is visible only in B's stored info.
				if (ex == null)
					ex = sigInfo.getException(); //keep the error of the first signer that has it
				// Added once per signer under the same name, whether the signer passed or failed.
				addAttribute("dstkSignInfo", sigInfo); //store the signer info as an attribute
			}

			//NOTE: signature not verified map to DSCMSException, all other exceptions are thrown directly
			if (ex != null && !(ex instanceof DSCMSException)) {
				//Re-throw original exception
				if (ex instanceof DSNoSuchAlgorithmException)
					throw (DSNoSuchAlgorithmException) ex;
				else if (ex instanceof DSNoSuchProviderException)
					throw (DSNoSuchProviderException) ex;
				else if (ex instanceof DSCertPathBuilderException)
					throw (DSCertPathBuilderException) ex;
				else
					throw new DSCMSException(ex, -532283392, 1858);
			}
		} finally {
			if (trc.isCallEnabled())
				trc.ret("verifySigners");
		}
	}

	protected void checkAdditionalAttributes(SignerInformation signer, X509Certificate cert) throws CMSException {
		if (trc.isCallEnabled())
			trc.call("checkAdditionalAttributes", new Object[] { "signer", signer, "cert", cert });
		try {
			Attribute signingCertificate = null;
			String digestAlgorithm = null;
			byte[] hash = null;
			IssuerSerial issuerSerial = null;
			DERObjectIdentifier attr_signingCertificate = null;
			// The digest algorithm picks the attribute. The one OID tested here means a
			// SigningCertificate attribute checked with that same digest. Any other OID means
			// SigningCertificateV2, where each entry names its own hash algorithm.
			if ("1.3.14.3.2.26".equals(signer.getDigestAlgorithmID().getObjectId().getId())) {
				attr_signingCertificate = PKCSObjectIdentifiers.id_aa_signingCertificate;
				digestAlgorithm = "1.3.14.3.2.26";
			} else
				attr_signingCertificate = PKCSObjectIdentifiers.id_aa_signingCertificateV2;

			AttributeTable sigendAttributes = signer.getSignedAttributes();
			if (sigendAttributes != null) {
				signingCertificate = sigendAttributes.get(attr_signingCertificate);
				if (signingCertificate != null) {
					// Only the first value of the attribute is examined.
					if (signingCertificate.getAttrValues().getObjectAt(0) == null)
						throw new CMSException("InvalidMissing Signing Certificate attribute value");
					DEREncodable attrValue = signingCertificate.getAttrValues().getObjectAt(0);
					boolean matchFound = false;

					//If there is at least a match, we consider the certificate ok. This allows cases in which more than one certificate is present in the ESSCertID
					if (attr_signingCertificate.equals(PKCSObjectIdentifiers.id_aa_signingCertificate)) {
						if (trc.isDebugEnabled())
							trc.debug("Cheking SigningCertificate attribute");
						SigningCertificate sigCertificate = SigningCertificate.getInstance(attrValue);
						ESSCertID[] essCerts = sigCertificate.getCerts();
						for (int i = 0; i < essCerts.length; i++) {
							ESSCertID essCertId = essCerts[i];
							issuerSerial = essCertId.getIssuerSerial();
							hash = essCertId.getCertHash();
							if (essMatch(cert, digestAlgorithm, hash, issuerSerial)) {
								if (trc.isDebugEnabled())
									trc.debug("ESSCertID match found ");
								matchFound = true;
								break;
							}
						}
					} else {
						if (trc.isDebugEnabled())
							trc.debug("Cheking SigningCertificateV2 attribute");
						SigningCertificateV2 sigCertificate = SigningCertificateV2.getInstance(attrValue);
						ESSCertIDv2[] essCerts = sigCertificate.getCerts();
						for (int i = 0; i < essCerts.length; i++) {
							ESSCertIDv2 essCertId = essCerts[i];
							issuerSerial = essCertId.getIssuerSerial();
							hash = essCertId.getCertHash();
							// Each v2 entry supplies its own hash algorithm, so the certificate is
							// re-hashed per entry with that entry's digest.
							digestAlgorithm = essCertId.getHashAlgorithm().getObjectId().getId();
							if (essMatch(cert, digestAlgorithm, hash, issuerSerial)) {
								if (trc.isDebugEnabled())
									trc.debug("ESSCertIDv2 match found ");
								matchFound = true;
								break;
							}
						}
					}

					// An empty certificate list also ends here, because no loop iteration set
					// matchFound.
					if (!matchFound) {
						if (trc.isErrorEnabled())
							trc.error("Unable to find ESSCertID/v2 match into signature");
						throw new CMSException("Unable to find matching ESSCertID/v2");
					}
				} else {
					// dstkCheckSigCertificate defaults to false, so a missing attribute only logs
					// a warning unless that attribute enables strict checking.
					if (getBooleanAttribute("dstkCheckSigCertificate", false))
						throw new CMSException("Missing signingCertificate attribute in CADES signature");
					else if (trc.isWarnEnabled())
						trc.warn("Missing signingCertificate attribute, please check signature");
				}
			} else {
				// Same strict-or-warn choice as above, for a signer with no signed attributes at
				// all.
				if (getBooleanAttribute("dstkCheckSigCertificate", false))
					throw new CMSException(
							"Missing signed attributes table: signingCertificate attribute in CADES signature not present");
				else if (trc.isWarnEnabled())
					trc.warn("Missing signed attributes table: no signingCertificate attribute, please check signature");
			}
		} finally {
			if (trc.isCallEnabled())
				trc.ret("checkAdditionalAttributes");
		}
	}

	protected boolean essMatch(X509Certificate cert, String digestAlgorithm, byte[] hash, IssuerSerial issuerSerial)
			throws CMSException {
		if (trc.isCallEnabled())
			trc.call("essMatch", new Object[] { "cert", cert, "digestAlgorithm", digestAlgorithm, "hash", hash,
					"issuerSerial", issuerSerial });

		// ret starts true and each failed comparison clears it, so every comparison runs and logs
		// even after the first mismatch.
		boolean ret = true;

		try {
			MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
			// The hash covers the certificate's full encoded form.
			byte[] certHash = md.digest(cert.getEncoded());

			if (!Arrays.areEqual(certHash, hash)) {
				ret = false;
				if (trc.isDebugEnabled())
					trc.debug("signingCertificate attribute Certificate digest does not match");
			}

			// Without issuerSerial, only the certificate hash decides the match.
			if (issuerSerial != null) {
				if (!cert.getSerialNumber().equals(issuerSerial.getSerial().getValue())) {
					ret = false;
					if (trc.isDebugEnabled())
						trc.debug("signingCertificate attribute Certificate serial number does not match");
				}

				// The certificate is parsed again into its ASN.1 structure to get its issuer as an
				// X509Name for comparison.
				ASN1Sequence asn1Seq = (ASN1Sequence) ASN1Object.fromByteArray(cert.getEncoded());
				X509CertificateStructure x509CStructure = new X509CertificateStructure(asn1Seq);

				X509Name x509Name = x509CStructure.getIssuer();
				// Only the first GeneralName of the issuerSerial's issuer is compared.
				if (!issuerSerial.getIssuer().getNames()[0].getName().equals(x509Name)) {
					ret = false;
					if (trc.isDebugEnabled())
						trc.debug("signingCertificate attribute Certificate issuer does not match");
				}
			}
		} catch (Exception e) {
			// Any failure, such as an unknown digest algorithm or an encoding error, becomes a
			// CMSException. checkAdditionalAttributes propagates it, and verifySigner records it
			// as a DSCMSException status.
			throw new CMSException("CertificateEncodingException", e);
		} finally {
			if (trc.isCallEnabled())
				trc.ret(new Boolean(ret));
		}
		return ret;
	}
}
