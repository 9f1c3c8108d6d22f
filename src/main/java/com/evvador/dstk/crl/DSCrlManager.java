/*
 * Keeps a folder of CRL files named after their issuer, in the "crl" subfolder of the configured
 * CDB path, and gives subclasses the checks and storage steps that follow a download. validateCRL
 * looks up the issuer certificate in the certificate store by issuer name and authority key
 * identifier, builds its certification path at the current time and verifies the CRL signature
 * with it. storeCRL holds a CDB file lock, compares the CRL with every stored CRL of the same
 * issuer, and writes it as a new numbered file only when it is newer. The HTTP subclass calls
 * validateCRL before storeCRL, so only a verified CRL reaches the folder.
 */
package com.evvador.dstk.crl;

import com.evvador.dstk.DSCRLException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSKeyManagementException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.datamanager.DSCertStoreParameters;
import com.evvador.dstk.datamanager.DSCertStoreUtility;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.utils.concurrent.DSCDBFileLock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;

/**
 * Abstract class used for update a distribution point
 */

public abstract class DSCrlManager {

	/**
	 * Maximum waiting time for obtaining lock
	 */
	private final static long LOCK_TIMEOUT = 5 * 60 * 1000;

	/**
	 * Count changed only through the two synchronized methods at the end, each returning the new
	 * value.
	 */
	private int references = 0;

	/**
	 * Static, so every constructor call repoints it at the folder from the current configuration,
	 * for all instances.
	 */
	private static File crlFolder = null;

	/** distribution point uri */
	private URI dpURI = null;

	private static DSTrc trc = DSLogFactory.getTrc("F_CRL", DSCrlManager.class);

	/**
	 * Constructor
	 */
	DSCrlManager(URI dpURI) {
		this.dpURI = dpURI;
		String crlPath = DSConfig.getInstance().getProperty("CDB", "CDBName");
		// mkdir creates only the last level, so the CDB folder itself must already exist; a failed
		// mkdir returns false and is not reported.
		crlFolder = new File(crlPath, "crl");
		if(!crlFolder.exists()) {
			if(trc.isDebugEnabled())
				trc.debug("crl folder " + crlFolder.getAbsolutePath() + "doesn'exist");

			try {
				if(crlFolder.mkdir()) {
					if(trc.isInfoEnabled())
						trc.info("mkdir " + crlFolder.getAbsolutePath());
				}
			} catch (SecurityException e) {
				// A SecurityException is only logged, so construction still succeeds without a
				// usable folder.
				if(trc.isErrorEnabled())
					trc.error(e.getMessage());
			}
		}
	}

	public abstract boolean updateCrl() throws DSCertStoreException, 
	DSCertPathBuilderException, DSNoSuchProviderException, DSInvalidKeyException, 
	DSInvalidAlgorithmParameterException, DSPasswordNotFoundException, DSCertificateException,
	DSCRLException, DSIOException, DSNoSuchAlgorithmException, DSSignatureException, 
	DSKeyManagementException;
	
	/**
	 * Returns normally only when an issuer certificate is found, its path builds and the CRL
	 * signature checks out; each checked JCA failure is rethrown as the matching DS exception.
	 */
	protected void validateCRL(X509CRL crl) throws 
	DSCertStoreException, DSCertificateException, 
	DSInvalidAlgorithmParameterException, DSIOException,
	DSPasswordNotFoundException, DSCertPathBuilderException, DSInvalidKeyException,
	DSCRLException, DSNoSuchAlgorithmException, DSNoSuchProviderException, 
	DSSignatureException {
		if(trc.isCallEnabled())
			trc.call("validateCRL");

		try {
			// The issuer as an RFC 2253 string, as the lookup parses it: getIssuerDN().getName()
			// depends on the provider that parsed the CRL (BouncyCastle, also behind "IAIK",
			// writes the RDNs in reverse order), so no issuer was found when that one was first.
			String issureDN = crl.getIssuerX500Principal().getName();
			byte[] authKey = null;

			// The extension value comes DER-wrapped in an OCTET STRING, the form
			// AuthorityKeyIdentifierStructure takes.
			byte[] authKeyIDRaw = crl.getExtensionValue(X509Extensions.AuthorityKeyIdentifier.getId());
			if (authKeyIDRaw != null) {
				AuthorityKeyIdentifierStructure authKeyId = 
					new AuthorityKeyIdentifierStructure(authKeyIDRaw);

				byte[] subjectKeyId = authKeyId.getKeyIdentifier();
				// When the CRL has no authority key identifier, or it carries no key identifier,
				// authKey stays null for the lookup.
				if (subjectKeyId != null)
					authKey = 
						new SubjectKeyIdentifier(subjectKeyId).getDEREncoded();
			}

			DSCertStoreUtility certStoreUtility = 
				new DSCertStoreUtility(DSCertStoreParameters.getDefault());

			X509Certificate issuerCertificate = 
				(X509Certificate) certStoreUtility.getCertificate(issureDN, authKey, 
						new boolean[]{false, false, false, false, false, false, 
						true, false, false} );

			// The path is checked at the current time, and its failure throws here before any
			// signature check.
			certStoreUtility.buildCertificationPath(issuerCertificate, new Date());

			crl.verify(issuerCertificate.getPublicKey(), DSJCEProvider.getProviderName());

		} catch (InvalidKeyException ike) {
			throw new DSInvalidKeyException(ike, -533725184, 
					1664);
		} catch (CRLException ce) {
			throw new DSCRLException(ce, -533725184, 
					1847);
		} catch (NoSuchAlgorithmException nsae) {
			throw new DSNoSuchAlgorithmException(nsae, -533725184, 
					1728);
		} catch (NoSuchProviderException nspe) {
			throw new DSNoSuchProviderException(nspe, -533725184, 
					1744);
		} catch (SignatureException se) {
			throw new DSSignatureException(se, -533725184, 
					1858);
		} catch (IOException e) {
			throw new DSIOException(e, -533725184, 
					1680);
		} finally {
			if(trc.isCallEnabled())
				trc.ret("validateCRL");
		}
	}

