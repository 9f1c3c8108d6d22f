package com.evvador.dstk.license;

import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSGenericException;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSKeyStoreIOException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.datamanager.DSJavaKeyStore;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509NameTokenizer;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;

/**
 * General-purpouse certificate-based KeyStore license class (it can hold client certificates as well as server certificates). 
 *
 */
public abstract class DSKeyStoreLicense extends DSLicense{

	private DSTrc trc = DSLogFactory.getTrc("F_LICENSE", DSKeyStoreLicense.class) ;
	/** The underlying {@link DSJavaKeyStore} used to store the license. */
	protected DSJavaKeyStore licenseStore;
	/**  The absolute path of the JKS file. */
	protected File licensePath;
	/** The license certificate (contains license technical details and public key). */
	protected X509Certificate licenseCert ;
	
	/** The PEM-encoded form of the license root certificate (it's used to verify signatures on license certificates). */
	static final String LICENSE_ROOT_CERT = "-----BEGIN CERTIFICATE-----\nMIIEQjCCAyqgAwIBAgIJAOWgDLwcBPCcMA0GCSqGSIb3DQEBBAUAMHMxCzAJBgNV\nBAYTAklUMQ4wDAYDVQQIEwVJdGFseTEPMA0GA1UEBxMGR2Vub3ZhMRAwDgYDVQQK\nEwdQcmltZXVyMRwwGgYDVQQLExNPcmRlckRlc2sgTGljZW5zaW5nMRMwEQYDVQQD\nEwpMaWNlbnNlIENBMB4XDTA3MDMwMjE2NTgwMFoXDTM3MDIyMjE2NTgwMFowczEL\nMAkGA1UEBhMCSVQxDjAMBgNVBAgTBUl0YWx5MQ8wDQYDVQQHEwZHZW5vdmExEDAO\nBgNVBAoTB1ByaW1ldXIxHDAaBgNVBAsTE09yZGVyRGVzayBMaWNlbnNpbmcxEzAR\nBgNVBAMTCkxpY2Vuc2UgQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIB\nAQDZoP1e775t/oWgcKpv88Gv1n+U3F91133aJYnObYl8/EMCoxrV/HxT89dU2hQq\nOiJ3JbADq4ML3FCDwAVJgCaH3VobRH+TkhFAvyltOuc7ENjhkK9psL5WOMFDV+B5\nH5ei2aM4SoUq3CbpWE2nyFzsa5vOl1WS/Z+PQ4d3gtHAELpREb3jpLEnXHYqHKYm\n7EPI0Qb0pf8MhDX1ql8sKTXkj9g7YlHO6OIpkmGcLbqlDLfNXvk0X/eftFBjaqqe\nBMDpSgyZ9UB5wnXZMjgVrkfCRxGFN9tT/g6fRW6kQm+Pch7aQiUmGsal+ciYcYEG\nE7oF0CBxxOq3LzVr5M1MlaQHAgMBAAGjgdgwgdUwHQYDVR0OBBYEFIFhYvnL4cLi\ntu6jn2ah8nQ1EU3AMIGlBgNVHSMEgZ0wgZqAFIFhYvnL4cLitu6jn2ah8nQ1EU3A\noXekdTBzMQswCQYDVQQGEwJJVDEOMAwGA1UECBMFSXRhbHkxDzANBgNVBAcTBkdl\nbm92YTEQMA4GA1UEChMHUHJpbWV1cjEcMBoGA1UECxMTT3JkZXJEZXNrIExpY2Vu\nc2luZzETMBEGA1UEAxMKTGljZW5zZSBDQYIJAOWgDLwcBPCcMAwGA1UdEwQFMAMB\nAf8wDQYJKoZIhvcNAQEEBQADggEBAGUIIEQt3tFdsZe8lcgN/vkkEPVLXmzYmz86\nsYskrDrEWk17ka1RdR1xWsAET3i6TYCKNH33ZyY/6be5eW5rcBMdz7/51UmIqI8g\nOZ+vsvQfyXKKamWWkZFWIYDVv6R7jwjw60w6D2usUBIkUPA9pOSccAaTt0KOlwKx\nT33A3isf4dsWaP0b67yzM7tLikHSYujtjsy7AYL482kSqPqX1Vi6HQy+qJFMTw1j\nefbltje1pU2KWJrcjG++GySl+m5XxufZFFnRzVYYplGKk5SEkAtA6KMpz1QKmFmp\n+QnieF/C7gkXmoh5RvPUKOnkfyNTK4XToyrjdD4GqPaGX6lQdNk=\n-----END CERTIFICATE-----" ;

	/** Default key size when generating server certificate. */
	public static final int SERVER_CERT_KEY_SIZE = 2048 ; 
	
