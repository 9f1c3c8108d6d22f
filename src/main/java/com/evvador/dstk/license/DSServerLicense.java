package com.evvador.dstk.license;

import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSDuplicatedLicenseException;
import com.evvador.dstk.DSGenericException;
import com.evvador.dstk.DSInvalidLicenseException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSKeyStoreIOException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSLicenseException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class models a DSTK Server License
 * 
 */
public class DSServerLicense extends DSKeyStoreLicense {
	/**
	 * Each instance gets its own trace logger under the F_LICENSE facility, created when the
	 * object is built.
	 */
	private DSTrc trc = DSLogFactory.getTrc("F_LICENSE",
			DSServerLicense.class);
	
	/**
	 * Obfuscated Server License password.
	 */
	private final static String SERVER_LIC_SECRET = "xXJq9omaMFOuGtWcb0fKOz==";

	/**
	 * Read once when the class loads; getInstance takes the server license file name from it.
	 */
	private static DSConfig config = DSConfig.getInstance();

	/**
	 * volatile so that the double-checked locking in getInstance hands other threads a fully
	 * constructed object.
	 */
	private static volatile DSServerLicense singleton;

	/**
	 * HashMap with all instance licenses (created only calling
	 * loadInstanceLicenses())
	 */
	private HashMap instanceLicenses;

	/**
	 * This is the keystore alias for our DSTK Server License
	 */
	public static final String DSTK_SERVER_LIC_ALIAS = "sl";

	/**
	 * This is the maximum instance license number, set when
	 * loadInstanceLicenses() function is called;
	 */
	private int instanceLicenseMaxFilenum;

	/**
	 * DSTKServerLicense constructor. This loads the DSTK Server License file.
	 * 
	 * @param serverLicenseFilename
	 *            the DSTK Server License file name
	 * @exception DSNoSuchProviderException -
	 *                Occurs if the requested Security Provider is not available
	 * @exception DSKeyStoreNotFoundException -
	 *                If the Server License file is not found
	 * @exception DSKeyStoreIOException -
	 *                If an I/O exception occurs while reading the Server
	 *                License file
	 * @exception DSCertificateException -
	 *                If other certificate errors occur
	 * @exception DSNoSuchAlgorithmException -
	 *                If some algorithm used are not available
	 * @exception DSUnrecoverableKeyException -
	 *                If my private key is not available
	 * @exception DSKeyStoreException -
	 *                If the keystore has not been initialized
	 * @exception DSPasswordNotFoundException -
	 *                Thrown when the requested password is not found in the
	 *                keystore
	 * @exception DSLicenseException -
	 *                If the license is not valid
	 * @exception IOException -
	 *                If an I/O exception occurs while reading the Server
	 *                License file
	 */
	public DSServerLicense(String serverLicenseFilename)
			throws DSNoSuchProviderException, DSKeyStoreNotFoundException,
			DSKeyStoreIOException, DSCertificateException,
			DSNoSuchAlgorithmException, DSUnrecoverableKeyException,
			DSKeyStoreException, DSPasswordNotFoundException,
			DSLicenseException, IOException {
		// Opens the existing JKS keystore and reads the entry under alias "sl", using the same
		// constant that getServerLicensePassword returns.
		super("JKS", serverLicenseFilename,
				DSTK_SERVER_LIC_ALIAS, SERVER_LIC_SECRET);
	}

