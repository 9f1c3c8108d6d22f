package com.evvador.dstk.crl;

import com.evvador.dstk.DSCRLException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSKeyManagementException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.ssl.DSSSLSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.net.URI;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

/**
 * This class extends DSCrlManager to verify the CRLs retrived from the specified LDAP server URL.
 */
public class DSLdapCrlManager extends
		DSCrlManager {

	/**
	 * The scheme is compared ignoring case, so "LDAPS" and "ldaps" both select the SSL socket
	 * factory.
	 */
	private static final String PROTO_LDAPS = "ldaps";

	private static DSTrc trc = DSLogFactory.getTrc(
			"F_CRL",
			DSLdapCrlManager.class);

	/**
	 * @param dpUri
	 *            the distribution point uri.
	 */
	public DSLdapCrlManager(
			URI dpUri) {
		super(dpUri);
	}

	/**
	 * This method gets the CRL from a LDAP server specified in dpUri, validates it and stores it.
	 *
	 * @return true if CRL is changed, false otherwise.
	 * @throws DSCRLException
	 *             the CRL exception
	 */
	@Override
	public synchronized boolean updateCrl() throws DSCertStoreException,
			DSCertPathBuilderException, DSNoSuchProviderException, DSInvalidKeyException,
			DSInvalidAlgorithmParameterException, DSPasswordNotFoundException,
			DSCertificateException, DSCRLException, DSIOException, DSNoSuchAlgorithmException,
			DSSignatureException, DSKeyManagementException {

		if (trc.isCallEnabled()) {
			trc.call("updateCrl");
		}

		// Declared outside the try because the finally block traces the returned value.
		boolean updated = false;
		DirContext ctx = null;

		try {

			// Now we must set up the Environment to tell the service
			// provider where to connect
			Hashtable<String, String> env = new Hashtable<String, String>();

			// if the protocol scheme is ldaps we use a different socket factory
			if (PROTO_LDAPS.equalsIgnoreCase(this.getDpURI().getScheme())) {
				// With this entry, the JNDI LDAP provider opens its connections through the named
				// factory class instead of the default plain socket factory.
				env.put(
						"java.naming.ldap.factory.socket",
						DSSSLSocketFactory.class.getName());
			}

			// Create an initial Context
			ctx = new InitialDirContext(
					env);

			// We'll make the search criteria a null object (we don't care
			// about the search at all, we just want all the data)
			NamingEnumeration<SearchResult> answer = ctx.search(
					this.getDpURI().toString(),
					"",
					null);

			// loops each search result
			X509CRL crl = null;
			// Set once any attribute has been parsed. Stays false when the search returns no
			// entries or entries with no attributes.
			boolean found = false;
			while (answer.hasMore()) {

				// gets a single attribute collection
				SearchResult sr = (SearchResult) answer.next();
				Attributes attributes = sr.getAttributes();

				// Every attribute of every entry is parsed as a CRL, using only its first value,
				// so each one must hold encoded CRL bytes.
				NamingEnumeration<?> ne = attributes.getAll();
				Attribute attribute = null;

				// loops each certificatecrl
				while (ne.hasMoreElements()) {

					// gets the next attribute
					attribute = (Attribute) ne.next();

					// gets the attribute value
					byte[] crlBytes = (byte[]) attribute.get();
					ByteArrayInputStream is = new ByteArrayInputStream(
							crlBytes);
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					crl = (X509CRL) cf.generateCRL(is);
					found = true;

					// verifies crl
					this.validateCRL(crl);
					// Runs only after validateCRL returned without throwing, so a CRL is never
					// stored unvalidated. With several attributes, each is stored in turn and only
					// the last storeCRL result is returned.
					updated = this.storeCRL(crl);
				}

			}

			// An empty search is not a silent no-op. It fails as an I/O error wrapping
			// FileNotFoundException.
			if (!found) {
				if (trc.isErrorEnabled()) {
					trc.error(this.getDpURI().toString() + " : No certificate revocation list found");
				}
				throw new DSIOException(
						new FileNotFoundException("No certificate revocation list found"),
						-533659648,
						1600);
			}

			return updated;
		}
		catch (NamingException e) {
			throw new DSIOException(
					e,
					-533725184,
					1847);
		}
		catch (CertificateException certe) {
			throw new DSCertificateException(
					certe,
					-533725184,
					1536);
		}
		catch (CRLException crle) {
			throw new DSCRLException(
					crle,
					-533725184,
					1847);
		}
		finally {
			// Closing in finally releases the context on success and on every exception path. A
			// close failure is only logged, so it cannot replace the result or the exception
			// already in flight.
			if (ctx != null) {
				try {
					ctx.close();
				}
				catch (Exception e) {
					if (trc.isErrorEnabled()) {
						trc.error("Error while closing context. " + e.getMessage());
					}
				}
			}
			if (trc.isCallEnabled()) {
				trc.ret(
						"updateCrl",
						new Boolean(
								updated));
			}
		}

	}
}
