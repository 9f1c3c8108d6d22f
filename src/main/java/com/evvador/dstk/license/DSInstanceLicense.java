/*
 * Models an instance license as a MIME multipart of named text fields, wrapped in an S/MIME
 * signature. When loaded, the file is parsed into signedBody, and open() verifies it and puts the
 * inner fields into licenseBody. When created, the constructor fills licenseBody, sign() makes
 * signedBody and saveTo() writes it. Edits to licenseBody reach disk only after sign and then
 * saveTo; isValid re-opens signedBody and replaces licenseBody with the signed fields.
 * createClientLicense issues client licenses up to instance.count, raising instance.used and
 * re-signing with the server license key.
 */
package com.evvador.dstk.license;

import com.evvador.dstk.DSCRLException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertStoreNotFoundException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSCertificateExpiredException;
import com.evvador.dstk.DSCertificateNotYetValidException;
import com.evvador.dstk.DSException;
import com.evvador.dstk.DSGenericException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSInvalidLicenseException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSKeyStoreIOException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSLicenseException;
import com.evvador.dstk.DSMaximumLicenseReachedException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.datamanager.DSCertStoreParameters;
import com.evvador.dstk.datamanager.DSJavaKeyStore;
import com.evvador.dstk.datamanager.DSSMIME;
import com.evvador.dstk.datamanager.DSSigner;
import com.evvador.dstk.datamanager.DSSignerInfo;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class DSInstanceLicense extends DSLicense {

	/**
	 * The release and install dates are written and read with this one pattern, so changing it
	 * stops dates in existing license files from parsing.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d M yyyy HH:mm:ss.S Z");

	private static final String INSTANCE_ID = "instance.id";
	private static final String INSTANCE_COUNT = "instance.count";
	private static final String INSTANCE_USED = "instance.used"; // Indicates how many client licenses have been released from this instance license
	private static final String INSTANCE_CONTRACT = "instance.contract";
	private static final String INSTANCE_RELEASE_DATE = "instance.release.date"; // Date when the instance license has been created
	private static final String INSTANCE_INSTALL_DATE = "instance.install.date"; // Date when the instance license has been installed
	private static final String SERVER_ORGANIZATION = "server.organization";
	private static final String SERVER_CONTRACT = "server.contract";
	private static final String SERVER_HOSTNAME = "server.hostname";
	private static final String SERVER_ID = "server.id";

	private DSTrc trc = DSLogFactory.getTrc("F_LICENSE",DSInstanceLicense.class);

	/**
	 * The path the license was loaded from or last saved to; createClientLicense rewrites this
	 * file after each issue.
	 */
	private String licenseName;

	/**
	 * The unsigned field parts, each found by its Content-ID.
	 */
	private MimeMultipart licenseBody;
	/**
	 * The S/MIME signed form: open() verifies it and saveTo() writes it.
	 */
	private MimeMultipart signedBody;
	/**
	 * When null, verification uses the root certificate instead of the server license keystore.
	 */
	private String serverLicenseName;
	private DSServerLicense serverLicense;

	/**
	 * The file must hold one MIME part whose content is a signed multipart. Any parse or
	 * verification failure becomes DSInvalidLicenseException 1875 naming the file. serverLicense
	 * may be null; the license can then be checked but cannot issue client licenses.
	 */
	public DSInstanceLicense(String licenseName,DSServerLicense serverLicense) throws DSLicenseException, IOException {
		FileInputStream licIs = new FileInputStream(licenseName);
		this.serverLicense = serverLicense;
		this.licenseName = licenseName;
		if (serverLicense != null)
			this.serverLicenseName = serverLicense.getFileName();
		try {
			MimeBodyPart bodyPart = new MimeBodyPart(licIs);
			signedBody = (MimeMultipart)bodyPart.getContent();
			licIs.close();
			// Must come after serverLicenseName is set, because open() picks its certificate store
			// from it.
			open();
		} catch (Exception e) {
			throw new DSInvalidLicenseException(e,null,1875 , DSMessages.format("DSTK0085",licenseName));
		}
		// Only possible after open(), which fills licenseBody.
		setId(new DSLicenseId(getTextField(INSTANCE_ID)));
	}
	/**
	 * Builds a new unsigned license with a fresh serial id; signedBody stays unset until sign()
	 * runs, so sign must precede saveTo.
	 */
	public DSInstanceLicense(DSServerLicense serverLic, String contractCode, int instanceCount) throws DSLicenseException {
		super(new DSLicenseId(DSJavaKeyStore.generateSerialNumber()));
		licenseBody = new MimeMultipart();
		String licenseField = null;
		try {
			// licenseField tracks the field being written so the error (DSTK0084) names it.
			licenseField = SERVER_ID;
			addTextField(licenseField,serverLic.getId());
			licenseField = SERVER_HOSTNAME;
			addTextField(licenseField,serverLic.getHostName());
			licenseField = SERVER_CONTRACT;
			addTextField(licenseField,serverLic.getContractCode());
			licenseField = SERVER_ORGANIZATION;
			addTextField(licenseField,serverLic.getOrganization());
			licenseField = INSTANCE_CONTRACT;
			addTextField(licenseField,contractCode);
			licenseField = INSTANCE_COUNT;
			// Stored as decimal text, so 5 becomes "5". instance.used is not written here, so
			// getUsed returns 0 until the first client license is issued.
			addTextField(licenseField,""+instanceCount);
			licenseField = INSTANCE_ID;
			addTextField(licenseField,getId());
			
			licenseField = INSTANCE_RELEASE_DATE;
			addTextField(INSTANCE_RELEASE_DATE,DATE_FORMAT.format(new Date()));
		} catch (MessagingException e) {
			throw new DSInvalidLicenseException(e,this, 1877 , DSMessages.format("DSTK0084", licenseField));
		}
	}


	/**
	 * The field name goes into both the form-data disposition and the Content-ID;
	 * MimeMultipart.getBodyPart(String) matches on the Content-ID, which is how getTextField and
	 * setTextField find the part. Repeated calls append duplicates, so updates go through
	 * setTextField.
	 */
	private void addTextField(String name,String value) throws MessagingException {
		MimeBodyPart field = new MimeBodyPart();
		field.setDisposition("form-data; name=\""+name+'"');
		field.setContentID(name);
		field.setText(value);
		licenseBody.addBodyPart(field);
	}

	/**
	 * Returns null when the field is absent or cannot be read (the error is logged), so callers
	 * cannot tell the two apart.
	 */
	private String getTextField(String name) {
		try {
			BodyPart part = licenseBody.getBodyPart(name);
			if (part == null)
				return null;
			return (String)part.getContent();
		} catch (Exception e) {
			trc.error("Error trying to extract '"+name+"' from Instance License",e);
		}
		return null;
	}
	/**
	 * Rewrites an existing part in place, keeping its position, or appends a new one when the name
	 * is missing.
	 */
	private void setTextField(String name, String value) throws MessagingException {
		MimeBodyPart field = (MimeBodyPart)licenseBody.getBodyPart(name);
		if (field == null)
			addTextField(name, value);
		else {
			field.setDisposition("form-data; name=\""+name+'"');
			field.setContentID(name);
			field.setText(value);
		}
	}
	/**
	 * A missing field reads as 0; non-numeric text throws NumberFormatException, which is not
	 * caught here.
	 */
	private int getIntField(String name) {
		String txt = getTextField(name);
		if (txt == null)
			return 0;
		return Integer.parseInt(txt);
	}

	private void setIntField(String name, int value) throws MessagingException {
		setTextField(name,""+value);
	}

	public String getContractCode() {
		return getTextField(INSTANCE_CONTRACT);
	}
	public int getCount() {
		return getIntField(INSTANCE_COUNT);
	}
	public String getServerLicenseId() {
		return getTextField(SERVER_ID);
	}

	public int getUsed() {
		return getIntField(INSTANCE_USED);
	}

	/**
	 * Re-runs open(), which verifies signedBody again and replaces licenseBody, so unsigned edits
	 * are discarded. The license passes only with exactly one signer whose subject matches the
	 * expected certificate's subject, ignoring case, and whose signature status is good. Any
	 * exception yields false.
	 */
	@Override
	public boolean isValid() {
		try {
			DSSignerInfo signers[] = open();
			if (signers == null || signers.length != 1) {
				trc.error("Invalid number of signers in Instance License");
				return false;
			}
			String signer = signers[0].getSubject();
			X509Certificate signerCert = null;
			if (serverLicenseName != null) {
				// The server license keystore is opened with the shared server license password,
				// and its private-key certificate is the expected signer.
				DSJavaKeyStore serverKeyStore = new DSJavaKeyStore(new DSSigner(serverLicenseName,DSServerLicense.getServerLicensePassword()));
				signerCert = serverKeyStore.getCertificateFromPrivateKey();
			} else
				signerCert = DSServerLicense.getRootCert();
			if (!signer.equalsIgnoreCase(signerCert.getSubjectX500Principal().toString())) {
				trc.error("Instance License was not signed by Examplecorp (Signer Subject = '" + signer+"'");
				return false;
			}
			if (signers[0].getStatus())
				return true;
			trc.error("Instance License has been tampered with (signature is not valid)");
			return false;
		} catch (Exception e) {
			trc.error("Instance License '"+this+"' is not valid",e);
		}
		return false;
	}

	/**
	 * Signs the current licenseBody and replaces signedBody; fields changed after this call are
	 * not covered until sign runs again.
	 */
	public void sign(PrivateKey rootKey, X509Certificate cert) throws DSException, DSInvalidKeyException, DSKeyStoreNotFoundException, DSCertificateNotYetValidException, DSCertStoreNotFoundException, DSCertStoreException, DSNoSuchProviderException, DSNoSuchAlgorithmException, DSInvalidAlgorithmParameterException, DSKeyStoreException, DSCertificateException, DSUnrecoverableKeyException, DSCertificateExpiredException, DSCertPathBuilderException, DSCRLException, DSSignatureException, DSIOException, IOException {
		DSSMIME smimeSigner = new DSSMIME();
		smimeSigner.setInputMessage(licenseBody);
		smimeSigner.sign(new DSSigner(rootKey,cert),false);
		signedBody = (MimeMultipart)smimeSigner.getOutputMessage();
	}

	/**
	 * Trust comes from the root certificate alone, or from the server license keystore when a
	 * server license file is known. On success licenseBody becomes the signed content and the
	 * signer details are returned; on failure it throws DSInvalidLicenseException 1875.
	 */
	private DSSignerInfo[] open() throws IOException, DSInvalidLicenseException {
		DSSMIME smimeVerifier = new DSSMIME();
		smimeVerifier.setInputMessage(signedBody);
		if (serverLicenseName == null)
			smimeVerifier.setCertStoreParameters(new DSCertStoreParameters(new X509Certificate[]{DSServerLicense.getRootCert()}));
		else
			smimeVerifier.setCertStoreParameters(new DSCertStoreParameters(serverLicenseName,
											      DSServerLicense.getServerLicensePassword(),
											      new Properties()));
		try {
			smimeVerifier.openSigned();
			MimeBodyPart output = (MimeBodyPart) smimeVerifier.getOutputMessage();
			licenseBody = (MimeMultipart)output.getContent();
		} catch (Exception e) {
			throw new DSInvalidLicenseException(e, this, 1875, DSMessages.getString("DSTK0081"));
		}
		return smimeVerifier.getSignerInfo();
	}

	public void saveTo(String instanceLicenseFile) throws IOException, DSInvalidLicenseException {
		FileOutputStream out = new FileOutputStream(instanceLicenseFile);
		try {
			// The header and blank line let the loading constructor parse the file back as a
			// MimeBodyPart.
			String contentType = "Content-Type: "+signedBody.getContentType()+"\r\n\r\n";
			out.write(contentType.getBytes());
			signedBody.writeTo(out);
		} catch (MessagingException e) {
			throw new DSInvalidLicenseException(e, this, 1875, DSMessages.format("DSTK0090", instanceLicenseFile));
		}
		out.close();
		// Updated only after a successful write, so later createClientLicense calls rewrite this
		// file.
		licenseName = instanceLicenseFile;
	}

	/**
	 * Needs a server license. With count 3 and used 3, it throws DSMaximumLicenseReachedException.
	 * With used 2, it creates the client keystore, sets used to 3, re-signs with the server key
	 * and rewrites the file. Failures in that last step become DSInvalidLicenseException 1877.
	 */
	public DSClientLicense createClientLicense(String hostName, String dstkClientLicenseFilename,String clientLicensePassword) throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSSignatureException, DSUnrecoverableKeyException, DSPasswordNotFoundException, DSGenericException, IOException, DSLicenseException {
		int usedLicenses = getUsed();
		int maxLicenses = getCount();
		if (serverLicense == null)
			throw new DSInvalidLicenseException(null, this,1878 , DSMessages.format("DSTK0100",licenseName));
		if (usedLicenses >= maxLicenses)
			throw new DSMaximumLicenseReachedException(this);
		DSClientLicense clientLicense = new DSClientLicense(serverLicense, this,hostName,
								    dstkClientLicenseFilename,clientLicensePassword);
		try {
			// The counter is raised before signing so the signature covers it, and saved after
			// signing so the file holds the signed value.
			setIntField(INSTANCE_USED, usedLicenses+1);
			sign(serverLicense.getPrivateKey(), serverLicense.getCertificate());
			saveTo(licenseName);
		} catch (Exception e) {
			throw new DSInvalidLicenseException(e, this, 1877, DSMessages.format("DSTK0103",licenseName));
		}
		return clientLicense;
	}

	@Override
	public String getFileName() {
		return licenseName;
	}

	@Override
	public Date getReleaseDate() {
		try {
			return getDateField(INSTANCE_RELEASE_DATE);
		} catch (ParseException e) {
			trc.error("Cannot parse instance field '"+INSTANCE_RELEASE_DATE+"' ==> returning NULL",e);
		}
		return null;
	}
	/**
	 * Returns null when the field is missing; a ParseException goes to the callers, which log it
	 * and return null.
	 */
	private Date getDateField(String fieldName) throws ParseException {
		String txt = getTextField(fieldName);
		if (txt == null)
			return null;
		return DATE_FORMAT.parse(txt);
	}


	public Date getInstallDate() {
		try {
			return getDateField(INSTANCE_INSTALL_DATE);
		} catch (ParseException e) {
			trc.error("Cannot parse instance field '"+INSTANCE_INSTALL_DATE+"' ==> returning NULL",e);
		}
		return null;
	}

	/**
	 * Only stamps licenseBody. The date is neither signed nor saved here, so the caller must sign
	 * and then saveTo, or the next isValid call will discard it.
	 */
	void install() throws MessagingException {
		setTextField(INSTANCE_INSTALL_DATE,DATE_FORMAT.format(new Date()));
	}
}