	/**
	 * DSTKServerLicense constructor for new Server License.
	 * 
	 * @param organization
	 *            (DN of licensee)
	 * @param contractCode
	 *            (contract number of licensee)
	 * @param serverName
	 *            (name of the server being licensed)
	 * @param validityDays
	 *            (Server Licence validity in days)
	 * @param rootKey
	 * @param licenseFile
	 *            (the new serverLicense file name)
	 * @exception DSNoSuchProviderException -
	 *                Occurs if the requested Security Provider is not available
	 * @exception DSKeyStoreNotFoundException
	 *                Thrown if the server license file is not found
	 * @exception DSKeyStoreIOException
	 *                Thrown if an I/O exception occurs while creating the
	 *                server license file
	 * @exception DSKeyStoreException -
	 *                If the keystore has not been initialized
	 * @exception DSNoSuchAlgorithmException -
	 *                If some algorithm used are not available
	 * @exception DSCertificateException -
	 *                If certificate error occurs
	 * @exception DSPasswordNotFoundException -
	 *                Thrown when the requested password is not found in the
	 *                keystore
	 * @exception DSSignatureException -
	 *                If signature related errors occur
	 * @exception DSGenericException
	 *                Wraps all other errors that can occur during keypair
	 *                creation
	 * @exception IOException -
	 *                If an I/O exception occurs while reading the Server
	 *                License file
	 */
	public DSServerLicense(String organization, String contractCode,
			String serverName, int validityDays, PrivateKey rootKey,
			String licenseFile) throws DSNoSuchProviderException,
			DSKeyStoreNotFoundException, DSKeyStoreIOException,
			DSKeyStoreException, DSNoSuchAlgorithmException,
			DSCertificateException, DSPasswordNotFoundException,
			DSSignatureException, DSGenericException, IOException {
		// Creates a new license keystore. The password and root certificate come from static calls
		// because no instance method can run before super() returns.
		super("JKS", licenseFile, DSTK_SERVER_LIC_ALIAS,
				getServerLicensePassword(), organization, contractCode,
				serverName, validityDays, rootKey, getRootCert());
	}

	/**
	 * This loads all the Instance Licenses known into an HashMap.
	 * 
	 * @exception IOException -
	 *                If an I/O exception occurs while reading the Instance
	 *                License
	 * @exception DSLicenseException -
	 *                If the license is not valid
	 * 
	 */
	private void loadInstanceLicenses() throws IOException, DSLicenseException {
		// The directory is scanned at most once per object. Later calls reuse the map, which only
		// addInstanceLicense updates after that.
		if (instanceLicenses != null)
			return;

		try {
			// Canonical paths let the comparison below recognise the server license file, whether
			// its name was configured as relative, with "..", or through a link.
			String serverLicenseName = new File(licenseStore.getStoreName())
					.getCanonicalPath();
			// Instance licenses are kept in the same directory as the server license file.
			licensePath = new File(serverLicenseName).getParentFile();
			instanceLicenses = new HashMap();

			// Every other entry in this directory is treated as an instance license, so anything
			// else placed here makes the load fail.
			File licenseFiles[] = licensePath.listFiles();
			for (int i = 0; i < licenseFiles.length; i++) {
				String licenseName = licenseFiles[i].getCanonicalPath();

				// check if the file is the server license - if yes, don't add
				// to hash map
				if (licenseName.equals(serverLicenseName))
					continue;

				String fileNumStr = licenseFiles[i].getName();
				int fileNum = 0;
				try {
					// File names must be decimal numbers such as "1", "2" or "17". "007" is read
					// as 7.
					fileNum = Integer.parseInt(fileNumStr);
				} catch (NumberFormatException e) {
					// A single non-numeric name aborts the whole load. The catch below then resets
					// the map.
					throw new DSInvalidLicenseException(e, this,
							1880,
							DSMessages.format("DSTK0104", fileNumStr));
				}
				// The highest number seen lets addInstanceLicense save under the next one. For
				// example, files 1, 2 and 5 give 6.
				if (fileNum > instanceLicenseMaxFilenum)
					instanceLicenseMaxFilenum = fileNum;

				// create a license-object and validate it
				DSInstanceLicense instanceLicense = new DSInstanceLicense(
						licenseName, this);
				// A license that is invalid, or that was issued under a different server id,
				// aborts the whole load.
				validateInstanceLicense(licenseName, instanceLicense);

				// store the license into the hashmap
				instanceLicenses.put(instanceLicense.getId(), instanceLicense);
			}
		} catch (DSLicenseException e) {
			// Reset to null so the next call rescans from scratch instead of using a half-filled
			// map.
			instanceLicenses = null;
			throw e;
		}
	}