	/**
	 * Creates an empty CertStore.
	 * 
	 * @return CertStore the CertStore used to build certification paths
	 * @throws IOException If an I/O error occurs.
	 * @throws DSGenericException If an error occurs.
	 * @throws DSKeyStoreException  If there are problems with the keystore.
	 */
	protected static CertStore getRootCertStore() throws IOException, DSGenericException, DSKeyStoreException{
		// Null gives an empty CertStore.
		return getRootCertStore(null) ;		
	}
	
	@Override
	public String getFileName()	{
		return licenseStore.getStoreName() ;
	}
	
	/**
	 * Creates a CertStore using the key store passed as argument.
	 * This method is used to create a CertStore to build certification paths using the license certificates hold in the input keystore
	 * 
	 * @param ks the KeyStore that holds the client-certificate to be validated. It can be null
	 * @return CertStore the CertStore that holds all the trust certificates in the passed argument
	 * @throws IOException If an I/O error occurs.
	 * @throws DSGenericException If an error occurs.
	 * @throws DSKeyStoreException If there are problems with the keystore.
	 */
	public static CertStore getRootCertStore(KeyStore ks) throws IOException, DSGenericException, DSKeyStoreException{
		// A null store or one with no trusted-certificate entries gives an empty store, which is
		// still usable.
		List list = new ArrayList();
		try{
			if(ks != null) {
				X509Certificate cert;
				for(Enumeration nav = ks.aliases(); nav.hasMoreElements();) {
					String alias = (String)nav.nextElement();
					// Key entries are skipped. A non-X.509 certificate entry fails the cast and
					// surfaces as DSKeyStoreException.
					if(ks.isCertificateEntry(alias)) {
						cert = (X509Certificate) ks.getCertificate(alias);
						list.add(cert);
					}
				}
			}
		}catch(Exception e){
			throw new DSKeyStoreException(e, -531169280, 1681, DSMessages.getString("DSTK0101"));
		}
		try{
			// The collection is held as given; certificates added to the list later would be
			// visible to the store.
			return CertStore.getInstance("Collection", new CollectionCertStoreParameters(list));
		}catch(Exception e){
			throw new DSGenericException(e, -531169280, 95, DSMessages.getString("DSTK0081"));
		}
	}
	
	/**
	 * Returns the DSTK provider root certificate.
	 * 
	 * @return The root certificate
	 * @throws IOException If the certificate cannot be read.
	 */
	public static X509Certificate getRootCert() throws IOException {
		StringReader licenseReader = new StringReader(LICENSE_ROOT_CERT) ;
		PEMReader reader = new PEMReader(licenseReader) ;
		// Fails with ClassCastException if the PEM block decodes to anything but an X.509
		// certificate.
		Object decObj = reader.readObject() ;
		return (X509Certificate) decObj ;
	}
	
	/**
	 * Returns the host name associated with this license.
	 */
	public String getHostName(){
		return getRDN(licenseCert.getSubjectX500Principal(), "CN=") ;
	}
	
	/** Returns the name of the organization associated with this license. */
	public String getOrganization() {
		return getRDN(licenseCert.getSubjectX500Principal(), "O=") ;
	}
	
	/**
	 * Returns the trimmed value of the first RDN whose name matches the prefix, ignoring case, or
	 * null if none does. The '=' belongs in the prefix: "O=" must not match "OU=C123". For
	 * "CN=host1,OU=C123,O=ExampleOrg" and "OU=", the result is "C123".
	 */
	private String getRDN(X500Principal subject, String RDNPrefix)
	{
		String subjectName = subject.getName() ;
		X509NameTokenizer nameTok = new X509NameTokenizer(subjectName) ;
		while(nameTok.hasMoreTokens()) {
			String name = nameTok.nextToken() ;
			
			name = name.trim() ;
			
			// lets be case insensitive
			if(name.toLowerCase().startsWith(RDNPrefix.toLowerCase())) {
				return name.substring(RDNPrefix.length()).trim() ;
			}
		}	
		return null ;
	}

	@Override
	public Date getReleaseDate() {
		// The release date is the certificate's notBefore.
		return licenseCert.getNotBefore() ;
	}
	
	/**
	 * Returns this license's validity expiration date.
	 */
	public Date getExpiryDate() {
		return licenseCert.getNotAfter() ;
	}
	
