package com.evvador.dstk.token;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.datamanager.DSJavaKeyStore;
import com.evvador.dstk.utils.DSReadEnv;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * An implementation of <code>DSIToken</code> interface.
 */
public class DSToken implements DSIToken {
	/** Object type flag for data objects */
	public static final byte OBJ_DATA = 0x01;
	/** Object type flag for certificates */
	public static final byte OBJ_CERT = 0x02;
	/** Object type flag for private keys that have a certificate */
	public static final byte OBJ_CRED_WITH_CERT = 0x04;
	/** Object type flag for private keys that do not have a certificate */
	public static final byte OBJ_CRED_KEYS_ONLY = 0x08;
	/** Object type flag for other object types */
	public static final byte OBJ_OTHER = 0x10;
	/** Object type flags for all certificates */
	public static final byte ALL_CERT = OBJ_CERT | OBJ_CRED_WITH_CERT;
	/** Object type flags for all private keys */
	public static final byte ALL_CRED = OBJ_CRED_KEYS_ONLY | OBJ_CRED_WITH_CERT;
	/** Object type flags for all objects */
	public static final byte ALL = (byte) 0xFF;
    /**
     * setCertificate mode: warning on an existing alias.
     */
    public static final int MODE_WARNING = 0;
    
    /**
     * setCertificate mode: overwrite an existing alias.
     */
    public static final int MODE_OVERWRITE = 1;
    
    /**
     * setCertificate mode: multiple entries of an alias.
     */
    public static final int MODE_MULTIPLE = 2;

    /** Key usage flag for signing credentials. */
    public static final int USE_SIGN = 1;
    /** Key usage flag for ciphering credentials. */
    public static final int USE_CIPH = 2;
    /** Key usage flag for both signing and ciphering credentials. */
    public static final int USE_ANY = 3;
    /** PKCS#11 provider class of the Sun JVM */
    private static final String SUN_PKCS11_PROVIDER_CLASS = "sun.security.pkcs11.SunPKCS11";
    /** PKCS#11 provider class of the IBM JVM */
	private static final String IBM_PKCS11_PROVIDER_CLASS = "com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl";
	/** Default token 'name'. It is used only within the configuration files */
	private static final String DEFAULT_TOKEN_NAME = "x";
	/** Text that needs to be around a PEM request */
	private static final String PEM_HEADER = "-----BEGIN CERTIFICATE REQUEST-----";
	private static final String PEM_TRAILER = "-----END CERTIFICATE REQUEST-----";
	
	private DSJavaKeyStore keyStore = null;
	private boolean logged = false;
	private DSIniFile dstkIniWriter = null;
	protected  DSPKCS11LibInfoEnum currLibInfo = null;
	private DSNativeTokenWrapper nativeToken = null;