	/**
	 * Returns true only when a file was written; an older or equally new CRL of a known issuer
	 * leaves the folder unchanged and returns false.
	 */
	protected boolean storeCRL(X509CRL remoteCrl) throws DSCertificateException,
		DSCRLException, DSIOException {

		if(trc.isCallEnabled())
			trc.call("storeCRL");

		boolean ret = false;
		DSCDBFileLock lock = null;
		try {
			lock = new DSCDBFileLock();
			// Waits up to 5 * 60 * 1000 = 300,000 ms, serialising the scan and the write with
			// other holders of the CDB lock.
			lock.lock(LOCK_TIMEOUT);
			byte[] crlBytes = remoteCrl.getEncoded();
			String remoteHashing = getCRLIssuerHashing(remoteCrl);

			BigInteger remoteCrlNumber = getCRLNumber(remoteCrl);

			boolean toBeUpdated = false;
			int maxSuffix = 0;
			BigInteger maxCrlNumber = null;
			Date maxNextUpdate = null;

			// Every file in the folder, not its subfolders, is parsed as a CRL. For a file with the
			// same issuer, the text after its first dot must parse as an integer.
			File fileList[] = crlFolder.listFiles();
			for(int i = 0; i < fileList.length; i++) {
				if(!fileList[i].isFile())
					continue;
				String basename = fileList[i].getName();
				int index = basename.indexOf('.');
				// A name with no dot gives index -1, so the whole name becomes the suffix.
				String suffix = basename.substring(index+1);

				FileInputStream fis = new FileInputStream(fileList[i]);
				X509CRL localCrl;
				try {
					// Every file is parsed whatever its issuer, so a file that is not a CRL ends
					// the whole store with DSCRLException.
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					localCrl = (X509CRL)cf.generateCRL(fis);
				} finally {
					fis.close();
				}

				String localHashing = getCRLIssuerHashing(localCrl);
				if(localHashing.equals(remoteHashing)) {
					toBeUpdated = true;

					BigInteger localCrlNumber = getCRLNumber(localCrl);
					// Local CRLs without a CRL number are not counted, so any numbered remote CRL
					// is newer than them.
					if(localCrlNumber != null && (maxCrlNumber == null || localCrlNumber.compareTo(maxCrlNumber) > 0))
						maxCrlNumber = localCrlNumber;
					// A suffix that is not an integer throws NumberFormatException, which none of
					// the catches below wraps.
					maxSuffix = Math.max(Integer.parseInt(suffix), maxSuffix);
					// The latest nextUpdate over all local CRLs of this issuer is kept for the
					// unnumbered case below.
					Date nextUpdate = localCrl.getNextUpdate();
					if(maxNextUpdate == null)
						maxNextUpdate = nextUpdate;
					else
						maxNextUpdate = maxNextUpdate.after(nextUpdate) ? 
								maxNextUpdate : nextUpdate;
				}
			}

			if(toBeUpdated) {

				if(remoteCrlNumber != null) {
					// Example: local CRLs numbered 4 and 7 give maxCrlNumber 7; remote 7 is
					// skipped and returns false, remote 8 is written.
					if(maxCrlNumber == null || remoteCrlNumber.compareTo(maxCrlNumber) > 0) {
						update(crlBytes, remoteHashing, Integer.toString(maxSuffix));
						ret = true;
					}
				} else {
					// Without a remote CRL number, the CRL is newer only when its nextUpdate lies
					// after the latest local one.
					if(remoteCrl.getNextUpdate().after(maxNextUpdate)) {
						update(crlBytes, remoteHashing, Integer.toString(maxSuffix));
						ret = true;
					}
				}

			} else {
				// The first CRL of an issuer gets suffix 0, as in a 40-character hex name followed
				// by ".0".
				File crlFile = new File(crlFolder, remoteHashing + ".0");
				writeFile(crlBytes, crlFile);
				ret = true;

				if(trc.isDebugEnabled())
					trc.debug("pathname: " + crlFile	+ " created");
			} 
		} catch (CRLException crle) {
			throw new DSCRLException(crle, -533725184, 
					1847);
		} catch (IOException ioe) {
			throw new DSIOException(ioe, -531628032, 
					1680);
		} catch (CertificateException certe) {
			throw new DSCertificateException(certe, -535494656, 
					1536);
		} finally {
			// Released on every path, including the exceptions above; lock stays null only when
			// the lock object could not be created.
			if(lock != null) {
				lock.release();
			}
			trc.ret("storeCRL");
		}

		return ret;
	}