	/** 
	 * Creates new certificate-based File KeyStore License from an existing copy. 
	 *
	 * @param	storeType			The Java KeyStore type (unused, the license file is always JKS).
	 * @param	licenseFilename	The license file name.
	 * @param	alias				The alias used to store the private Key in the KeyStore.
	 * @param	password			The password to be used on the KeyStore and Key.
	 */
	public DSKeyStoreLicense(String storeType, String licenseFilename, String alias, String password) throws DSNoSuchProviderException, DSKeyStoreNotFoundException, DSKeyStoreIOException, DSCertificateException, DSNoSuchAlgorithmException, DSUnrecoverableKeyException, DSKeyStoreException, DSPasswordNotFoundException {
		// Store type is forced to JKS whatever storeType says. Store and key share one password,
		// and the license certificate is the one bound to the private key under alias.
		super() ;

		licenseStore = new DSJavaKeyStore() ;
		// Bouncy Castle provider name.
		licenseStore.setProvider("BC");
		licenseStore.setKeyAlias(alias) ;
		licenseStore.setStoreType("JKS") ; // License file is always JKS
		licenseStore.setStoreName(licenseFilename) ;
		licenseStore.setStorePassword(password) ;
		licenseStore.setKeyPassword(password) ;
		licenseCert = licenseStore.getCertificateFromPrivateKey() ;
		setId(new DSLicenseId(licenseCert.getSerialNumber())) ;

	}// DSLicense(String,String)
	
	/** 
	 * Creates new, but empty certificate-based File KeyStore License.
	 *
	 */
	public DSKeyStoreLicense(DSLicenseId id) {
		super(id) ;
	}
	
	/**
	 * Creates new server certificate-based File KeyStore License.
	 * 
	 * @param	storeType					The Java KeyStore type.
	 * @param	licenseFile					The license file name (the keystore).
	 * @param	alias							The license public/private keys alias.
	 * @param	password					The license password (keystore and private key).
	 * @param	organization				The organization to certify.
	 * @param	contractCode				The organization contract code.
	 * @param	serverName					The server name to bounde in the license.
	 * @param	validityDays				The validity (in days) of the generated server certificate.
	 * @param	rootKey						The root key to sign the generated certificate.
	 * @param 	rootCert					The root certificate to sign the generated certificate.
	 *
	 * @throws DSNoSuchProviderException  If the provider is not found.
	 * @throws DSKeyStoreNotFoundException If there is no KeyStore with the given type.
	 * @throws DSKeyStoreIOException If the type of the KeyStore is different from the expected.
	 * @throws DSKeyStoreException		If there are problems with the KeyStore.
	 * @throws DSNoSuchAlgorithmException	If the KeyStore integrity cannot be checked. 
	 * @throws DSCertificateException 	If there are errors loading the certificates (certificate non present, bad format).
	 * @throws DSPasswordNotFoundException	If there is a problem with the Password if the store is synchronized.
	 * @throws DSSignatureException			If some error occurs while signing the certificate.
	 * @throws DSGenericException			If the certificate cannot be generated on the basis of the input data.
	 * @throws IOException If an I/O error occurs.
	 */
	public DSKeyStoreLicense(String storeType, String licenseFile, String alias, String password,
							 String organization, String contractCode, String serverName,
							 int validityDays, PrivateKey rootKey, X509Certificate rootCert) 
													throws DSNoSuchProviderException, DSKeyStoreNotFoundException, DSKeyStoreIOException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSSignatureException, DSGenericException, IOException{
		
		super() ;

		licenseStore = new DSJavaKeyStore();
		licenseStore.setProvider("BC") ;
		licenseStore.setStoreType(storeType); 
		licenseStore.setStorePassword(password); 
		licenseStore.setKeyPassword(password); 
		licenseStore.setStoreName(licenseFile);

		licenseStore.createNew();
		licenseStore.setKeyAlias(alias) ;
		
		// License Subject
		X500Principal licenseSubject ;
		// Built by concatenation, so a comma, '=' or '+' in any argument changes the name's
		// structure or makes X500Principal throw IllegalArgumentException; getHostName,
		// getContractCode and getOrganization read CN, OU and O back.
		licenseSubject = new X500Principal("CN=" + serverName + ",OU=" + contractCode + ",O=" + organization) ;
		
		// RSA key pair
		KeyPair pair = licenseStore.generateKeyPair("1.2.840.113549.1.1.1", SERVER_CERT_KEY_SIZE) ;
		PKCS10CertificationRequest pkcs10Csr = null ;

		try {
			// Self-signed request with the new private key and no attributes.
			pkcs10Csr = new PKCS10CertificationRequest("SHA1WITHRSAENCRYPTION", licenseSubject, pair.getPublic(), null, pair.getPrivate()) ;	
		}catch (NoSuchProviderException e){
			throw new DSNoSuchProviderException(e, -531169280, 1744);
		}catch (SignatureException e){
			throw new DSSignatureException(e, -531169280, 1858);
		}catch (Exception e){
			throw new DSGenericException(e, -531169280, 95, DSMessages.getString("DSTK0080"));
		}
		
		// Generate Certificate
		licenseCert = licenseStore.generateCertificate(rootCert, rootKey, pair.getPrivate(), pkcs10Csr, "SHA1WITHRSAENCRYPTION",
																   validityDays, new BasicConstraints(0), "keyEncipherment,dataEncipherment,digitalSignature,keyCertSign", null);
		// The license id is derived from the generated certificate's serial number.
		setId(new DSLicenseId(licenseCert.getSerialNumber())) ;
		
		KeyStore ks = licenseStore.loadKeyStore(false);
		
		try {
			// Both are added as trusted-certificate entries, the only kind getRootCertStore
			// collects, so another license validated against this one finds them. An existing
			// trusted entry under the same alias is replaced.
			ks.setCertificateEntry(alias+"-usr", licenseCert) ;
			ks.setCertificateEntry("sl-ca", rootCert) ;
	    } catch (KeyStoreException e) {
	      throw new DSKeyStoreException(e, -531169280, 1696);
	    }
		
		// Nothing added above reaches the file until this save.
		licenseStore.saveKeyStore(ks);
		
	}// DSLicense(String,String, String, String, String, String, String)
	