	/**
	 * Get a new DSTK Server License or the instance.
	 * 
	 * @return the new DSTK Server License
	 * 
	 * @exception DSNoSuchProviderException -
	 *                Occurs if the requested Security Provider is not available
	 * @exception DSKeyStoreNotFoundException -
	 *                If the Server License file is not found
	 * @exception DSKeyStoreIOException -
	 *                If an I/O exception occurs while reading the Server
	 *                License file
	 * @exception DSCertificateException -
	 *                If other certificate errors occur
	 * @exception DSNoSuchAlgorithmException -
	 *                If some algorithm used are not available
	 * @exception DSUnrecoverableKeyException -
	 *                If my private key is not available
	 * @exception DSKeyStoreException -
	 *                If the keystore has not been initialized
	 * @exception DSPasswordNotFoundException -
	 *                Thrown when the requested password is not found in the
	 *                keystore
	 * @exception DSLicenseException -
	 *                If the license is not valid
	 * @exception IOException -
	 *                If an I/O exception occurs while reading the Server
	 *                License file
	 */
	public static DSServerLicense getInstance()
			throws DSNoSuchProviderException, DSKeyStoreNotFoundException,
			DSKeyStoreIOException, DSCertificateException,
			DSNoSuchAlgorithmException, DSUnrecoverableKeyException,
			DSKeyStoreException, DSPasswordNotFoundException,
			DSLicenseException, IOException {
		// The unlocked check skips the lock once the object exists. The second check, inside the
		// lock, stops two threads from both constructing it. If the constructor throws, singleton
		// stays null and the next call tries again.
		if (singleton == null) {
			synchronized (DSServerLicense.class) {
				if (singleton == null) {
					singleton = new DSServerLicense(
							config.getServerLicense());
				}
			}
		}
		return singleton;
	}

	/**
	 * Validate the certificate store agains a CA module.
	 * 
	 * @return true if the license is valid, false otherwise.
	 */
	@Override
	public boolean isValid() {
		try {
			// Requires the "BC" security provider to be registered. If it is missing, getInstance
			// throws and the catch below reports the license as invalid.
			CertPathValidator validator = CertPathValidator.getInstance("PKIX",
					"BC");
			// The root certificate is the only trust anchor, so the license certificate must chain
			// up to it.
			PKIXParameters pkixParams = new PKIXParameters(Collections
					.singleton(new TrustAnchor(getRootCert(), null)));

			// use current date - only trusted CAs are accepted
			pkixParams.setDate(new Date());
			// Supplies the intermediate certificates the validator may need to build a path from
			// the license certificate to the root.
			pkixParams.addCertStore(getRootCertStore());
			// turn revocation off (no CRL/OCSP support)
			pkixParams.setRevocationEnabled(false);

			// retrieve the certpath
			List certChain = new ArrayList();
			// The path holds only the license certificate. Everything between it and the anchor
			// comes from the cert store added above.
			certChain.add(licenseCert);
			CertPath certPath = CertificateFactory.getInstance("X.509", "BC")
					.generateCertPath(certChain);
			// validate the certpath
			validator.validate(certPath, pkixParams);
		} catch (Exception e) {
			// Any failure, such as a missing provider, an expired certificate or a broken chain,
			// is logged and turned into false instead of being thrown.
			trc.fatal("DSTK Server License is NOT VALID" +
					"\n(Certificate: " + licenseCert +
					")", e);
			return false;
		}
		return true;
	}

	/**
	 * This return the Server License password.
	 * 
	 * @return a String rapresenting the Server License password.
	 */
	public static String getServerLicensePassword() {
		// The same constant the loading constructor passes to the keystore.
		return SERVER_LIC_SECRET;
	}