	/**
	 * Create an instance of the class
	 */
	public DSToken() {
		super();
	}

	
	private static String getFsRoot(){
		String cedoRoot = null;
		String winDir = null;
		try {
			cedoRoot = DSReadEnv.getEnv("ceedodrive");
			winDir = DSReadEnv.getEnv("WINDIR");
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		// A set ceedodrive takes precedence over WINDIR. For example, WINDIR "C:\Windows" makes
		// getLibPath() return "C:\Windows\System32".
		return cedoRoot != null? cedoRoot + "\\Ceedo\\Windows": winDir;
	}
	
	/* (non-Javadoc)
	 * @see com.evvador.dstk.token.DSIToken#init()
	 */
	public void init() throws DSTokenException {
		// Uses a fixed name in the temp directory, removed when the JVM exits. It must be saved
		// before DSConfig.getInstance reads it below. A failed save is only printed, and the path
		// is still handed to DSConfig.
		File iniFile = new File(System.getProperty("java.io.tmpdir") + File.separator + "dstk.ini");
		iniFile.deleteOnExit();
        try {
        	dstkIniWriter = new DSIniFile(iniFile);
        	dstkIniWriter.setProperty("MyToken", "Cryptosystem", getKeyStoreType());   	
        	dstkIniWriter.setProperty("MyToken", "Name", DEFAULT_TOKEN_NAME);
        	dstkIniWriter.setProperty("Cryptosystem", "JCEProviderClass", getPKCS11ProviderClass());
			dstkIniWriter.save();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        DSConfig.getInstance(iniFile.getAbsolutePath());
        // Tries each library in enum declaration order. The first whose provider configures
        // without an exception becomes currLibInfo and stops the loop. If every one fails,
        // currLibInfo stays null and isInit() returns false.
        for (int i = 0; i < DSPKCS11LibInfoEnum.values().length; i++  ){
        	DSPKCS11LibInfoEnum  libInfo = DSPKCS11LibInfoEnum.values()[i];
			try {
				configureProvider(libInfo);
				currLibInfo = libInfo;			
			} catch (Exception e) {
				currLibInfo = null;
				System.out.println("JCE Provider initialization failed for: " + libInfo.getName() + ":" + libInfo.getLibraryName());
				e.printStackTrace();
				continue;
			}
			break;
        }
        // Drops the provider that the last configureProvider call created. login() calls
        // DSJCEProvider.init() again before loading the keystore.
        DSJCEProvider.cleanUp();
	}

	/* (non-Javadoc)
	 * @see com.evvador.dstk.token.DSIToken#destroy()
	 */
	public void destroy() throws DSTokenException {
		// NOOP
	}

	/* (non-Javadoc)
	 * @see com.evvador.dstk.token.DSIToken#login(java.lang.String)
	 */
	public void login(String pin) throws DSTokenException {
		// Does nothing when isLogged() is true. currLibInfo must have been set by init(), and a
		// null pin or currLibInfo surfaces as DSTokenException. Only a login that gets through
		// every step sets logged.
		if (!isLogged()){
			try {
				DSJCEProvider.init();
				keyStore = new DSJavaKeyStore();
				keyStore.setStorePassword(pin);
				keyStore.loadKeyStore(false);
				nativeToken = new DSNativeTokenWrapper(dstkIniWriter, pin.toCharArray(), 
						DEFAULT_TOKEN_NAME, currLibInfo.getName());
				setLogged(true);
			} catch (Exception e) {
				throw new DSTokenException("Unable to execute login", -1, e);
			}
			
		}

	}

	/* (non-Javadoc)
	 * @see com.evvador.dstk.token.DSIToken#logout()
	 */
	public void logout() throws DSTokenException {
		if (isLogged()){
			try {
				// AuthProvider is reached by reflection, and the null arguments select its
				// no-argument logout. The current provider must be an AuthProvider. Otherwise the
				// call throws, and the token state below stays as it was.
				Class clsAuthProvider = Class.forName("java.security.AuthProvider");
				Method logout = clsAuthProvider.getMethod("logout",null);
				logout.invoke(DSJCEProvider.getProvider(), null);
				// Token state is cleared only after the provider logout succeeds.
				DSJCEProvider.cleanUp();
				keyStore = null;
				nativeToken = null;
				logged = false;
			} catch (Exception e) {
				throw new DSTokenException("Unable to logout", -1, e);
			}
		}

	}

	/* (non-Javadoc)
	 * @see com.evvador.dstk.token.DSIToken#certificateRequest(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public String certificateRequest(String key, String rdn, String name,
									 String organization, String ou1, String ou2,
									 String ou3, String location, String state, String country,
									 String email, String description) throws DSTokenException {
		// Build the subject String
		String ret = "";
		try {
			String subject = "";
			// Attributes are joined with ";" in a fixed order: CN, O, three OU, L, ST, C, E, then
			// description as OID.2.5.4.13. Null or empty values are skipped, so name "A" with
			// country "IT" gives "CN=A;C=IT".
			if (name != null && name.length() > 0)
				subject += "CN="+name;
			if (organization != null && organization.length() > 0){
				if (subject.length() > 0) subject += ";";
				subject += "O="+organization;
			}
			if (ou1 != null && ou1.length() > 0){
				if (subject.length() > 0) subject += ";";
				subject += "OU="+ou1;
			}
			if (ou2 != null && ou2.length() > 0){
				if (subject.length() > 0) subject += ";";
				subject += "OU="+ou2;
			}
			if (ou3 != null && ou3.length() > 0){
				if (subject.length() > 0) subject += ";";
				subject += "OU="+ou3;
			}
			if (location != null && location.length() > 0){
				if (subject.length() > 0) subject += ";";
				subject += "L="+location;
			}
			if (state != null && state.length() > 0){
				if (subject.length() > 0) subject += ";";
				subject += "ST="+state;
			}
			if (country != null && country.length() > 0){
				if (subject.length() > 0) subject += ";";
				subject += "C="+country;
			}
			if (email != null && email.length() > 0){
				if (subject.length() > 0) subject += ";";
				subject += "E="+email;
			}
			if (description != null && description.length() > 0){
				if (subject.length() > 0) subject += ";";
				subject += "OID.2.5.4.13="+description;
			}
			// The subject is written to the native token configuration and saved before AKEYGEN
			// runs.
			nativeToken.getCfg().setProperty("MyToken", "Subject", subject);
			nativeToken.getCfg().save();
			
			// The key name is the temp-file prefix, and File.createTempFile rejects prefixes
			// shorter than three characters. The file is deleted only when every step succeeds.
			File p10 = File.createTempFile(key, ".p10");
			nativeToken.execute("AKEYGEN", new String[] {key, p10.getAbsolutePath()});
			
			FileReader p10Reader = new FileReader(p10);
			char buff[] = new char[1024];
			int read = 0;
			// Reads the whole request file as text, in chunks of up to 1024 chars.
			while ((read = p10Reader.read(buff)) > 0){
				ret += new String(buff, 0, read);
			}
			p10Reader.close();
			p10.delete();
		} catch (Exception e) {
			// Every failure is rethrown with an empty message and error code -1.
			throw new DSTokenException("", -1, e);
		}
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see com.evvador.dstk.token.DSIToken#changePIN(java.lang.String, java.lang.String)
	 */
	public void changePIN(String oldPin, String newPin) throws DSTokenException {
		// The provider is refreshed with the new PIN so that it logs in with it again.
		nativeToken.execute("CHPIN", new String[] {newPin, newPin});
		// Refresh the provider
		refresh(newPin);
	}

	/* (non-Javadoc)
	 * @see com.evvador.dstk.token.DSIToken#generateRSAKeyPair(java.lang.String, int, int, int)
	 */
	public void generateRSAKeyPair(String key, int usage, int lenght, int mode)
			throws DSTokenException {
		try {
			// Adjust the config file and run keygen
			nativeToken.getCfg().setProperty("MyToken", "KeySize", Integer.toString(lenght));
			String strUsage = "";
			// Usage is tested against the flag constants as bit masks. Usage 1 gives
			// "digitalSignature", and usage 3 gives "digitalSignature,keyEncipherment".
			if ((usage & USE_SIGN) == USE_SIGN)
				strUsage += "digitalSignature";
			if ((usage & USE_CIPH) == USE_CIPH)
				strUsage += (strUsage.length() > 0 ? "," : "") + "keyEncipherment";
			nativeToken.getCfg().setProperty("MyToken", "KeyUsage", strUsage);
			nativeToken.getCfg().save();
			// AKEYGEN needs an output file for the request, but only the generated key pair is
			// kept, so the file is deleted.
			File p10 = File.createTempFile(key, ".p10");
			nativeToken.execute("AKEYGEN", new String[] {key, p10.getAbsolutePath()});
			p10.delete();
			// Refresh the provider
			refresh();
		} catch (Exception e) {
			throw new DSTokenException(e, -1);
		}
	}

	/* (non-Javadoc)
	 * @see com.evvador.dstk.token.DSIToken#isLogged()
	 */
	public boolean isLogged() {
		return logged;
	}

	/* (non-Javadoc)
	 * @see com.evvador.dstk.token.DSIToken#listObjects(java.lang.String, byte)
	 */
	public String[] listObjects(String filter, byte objType) {
		// A set drops duplicate aliases, so the returned order is unspecified.
		HashSet<String> ret = new HashSet<String>();
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			nativeToken.execute("LIST", null, outStream);
			ByteArrayInputStream listOut = new ByteArrayInputStream(outStream.toByteArray());
			BufferedReader outReader = new BufferedReader(new InputStreamReader(listOut));
			String line = null;
			ArrayList<String> types = new ArrayList<String>();
			// ALL_CRED collects private keys, ALL_CERT certificates and ALL both. For any other
			// objType the marker list is empty and nothing is collected.
			if((DSToken.ALL_CRED == objType) || (DSToken.ALL == objType)){
				types.add("Pri-K");
			}
			if((DSToken.ALL_CERT == objType) || (DSToken.ALL == objType)){
				types.add("Cert  (1)");
			}
			while ((line = outReader.readLine()) != null) {
				// The filter is a plain substring match on the whole LIST line, and null matches
				// every line.
				if (filter != null && line.indexOf(filter) < 0)
					continue;
				// A line needs more than three "|" fields. The alias is the third field, trimmed.
				String tokens[] = line.split("\\|");
				if (tokens.length > 3){
					for (String type: types){
						if (line.indexOf(type) != -1){
							ret.add(tokens[2].trim());
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors are printed, not thrown, and whatever was collected so far is returned.
			System.out.println("Unable to find keystore objects");
			e.printStackTrace();
		}
		String[] dest = new String[ret.size()];
		System.arraycopy(ret.toArray(), 0, dest, 0, dest.length);
		return dest;
	}

	/* (non-Javadoc)
	 * @see com.evvador.dstk.token.DSIToken#installCertificate(java.lang.String, byte[])
	 */
	public void installCertificate(String key, byte[] certificate)
			throws DSTokenException {
		// Passes no force, so this path runs IMPORT.
		addCertificate(key, certificate, false);
	}

	public void setCertificate(String alias, byte[] certificate, int mode, 
			boolean flag) throws DSTokenException {
		// Always passes force, so this path runs INSTALL.
		addCertificate(alias, certificate, true);
	}
	/* (non-Javadoc)
	 * Install/Update a certificate - works as import as well as install in this implementation
	 */
	private void addCertificate(String alias, byte[] certificate, boolean force)throws DSTokenException{
		 try {
			File certFile = File.createTempFile("X509", ".cer");
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			Certificate derCert = null;
			try{
				// Parses the bytes as given first. If that fails, they are wrapped between the PEM
				// marker lines and parsed again, and a second failure propagates.
				derCert = factory.generateCertificate(new ByteArrayInputStream(certificate));
			}catch (CertificateException e){
				derCert = null;
			}
			if(null == derCert){
				String strCert = PEM_HEADER+System.getProperty("line.separator")+new String(certificate)+
						System.getProperty("line.separator")+PEM_TRAILER;
				derCert = factory.generateCertificate(new ByteArrayInputStream(strCert.getBytes()));
			}
			// The certificate is always rewritten in its DER encoding for the native tool.
			byte buf[] = derCert.getEncoded();
			FileOutputStream certStream = new FileOutputStream(certFile);
			certStream.write(buf);
			certStream.close();
			// A force of true runs INSTALL, and false runs IMPORT.
			nativeToken.execute(force?"INSTALL":"IMPORT", new String[]{"1", "0", 
					certFile.getAbsolutePath(), alias});
			certFile.delete();
			
			// Refresh the objects
			refresh();
		} catch (Exception e) {
			throw new DSTokenException(e,-1);
		}
	}
	/**
     * Method getPKCS11ProviderClass.
     * 
     * @return Returns the PKCS#11 provider class corresponding to the JVM vendor.
     */
    protected String getPKCS11ProviderClass() {
        
        String jreVendor = System.getProperty("java.vm.vendor");
 
        // Any vendor string containing "IBM" selects the IBM class. Every other vendor gets the
        // Sun class.
        return (jreVendor.indexOf("IBM") != -1
            ? IBM_PKCS11_PROVIDER_CLASS
            : SUN_PKCS11_PROVIDER_CLASS);
    }

    /**
     * Method getKeyStoreType.
     * 
     * @return Returns the Java keystore type corresponding to the JVM vendor.
     */
    protected String getKeyStoreType() {
 
        String jreVendor = System.getProperty("java.vm.vendor");
 
        return ((jreVendor.indexOf("IBM") != -1)
            ? ("PKCS11IMPLKS")
            : "PKCS11");
    }

	protected static String getLibPath(){
		return getFsRoot()+"\\System32";
	}
	
	private void configureProvider(DSPKCS11LibInfoEnum libInfo) throws FileNotFoundException, IOException, DSNoSuchProviderException {
		configureProvider(libInfo, null, -1);	
	}
	
	private void configureProvider(DSPKCS11LibInfoEnum libInfo, String key, int keyAttributes)
	throws FileNotFoundException, IOException, DSNoSuchProviderException {
		String libFilePath = getLibPath()+"\\" + libInfo.getLibraryName();
		// The previous provider is dropped before the new configuration is written.
		DSJCEProvider.cleanUp();
		File pkcs11Cfg = null;
		
		/* Create dinamically a configuration file for this provider instance */
			pkcs11Cfg = File.createTempFile("pkcs11", ".cfg");
			pkcs11Cfg.deleteOnExit();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pkcs11Cfg)));
		writer.write("name="+libInfo.getName());
		writer.newLine();
		writer.write("library="+libFilePath);
		writer.newLine();
		writer.close();
		dstkIniWriter.setProperty("Cryptosystem", "JCEProviderArgument", pkcs11Cfg.getAbsolutePath());
		
		dstkIniWriter.setProperty("Cryptosystem1", "Label", getKeyStoreType());
        dstkIniWriter.setProperty("Cryptosystem1", "PKCS11Library", libFilePath);
        dstkIniWriter.setProperty("Cryptosystem1", "MultiThread", "1");
        dstkIniWriter.setProperty("Cryptosystem1", "DefaultToken", DEFAULT_TOKEN_NAME);
        dstkIniWriter.setProperty("Cryptosystem1", "SMLibrary", "");
        dstkIniWriter.setProperty("Cryptosystem1", "SMLibEntry", "");
        dstkIniWriter.setProperty("Cryptosystem1", "PKCS11LibEntry", "C_GetFunctionList");
        dstkIniWriter.setProperty("Cryptosystem1", "Type", "HWPKCS11");
        // The ini is saved, and the configuration's cache re-read, before the provider is re-created.
        dstkIniWriter.save();
        DSConfig.getInstance().flushCache();
		/* Get the new PKCS#11 provider */
		DSJCEProvider.init();
	}
	
	/* (non-Javadoc)
	 * @see com.evvador.dstk.token.DSIToken#delete(java.lang.String)
	 */
	public void delete(String alias) throws DSTokenException {
		try {
			// Needs a prior login. Without one, keyStore is null and the call fails with
			// DSTokenException.
			keyStore.delete(alias);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DSTokenException("Unable to remove object: " + alias, -1, e);
		}
	}

	
	// Refresh the provider: log out, reconfigure and log in again
	private void refresh() throws DSTokenException {
		refresh(null);
	}
	
	private void refresh(String pin) throws DSTokenException {
		try {
			// Just unload and re-read the config
			String strPin = pin == null? new String(keyStore.getStorePassword()) : pin;
			logout();
			configureProvider(currLibInfo);
			login(strPin);
		} catch (Exception e) {
			throw new DSTokenException("Token refresh failed", -1, e);
		}		
	}
	
	public boolean isInit(){
		// A library named "INVALID_TOKEN" counts as not initialised.
		return currLibInfo != null && !"INVALID_TOKEN".equals(currLibInfo.getName());
	}
	
	protected void setLogged(boolean logged) {
		this.logged = logged;
	}
}