	/**
	 * Returns this license's contract code.
	 */
	public String getContractCode() {
		return getRDN(licenseCert.getSubjectX500Principal(), "OU=") ;
	}

	/**
	 * Checks if this license is valid or not (internal licence only).
	 */
	@Override
	public boolean isValid() {
		// Checks this license against the built-in root only.
		return isValid(null) ;
	}
	
	/**
	 * Checks the certificate passed as argument 
	 */
	public static void checkCertificate(X509Certificate cert) throws CertificateException{
		try{
			CertPathValidator validator = CertPathValidator.getInstance("PKIX", DSJCEProvider.getProviderName()) ;

			// We need to build the cert.path using the root certification authority and the final certificate
			X509Certificate rootCert = DSKeyStoreLicense.getRootCert() ;
			
			PKIXParameters pkixParams = new PKIXParameters(Collections.singleton(new TrustAnchor(rootCert, null))) ;
			// Validated at the current time, so an expired certificate fails.
			pkixParams.setDate(new Date());
			pkixParams.addCertStore(DSKeyStoreLicense.getRootCertStore(null)) ;
			// No CRL or OCSP lookup is made; only signatures, validity dates and constraints are
			// checked.
			pkixParams.setRevocationEnabled(false);
			List certChain = new ArrayList();
						
			certChain.add(cert) ;
			certChain.add(rootCert) ;
			CertPath certPath = CertificateFactory.getInstance("X.509", DSJCEProvider.getProviderName()).generateCertPath(certChain) ;

			validator.validate(certPath, pkixParams) ;
		}catch(Exception e){
			// Only the message of the underlying failure is carried over.
			throw new CertificateException(e.getMessage());
		}
	}
	
	/**
	 * Checks if this license is valid or not (external licence)
	 * @param serverLicense External server license to be checked against.
	 */
	public boolean isValid(DSServerLicense serverLicense) {
		try {
			CertPathValidator validator = CertPathValidator.getInstance("PKIX", DSJCEProvider.getProviderName()) ;

			// We need to build the cert.path using the root certification authority and the final certificate
			X509Certificate rootCert = getRootCert() ;
			
			PKIXParameters pkixParams = new PKIXParameters(Collections.singleton(new TrustAnchor(rootCert, null))) ;
			// Validated at the current time, so an expired license fails.
			pkixParams.setDate(new Date());
			// The server store's trusted certificates help build the path. Without a server
			// license, only the root anchors it.
			if(serverLicense != null) {
				pkixParams.addCertStore(getRootCertStore(serverLicense.loadKeyStore())) ;
			}else{
				pkixParams.addCertStore(getRootCertStore(null)) ;
			}
			pkixParams.setRevocationEnabled(false);
			List certChain = new ArrayList();
						
			// Chain order is end certificate first, and each entry is issued by the next: license,
			// then server certificate, then root.
			certChain.add(licenseCert) ;
			if(serverLicense != null) {
				certChain.add(serverLicense.getCertificate()) ;
			}
			certChain.add(rootCert) ;
			CertPath certPath = CertificateFactory.getInstance("X.509", DSJCEProvider.getProviderName()).generateCertPath(certChain) ;

			validator.validate(certPath, pkixParams) ;
		}catch(Exception e){
			// Any failure, whether an unknown provider, an unreadable store or a rejected path, is
			// logged and reported as false; this method never throws.
			trc.fatal("DSTK Server License is NOT VALID\n(Certificate: " + licenseCert +")", e) ;
			return false;
		}
		return true;

	}
	
	/** 
	 * Returns this license KeyStore.
	 */
	public KeyStore loadKeyStore() throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException {
		return licenseStore.loadKeyStore(false) ;
	}

}