	/*
	 * Hex encoded SHA-1 digest of the CRL issuer's encoded name
	 */
	private String getCRLIssuerHashing(X509CRL crl) {
		String name = null;
		byte[] issuerBytes = crl.getIssuerX500Principal().getEncoded();

		byte[] digest = getFingerprint(issuerBytes);
		
		// A SHA-1 digest is 20 bytes, giving 40 hex characters, so the name part of the file name
		// contains no dot.
		name = new String(Hex.encode(digest));

		return name;
	}

	/**
	 * Get fingerprint of a raw thumbprint
	 * @param bytes
	 * @return a byte array
	 */
	private byte[] getFingerprint(byte[] bytes) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException nsae) {
		}

		md.update(bytes);
		// calculate digest on the fly
		byte crlFingerprint[] = md.digest();
		return crlFingerprint;
	}

	private void writeFile(byte[] crlBytes, File f) throws 
	FileNotFoundException, IOException{
		FileOutputStream fos = null;
		// The stream is opened before the try, so close runs only once opening succeeded; an
		// existing file of that name is overwritten.
		fos = new FileOutputStream(f);
		try {
			fos.write(crlBytes);
		} finally {
			fos.close();
		}
	}

	/**
	 * Returns the full CRL Number extension value, or null when the extension is absent. The
	 * extension value arrives wrapped in an OCTET STRING, which is unwrapped before the INTEGER
	 * is read.
	 */
	private static BigInteger getCRLNumber(X509CRL crl) throws IOException {
		BigInteger ret = null;
		byte[] encoded = crl.getExtensionValue(
				X509Extensions.CRLNumber.getId());
		if ( encoded != null ) {
			DEROctetString asn1Obj = (DEROctetString) DEROctetString
					.fromByteArray(encoded);
			DERInteger crlNum = (DERInteger) DERInteger
					.fromByteArray(asn1Obj.getOctets());
			// getValue keeps the full BigInteger, so CRL numbers beyond the long range still
			// compare correctly.
			ret = crlNum.getValue();
			if(trc.isDebugEnabled())
				trc.debug("CRLNumber: " + ret);
		}

		return ret;
	}

	private void update(byte[] crlBytes, String hashing, String suffix) 
	throws FileNotFoundException, IOException {
		// The suffix arrives as the largest stored one, so the new file takes the next number: "2"
		// becomes hashing.3.
		int crlSuffix = Integer.parseInt(suffix);
		crlSuffix++;
		File crlFile = new File(crlFolder, hashing + "." + Integer.toString(crlSuffix));
		writeFile(crlBytes, crlFile);

		if(trc.isDebugEnabled())
			trc.debug("pathname: " + crlFile	+ " created");

	}

	/**
	 * Synchronized on this instance, as addRefecence is, so concurrent calls never lose a change
	 * to the count.
	 */
	synchronized int delRefecence() {
		return --references;
	}

	synchronized int addRefecence() {
		return ++references;
	}

	public URI getDpURI() {
		return dpURI;
	}

	@Override
	public String toString() {
		return dpURI.getPath();
	}

}