	/**
	 * Add an instance license to the Server License - used when creating
	 * Instances.
	 * 
	 * @param instanceLicenseName
	 *            - the path of the Instance License to add
	 * @exception IOException -
	 *                If an I/O exception occurs while reading the Instance
	 *                License
	 * @exception DSLicenseException -
	 *                If an error about the license occurs
	 */
	public DSInstanceLicense addInstanceLicense(String instanceLicenseName)
			throws DSLicenseException, IOException {
		// The existing licenses and the highest file number must be known before checking for
		// duplicates and choosing a file name.
		loadInstanceLicenses();
		// The candidate is read from the given path and must pass the same checks as the licenses
		// already stored.
		DSInstanceLicense dstkInstanceLic = new DSInstanceLicense(
				instanceLicenseName, this);

		// validate the new instance license
		validateInstanceLicense(instanceLicenseName, dstkInstanceLic);

		String serverId = getId();
		String instanceId = dstkInstanceLic.getId();
		// One license per instance id. A repeated id is rejected before anything is signed or
		// written.
		if (instanceLicenses.containsKey(instanceId))
			throw new DSDuplicatedLicenseException(null, dstkInstanceLic,
					1875, DSMessages.format(
							"DSTK0088", instanceId));

		// sign the instance license
		try {
			// Installed first, then signed with this server's private key and certificate. Any
			// failure here is wrapped, and nothing is saved or counted.
			dstkInstanceLic.install();
			dstkInstanceLic.sign(licenseStore.getPrivateKey().getPKI(),
					licenseStore.getCertificateFromPrivateKey());
		} catch (Exception e) {
			throw new DSLicenseException(e,
					-531169280,
					1877, DSMessages.format(
							"DSTK0089", new Object[] { instanceLicenseName,
									serverId }));
		}

		// store it into it final location
		instanceLicenseMaxFilenum++;
		// The counter is raised before saving, so a failed save still uses up the number. For
		// example, with highest existing file 5 the new file is "6".
		dstkInstanceLic.saveTo(new File(licensePath, ""
				+ instanceLicenseMaxFilenum).toString());

		// and add it to known instances
		instanceLicenses.put(instanceId, dstkInstanceLic);

		// The returned object is the same one now held in the map.
		return dstkInstanceLic;
	}

	/**
	 * This validate the Instance License by checking its validity and the
	 * server license id
	 * 
	 * @param instanceLicenseName
	 *            - the instance license filename
	 * @param instanceLicense
	 *            - the instance license
	 * @exception DSInvalidLicenseException -
	 *                If something about the license is not valid
	 */
	private void validateInstanceLicense(String instanceLicenseName,
			DSInstanceLicense instanceLicense)
			throws DSInvalidLicenseException {
		// First the instance license itself must be valid, then its recorded server id must equal
		// this license's id.
		if (!instanceLicense.isValid())
			throw new DSInvalidLicenseException(null, instanceLicense,
					1875, DSMessages.format(
							"DSTK0086", instanceLicenseName));

		String instanceServerId = instanceLicense.getServerLicenseId();
		String serverId = getId();

		// Exact string match: a license issued under another server license is rejected.
		if (!instanceServerId.equals(serverId))
			throw new DSInvalidLicenseException(null, instanceLicense,
					1875, DSMessages.format(
							"DSTK0087", new Object[] { instanceLicenseName,
									instanceServerId, serverId }));
	}

	/**
	 * Get access to the Instance HashMap.
	 * 
	 * @return an iterator to the Instance HashMap.
	 * 
	 * @exception IOException -
	 *                If an I/O exception occurs while reading an Instance
	 *                License file
	 * @exception DSLicenseException
	 *                Thrown if the Server or Instance License are not valid
	 */
	public Iterator instanceLicenses() throws DSLicenseException, IOException {
		loadInstanceLicenses();
		// The iterator runs over the live map. Adding a license while iterating makes the next
		// step throw ConcurrentModificationException.
		return instanceLicenses.values().iterator();
	}

	/**
	 * Return the days between the release date and the expiry date.
	 * 
	 * @return validity in days.
	 */
	public int getValidity() {
		// Result is in whole days, truncated toward zero, at 86400000 ms per day. For example, 36
		// hours gives 1.
		Date start = getReleaseDate();
		Date expiry = getExpiryDate();
		// normalize into days
		return (int) ((expiry.getTime() - start.getTime()) / 86400000L);
	}

