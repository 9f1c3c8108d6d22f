/*
 * Static helpers for CMS SignedData attributes, built on Bouncy Castle. They read the signing time
 * from a signed attribute table, wrap the token of a DER time-stamp response as a
 * signature-time-stamp unsigned attribute, and read that token back, verify it and return its
 * generation time. buildUnsignedAttributeTable writes the attribute that getTimeStamp later looks
 * up, both under id_aa_signatureTimeStampToken. Library exceptions are rethrown as DS exception
 * types that carry facility and reason codes.
 */
package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCMSException;
import com.evvador.dstk.DSCRLException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSCertificateExpiredException;
import com.evvador.dstk.DSCertificateNotYetValidException;
import com.evvador.dstk.DSErrorCodeException;
import com.evvador.dstk.DSFacility;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSReasonCode;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSTSPException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Package private class for internal use within the DS DataManager component
 *
 */
class DSUtil implements DSFacility, DSReasonCode {

	static final String _RCSID = "$Id: DSUtil.java,v 1.10 2007-11-23 20:36:17 devuser Exp $";
	
	/** 
	 * Retrieve signing time Attribute from a CMS SignedData SignerInfo 
	 * 
	 * @param attr Signed Attribute table
	 * @return Signing time or current time if not found
	 */
	public static Date getSigningTime(AttributeTable attr) {
	
		// A null table is handled like a table without the attribute, so both fall through to the
		// current-time default.
		if (attr != null) {
			Attribute	t = attr.get(CMSAttributes.signingTime);
		
			if (t != null) {
				// Only the first value of the attribute's value set is read. Time.getInstance
				// accepts both UTCTime and GeneralizedTime encodings.
				Time	time = Time.getInstance(t.getAttrValues().getObjectAt(0).getDERObject());
				return time.getDate();
			}
		}
		
		// The fallback means a caller cannot tell a missing signing-time attribute from one that
		// happens to equal the current time.
		return new Date();
	}
	

	
	/** 
	 * Generate Attribute Table for Signature Time Stamp using the TS response
	 * @param response TimeStamp response in ASN.1 DER encoding
	 * @return Attribute Table including Signature Time Stamp attribute
	 */
	public static AttributeTable buildUnsignedAttributeTable(byte[] response) throws DSTSPException, DSIOException {
		AttributeTable	table = null;

		try {
			// Parses the DER bytes of the response. Malformed input surfaces as TSPException or
			// IOException, which the catch blocks below map to DS exceptions.
			TimeStampResponse	resp = new TimeStampResponse(response);
			TimeStampToken 		tst = resp.getTimeStampToken();

			// A response with no token is raised as a TSPException, so it reaches the same
			// DSTSPException mapping as a parse failure.
			if (tst == null) {
				throw new TSPException("time-stamp response contains no token");
			}
			
			// Re-read the token as a ContentInfo to wrap it in the unsigned attribute
			ASN1InputStream 	aIn = new ASN1InputStream(new ByteArrayInputStream(tst.getEncoded()));
			// The token's encoding is parsed again as a ContentInfo so that the attribute value
			// holds the full ContentInfo structure.
			ContentInfo			info = ContentInfo.getInstance(aIn.readObject());
			DERObject 			obj = info.getDERObject();
			Attribute			attr = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, 
													 new DERSet(obj));
			ASN1EncodableVector	unsignedAttrs = new ASN1EncodableVector();

			unsignedAttrs.add(attr);

			// The resulting table holds exactly one attribute, the signature time-stamp token.
			table = new AttributeTable(unsignedAttrs);
		} catch (TSPException te) {
			throw new DSTSPException(te, -532283392, 1792);
		} catch (IOException ioe) {
			throw new DSIOException(ioe, -532283392, 1680);
		}
		
		return table;
	}
	
	/** 
	 * Retrieve timestamp from a Timestamp attribute
	 * 
	 * @param attr Unsigned Attribute table
	 * @param ts Timestamp parameters
	 * @param signature Signature value.
	 * @return Signature Time Stamp time, or null if not found
	 */
	public static Date getTimeStamp(DSTSP ts, AttributeTable attr, byte[] signature) 
							throws DSCertificateNotYetValidException,
								   DSNoSuchAlgorithmException,
								   DSNoSuchProviderException,
								   DSCertStoreException,
								   DSCertificateExpiredException,
								   DSKeyStoreException,
								   DSInvalidAlgorithmParameterException,
								   DSCertificateException,
								   DSCertPathBuilderException,
								   DSCMSException,
								   DSIOException,
								   DSTSPException,
								   DSInvalidKeyException,
								   DSCRLException,
								   DSSignatureException,
								   DSPasswordNotFoundException {
		Date	time = null;

		if (attr != null) {
			Attribute	t = attr.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);

			if (t != null) {
				// Only the first value in the attribute's set is used; any further tokens are
				// ignored.
				DERObject	o = t.getAttrValues().getObjectAt(0).getDERObject();

				try {
					// The attribute value is re-encoded to bytes, then parsed as CMS SignedData
					// and then as a TimeStampToken, in that order.
					CMSSignedData	sig = new CMSSignedData(o.getEncoded());
					TimeStampToken	tst = new TimeStampToken(sig);

					// Verification is delegated to ts, which receives both the token bytes and the
					// signature value. The status it returns decides whether a time is produced.
					DSSignerInfo	info = ts.verifyTST(tst.getEncoded(), signature);
	
					// On failure, the facility and reason codes come from the status exception
					// when it is present, otherwise fixed codes are used. The underlying exception
					// is wrapped if there is one, or else an empty Exception.
					if (!info.getStatus()) {
						DSErrorCodeException	errorCode = info.getStatusException();
					
						if (errorCode != null) {
							Exception	exception = info.getException();
						
							if (exception != null) {
								throw new DSTSPException(exception, errorCode.getFacilityCode(), errorCode.getReasonCode());
							} else {
								throw new DSTSPException(new Exception(), errorCode.getFacilityCode(), errorCode.getReasonCode());
							}
						} else {
							throw new DSTSPException(new Exception(), -532348928, 1792);
						}
					}
					
					// The generation time is read only after verification has succeeded.
					time = tst.getTimeStampInfo().getGenTime();
				} catch (CMSException ce) {
					throw new DSCMSException(ce, -532283392, 1584);
				} catch (IOException ioe) {
					throw new DSIOException(ioe, -532283392, 1680);
				} catch (TSPException te) {
					throw new DSTSPException(te, -532283392, 1792);
				}
			}
		}
		
		// Returns null when the table or the attribute is absent, unlike getSigningTime, which
		// falls back to the current time.
		return time;
	}
		
}