	/**
	 * Get the X509Certificate from the license file.
	 * 
	 * @return the X509Certificate
	 * 
	 * @exception DSKeyStoreNotFoundException
	 *                Thrown if the server license file is not found
	 * @exception DSKeyStoreIOException
	 *                Thrown if an I/O exception occurs while creating the
	 *                server license file
	 * @exception DSNoSuchProviderException -
	 *                Occurs if the requested Security Provider is not available
	 * @exception DSCertificateException -
	 *                If a certificate error occurs
	 * @exception DSNoSuchAlgorithmException -
	 *                If some algorithm used are not available
	 * @exception DSUnrecoverableKeyException -
	 *                If my private key is not available
	 * @exception DSKeyStoreException -
	 *                If the keystore has not been initialized
	 * @exception DSPasswordNotFoundException -
	 *                Thrown when the requested password is not found in the
	 *                keystore
	 */
	public X509Certificate getCertificate() throws DSKeyStoreNotFoundException,
			DSKeyStoreIOException, DSNoSuchProviderException,
			DSCertificateException, DSNoSuchAlgorithmException,
			DSUnrecoverableKeyException, DSKeyStoreException,
			DSPasswordNotFoundException {
		// The certificate belonging to the keystore's private-key entry.
		return licenseStore.getCertificateFromPrivateKey();
	}

	/**
	 * Get the Server License PrivateKey.
	 * 
	 * @return PrivateKey
	 * @exception DSKeyStoreNotFoundException -
	 *                Thrown if the server license file is not found
	 * @exception DSKeyStoreIOException -
	 *                Thrown if an I/O exception occurs while creating the
	 *                server license file
	 * @exception DSNoSuchProviderException -
	 *                Occurs if the requested Security Provider is not available
	 * @exception DSKeyStoreException -
	 *                If the keystore has not been initialized
	 * @exception DSCertificateException -
	 *                If a certificate error occurs
	 * @exception DSNoSuchAlgorithmException -
	 *                If some algorithm used are not available
	 * @exception DSUnrecoverableKeyException -
	 *                If my private key is not available
	 * @exception DSPasswordNotFoundException -
	 *                Thrown when the requested password is not found in the
	 *                keystore
	 */
	public PrivateKey getPrivateKey() throws DSKeyStoreNotFoundException,
			DSKeyStoreIOException, DSNoSuchProviderException,
			DSKeyStoreException, DSCertificateException,
			DSNoSuchAlgorithmException, DSUnrecoverableKeyException,
			DSPasswordNotFoundException {
		return licenseStore.getPrivateKey().getPKI();
	}

	/**
	 * Get the Server License file name
	 * 
	 * @return Server License file name
	 */
	@Override
	public String getFileName() {
		// The store name as it was given, not the canonical path used in loadInstanceLicenses.
		return licenseStore.getStoreName();
	}

	/**
	 * Get an Instance License specifying it's id.
	 * 
	 * @param id
	 *            of the DSTK Instance
	 * @return the new extracted Instance License
	 * 
	 * @exception IOException -
	 *                If an I/O exception occurs while reading an Instance
	 *                License file
	 * @exception DSLicenseException
	 *                Thrown if the Server or Instance License are not valid
	 */
	public DSInstanceLicense getInstanceLicense(String id)
			throws DSLicenseException, IOException {
		loadInstanceLicenses();
		// Returns null when no instance license with this id is known.
		return ((DSInstanceLicense) instanceLicenses.get(id));
	}

	/**
	 * Return the days between the release date and the expiry date.
	 * 
	 * @return days of validity.
	 */
	public int getRemainingValidity() {
		Date releaseDate = this.getReleaseDate();
		Date expiryDate = this.getExpiryDate();
		long releaseTime = releaseDate.getTime();
		long expiryTime = expiryDate.getTime();
		// days
		return (int) ((expiryTime - releaseTime) / 86400000L);
	}
}
