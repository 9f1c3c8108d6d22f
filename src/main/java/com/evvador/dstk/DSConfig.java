package com.evvador.dstk;

import com.evvador.dstk.cfg.DSConfigurationManager;
import com.evvador.dstk.cfg.DSConfigurationSyntaxException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.utils.DSReadEnv;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The purpose of this class consists in managing the dstk.ini file.
 */
public class DSConfig extends DSConfigurationManager {
	// section Trace
	public static final String SECTION_TRACE = "Trace";
	public static final String SECTION_TSA = "TSA";
	/**
	 * Key names are unique only within their section. "TokenName", "KeyID" and "BindAddress", for
	 * example, are reused under several sections.
	 */
	public static final String NAME_TRACE_FILE = "TraceFile";
	public static final String NAME_TRACE_LEVEL = "TraceLevel";
	public static final String NAME_TRACE_FLUSH = "TraceFlush";
	public static final String NAME_TRACE_SIZE = "MaxSize";
	public static final String NAME_TRACE_NUM = "MaxFiles";

	// section PWDDB
	public static final String SECTION_PWDDB = "PWDDB";
	public static final String SECTION_CDB = "CDB";
	public static final String SECTION_MYTOKEN = "MyToken";
	public static final String SECTION_SSL = "SSL";
	public static final String SECTION_SSH = "SSH";
	public static final String SECTION_HTTP = "HTTP";
	public static final String SECTION_HTTPD = "HTTPD";
	public static final String SECTION_PAM = "PAM";
	public static final String SECTION_CONFIG = "Config";

	/** CRL section name. */
	public static final String SECTION_CRL = "CRL";

	// section CRL
	/** Model.CRL section. Update parameter section. */
	public static final String NAME_CRL_UPDATE = "Update";
	/** Model.CRL section. CRL.SCHEDULE section name. */
	public static final String SECTION_CRL_SCHEDULE = "CRLSCHEDULE";
	/** Model.CRL section.<br>The purge schedule's key. CRONSchedule object format is required. */
	public static final String NAME_CRL_SCHEDULE_PURGE = "purge";
	/** Model.CRL section.<br>The default schedule's key. CRONSchedule object format is required. */
	public static final String NAME_CRL_SCHEDULE_DEFAULT = "default";

	// attributes
	/** Section. DSTKES (Web Service configuration). */
	public static final String SECTION_DSTKES = "DSTKES";
	/** PKSSL. Token Name. */
	public static final String NAME_SSL_TOKEN_NAME = "TokenName";
	/** PKSSL. Cryptosystem label name. */
	public static final String NAME_SSL_CRYPTOSYSTEM = "CryptoSystem";
	/** PKSSL. OpenSSL Key ID parameter. */
	public static final String NAME_SSL_KEYID = "KeyID";
	/** PKSSL. Client Authentication parameter. */
	public static final String NAME_SSL_CLIENTAUTH = "clientAuth";
	/** PKSSL. Server Authentication parameter. */
	public static final String NAME_SSL_SERVERAUTH = "serverAuth";
	/** PKSSL. Cipher Suites parameter. */
	public static final String NAME_SSL_CIPHERSUITES = "cipherSuites";
	/** PKSSL. Peer Certificate Validation Log File. */
	public static final String NAME_SSL_PEER_LOG = "PeerLog";
	/** PKSSL. Peer Certificate Validation Certificates Path. */
	public static final String NAME_SSL_PEER_DIR = "PeerDir";
	/** PKSSL. Host Certificate Match parameter. */
	public static final String NAME_SSL_SERVER_HOST_MATCH = "ServerHostMatch";
	/** SSH JAAS Token Name. */
	public static final String NAME_SSH_TOKEN_NAME = "TokenName";
	/** SSH Key ID parameter. */
	public static final String NAME_KEYID = "KeyID";
	/** SSH Key ID parameter. */
	public static final String NAME_SSH_KEYID = "KeyID";
	/** SSH Cryptosystem parameter. */
	public static final String NAME_SSH_CRYPTOSYSTEM = "CryptoSystem";
	/** SSH Client Authentication parameter. */
	public static final String NAME_SSH_CLIENTAUTH = "clientAuth";
	/** SSH Server Authentication parameter. */
	public static final String NAME_SSH_SERVERAUTH = "serverAuth";
	/** SSH Cipher Suites parameter. */
	public static final String NAME_SSH_CIPHERSUITES = "cipherSuites";
	/** SSH Host Certificate Match parameter. */
	public static final String NAME_SSH_SERVER_HOST_MATCH = "ServerHostMatch";
	/** SSH Peer Certificate Validation Log File. */
	public static final String NAME_SSH_PEER_LOG = "PeerLog";
	/** SSH Peer Certificate Validation Certificates Path. */
	public static final String NAME_SSH_PEER_DIR = "PeerDir";
	/** CRL.Update Date and time Ratio Parameter. */
	public static final String NAME_CRL_UPDATE_RATIO = "dpRatio";
	/** Config Cache Expire Parameter. */
	public static final String NAME_CONFIG_CACHE = "Cache";
	/** HTTP Port parameter.hide. */
	public static final String NAME_HTTP_PORT = "Port";
	/** HTTP Bind Address parameter.hide */
	public static final String NAME_HTTP_ADDRESS = "BindAddress";
	/** DSTKES Bind Address parameter.hide */
	public static final String NAME_DSTKES_ADDRESS = "BindAddress";
	/** DSTKES Port parameter.hide. */
	public static final String NAME_DSTKES_PORT = "Port";
	/** DSTKES SSL Port parameter.hide. */
	public static final String NAME_DSTKES_SSLPORT = "SslPort";
	/** DSTKES Tmp Dir parameter.hide. */
	public static final String NAME_DSTKES_TMP = "TmpDir";
	/** DSTKES TSA Server Address parameter.hide. */
	public static final String NAME_DSTKES_TSA = "ServerAddress";
	/** DSTKES Mime Types Parameter hide. */
	public static final String NAME_DSTKES_MIMETYPES = "MimeTypes";
	public static final String NAME_DSTKES_NATIVEPORT = "NativePort";
	public static final String NAME_DSTKES_CRYPTOSYSTEM = "Cryptosystem";
	public static final String NAME_DSTKES_KEYSTORE_DIR = "KeystoreDir";
	public static final String NAME_DSTKES_SERVICE_PORT = "ServicePort";
	public static final String NAME_DSTKES_MAX_MEMORY = "MaxMemory";
	/** PWDFile parameter.hide. */
	public static final String NAME_PWD_FILE = "PWDFile";
	/** CDB CRL Path parameter.hide. */
	public static final String NAME_CDB_CRL_PATH = "CRLPath";
	/** CDB PubKey HOST Path parameter.hide. */
	public static final String NAME_CDB_PKHOST_PATH = "PKHostPath";
	/** CDB PubKey USER Path parameter.hide. */
	public static final String NAME_CDB_PKUSR_PATH = "PKUsrPath";
	/** CDB CRL Url parameter.hide. */
	public static final String NAME_CDB_CRL_URL = "CRLUrl";
	/** CDB CRL Timeout parameter. Expected value in seconds. */
	public static final String NAME_CDB_CRL_TIMEOUT = "CRLTimeout";
	public static final String NAME_JKS_CDB = "JKSName";
	public static final String NAME_CDB = "CDBName";
	public static final String NAME_PGP_CDB = "PGPName";
	public static final String NAME_CDB_TYPE = "Type";
	public static final String NAME_AUTH_METHOD = "Method";
	/** Authentication DS4PAM System method AuthMethod Parameter. */
	public static final String AUTH_METHOD_SYSTEM = "system";
	/** Authentication DS4PAM System method AuthMethod Parameter . */
	public static final String AUTH_METHOD_NONE = "none";
	/**
	 * This is one of the values of the [CDB] Type key. getInstance makes Legacy the default when
	 * SPAZIO is set.
	 */
	public static final String CDB_TYPE_DIR = "Dir";
	public static final String CDB_TYPE_LEGACY = "Legacy";
	/**
	 * This shares the key "Type" with NAME_CDB_TYPE and is told apart only by section. getInstance
	 * sets this key's default to Legacy when SPAZIO is set.
	 */
	public static final String NAME_PWDDB_TYPE = "Type";
	public static final String NAME_PWDDB_CACHE = "Cache";
	public static final String PWDDB_TYPE_V3 = "v3";
	public static final String PWDDB_TYPE_LEGACY = "Legacy";
	public static final String CDB_TYPE_JKS = "JKS";
	public static final String CDB_TYPE_PGP = "PGP";
	/**
	 * Implementation type for OpenSSL 1.x compatible CA directories (system PKI output directories).
	 */
	public static final String CDB_TYPE_OSSL_PEM_DIR = "ossl-pem-dir";
	//MyToken Section Paramater
	/** Cryptosystem token name. */
	public static final String NAME_TOKEN_NAME = "Name";
	public static final String NAME_TIMEOUT = "Timeout";
	/** The cryptosystem label used to select a cryptosystem. */
	public static final String NAME_CRYPTOSYSTEM = "Cryptosystem";
	public static final String NAME_DEFAULT_TOKEN = "DefaultToken";
	/**
	 * The cryptosystem section <i>BCPosition</i> parameter name.<br>
	 * An integer value expected.
	 */
	public static final String NAME_CRYPTOSYSTEM_POSITION = "bcPosition";
	/** The distinguished name attribute used for generating keys.<br>
	 * A DN string expected. Example : CN=bar,OU=foo,O=my root,C=ZZ<br>
	 * Note: It is possible to define multiple DNs in several sections of the same configuration file.<br>
	 * In this case the first DN read will be the one used.<br>
	 * Example :<br>
	 * 	[MySec1]<br>
	 * 	Subject=CN=bar,OU=foo,O=my root,C=ZZ<br>
	 * 	<br>
	 * 	[MySec2]<br>
	 * 	Subject=CN=baz,OU=foo,O=my root,C=ZZ<br>
	 * 	<br>
	*  	[MySec3]<br>
	* 	Validity=CN=bar,OU=FOO,O=My Root,C=ZZ<br><br>
	* In this example only CN=bar,OU=foo,O=my root,C=ZZ is used.<br>
	 * 	Note: The DN defined as "subject" in the [MyToken] section overrides these parameters.
	 */
	public static final String NAME_TOKEN_CERT_SUBJECT = "Subject";
	/** The distinguished validity used for generating certificates.<br>
	 * A numeric value (in days) expected. Example : 365<br>
	 * Note: It is possible to define multiple Validity in several sections of the same configuration file.<br>
	 * In this case the first Validity read will be used.<br>
	 * Example :
	 * 	[MySec1]<br>
	 * 	Validity=365<br>
	 * 	<br>
	 * 	[MySec2]<br>
	 * 	Validity=365<br>
	 * 	<br>
	 * 	[MySec3]<br>
	 * 	Validity=365<br>
	 * In this example only the first validity is used.<br>
	 * Note: The DN defined as "validity" in the [MyToken] section overrides these parameters.
	 */
	public static final String NAME_TOKEN_CERT_VALIDITY = "Validity";
	/** The RSA key size.<br>
	 * A numeric value (in bit) expected. Example : 2048.<br>
	 * Note: It is possible to define multiple KeySize in several sections of the same configuration file.<br>
	 * In this case the first KeySize read will be used.<br>
	 * Example :
	 * 	[MySec1]<br>
	 * 	KeySize=1024<br>
	 * 	<br>
	 * 	[MySec2]<br>
	 * 	KeySize=512<br>
	 * 	<br>
	 * 	[MySec3]<br>
	 * 	KeySize=2048<br>
	 * In this example only the first KeySize is used.<br>
	 * It is possible to define multiple Validity in several sections of the same configuration file.
	 * In this case the first key size read will be used.<br>
	 * Example :
	 * 	[MySec1]<br>
	 * 	Validity=365<br>
	 * 	<br>
	 * 	[MySec2]<br>
	 * 	Validity=365<br>
	 * 	<br>
	 * 	[MySec3]<br>
	 * 	Validity=365<br>
	 * In this example only the first validity is used.<br>
	 * Note: The key size defined as "KeySize" in the [MyToken] section overrides these parameters.
	 */
	public static final String NAME_TOKEN_RSA_KEY_SIZE = "KeySize";
	/** This extension defines the purpose of the key contained in the certificate.<br>
	 * This field is made of a comma separated string with some or all of the following value:<br>
	 * <ul>
	 * <li>digitalSignature</li>
	 * <li>keyEncipherment</li>
	 * <li>nonRepudiation</li>
	 * <li>dataEncipherment</li>
	 * <li>keyAgreement</li>
	 * <li>keyCertSign</li>
	 * <li>crlSign</li>
	 * <li>encipherOnly</li>
	 * <li>decipherOnly</li></ul>
	 * Note: The key usage defined in the [MyToken] section overrides these parameters.<br>
	 * See <a href="http://www.ietf.org/rfc/rfc5280.txt">http://www.ietf.org/rfc/rfc5280.txt</a> Section 4.2.1.3 for more information.
	 */
	public static final String NAME_TOKEN_KEY_USAGE = "KeyUsage";
	public static final String KEY_USAGE_DIGITAL_SIGNATURE = "digitalSignature";
	public static final String KEY_USAGE_KEY_ENCIPHERMENT = "keyEncipherment";
	public static final String KEY_USAGE_NON_REPUDIATION = "nonRepudiation";
	public static final String KEY_USAGE_DATA_ENCIPHERMENT = "dataEncipherment";
	public static final String KEY_USAGE_KEY_AGREEMENT = "keyAgreement";
	public static final String KEY_USAGE_KEY_CERT_SIGN = "keyCertSign";
	public static final String KEY_USAGE_CRL_SIGN = "crlSign";
	public static final String KEY_USAGE_ENCIPHER_ONLY = "encipherOnly";
	public static final String KEY_USAGE_DECIPHER_ONLY = "decipherOnly";
	/** This extension indicates one (or more) purposes for which the certified public key may be used,<br>
	 * in addition to, or in place of, the basic purposes indicated in the key usage extension.<br>
	 * This field is made of a comma separated string with some or all of the following value:<br>
	 * <ul>
	 * <li>any</li>
	 * <li>sslServerAuth</li>
	 * <li>sslClientAuth</li>
	 * <li>codeSigning</li>
	 * <li>emailProtection</li>
	 * <li>timeStamping</li>
	 * <li>ocspSigning</li>
	 * <li>smartCardLogon</li>
	 * <li>ipsecUser ?</li>
	 * <li>ipsecTunnel ?</li>
	 * <li>ipsecEndSystem ?</li></ul>
	 * Note: The key usage defined in the [MyToken] section overrides these parameters.<br>
	 * See <a href="http://www.ietf.org/rfc/rfc5280.txt">http://www.ietf.org/rfc/rfc5280.txt</a> Section 4.2.1.12 for more information.
	 */
	public static final String NAME_TOKEN_EXT_KEY_USAGE = "ExtKeyUsage";
	public static final String EXT_KEY_USAGE_ANY = "any";
	public static final String EXT_KEY_USAGE_SSL_SERVER_AUTH = "sslServerAuth";
	public static final String EXT_KEY_USAGE_SSL_CLIENT_AUTH = "sslClientAuth";
	public static final String EXT_KEY_USAGE_CODE_SIGNING = "codeSigning";
	public static final String EXT_KEY_USAGE_EMAIL_PROTECTION = "emailProtection";
	public static final String EXT_KEY_USAGE_TIMESTAMPING = "timeStamping";
	public static final String EXT_KEY_USAGE_OCSP_SIGNING = "ocspSigning";
	public static final String EXT_KEY_USAGE_SMART_CARD_LOGON = "smartCardLogon";
	public static final String EXT_KEY_USAGE_IPSEC_USER = "ipsecUser";
	public static final String EXT_KEY_USAGE_IPSEC_TUNNEL = "ipsecTunnel";
	public static final String EXT_KEY_USAGE_IPSEC_END_SYSTEM = "ipsecEndSystem";
	/**
	 * The same text, "Cryptosystem", is also used as a key name in [MyToken]. The getJCEProvider
	 * methods use this section as their fallback.
	 */
	public static final String SECTION_CRYPTOSYSTEM = "Cryptosystem";
	/** The cryptosystem section <i>Label</i> parameter name.<br>
	 * A string value expected.<br>
	 * The Cryptosystem Label property is used to identify a cryptosystem.
	 */
	public static final String NAME_CRYPTOSYSTEM_LABEL = "Label";
	/** The cryptosystem section <i>Type</i> parameter name.<br>
	 * A string value expected.
	 */
	public static final String NAME_CRYPTOSYSTEM_TYPE = "Type";
	/** The cryptosystem section PKCS#11 library file name.<br>
	 * A string value expected.
	 */
	public static final String NAME_CRYPTOSYSTEM_P11_LIB = "PKCS11Library";
	/** The cryptosystem section multithread parameter name.<br>
	 * A boolean value expected.
	 */
	public static final String NAME_CRYPTOSYSTEM_MTHREAD = "Multithread";
	public static final String NAME_JCE_PROVIDER_CLASS = "JCEProviderClass";
	public static final String NAME_JCE_PROVIDER_ARGUMENT = "JCEProviderArgument";
	public static final String NAME_LICENSE_SERVER = "Server";
	public static final String NAME_LICENSE_DIR = "Dir";
	public static final String SECTION_LICENSE = "License";
	public static final String NAME_LICENSE_ADDRESS = "BindAddress";
	public static final String NAME_LICENSE_PORT = "Port";
	public static final String NAME_LICENSE_TMP = "TmpDir";
	public static final String NAME_SSL_SERVER_CERT_VALIDATE = "SSLValidateCert";
	public static final String NAME_SSL_CLIENT_TOKEN_NAME = "SSLClientTokenName";
	public static final String NAME_SSL_CLIENT_CRYPTOSYSTEM = "SSLClientCryptosystem";
	/**
	 * This is the HTTP-section key read by getSSLCipherSuites. It differs from the SSL and SSH
	 * "cipherSuites" keys.
	 */
	private static final String NAME_SLL_CIPHER_SUITES = "SSLCipherSuites";
	public static final String SSH_X509_AUTH_METHOD = "x509";
	public static final String SSH_PUBLIC_KEY_AUTH_METHOD = "publickey";
	public static final String KNOWN_HOSTS_FILE_NAME = "known_hosts";
	public static final String AUTHORIZED_KEYS_FILE_NAME = "authorized_keys";
	/**
	 * This separator is platform-dependent, taken from the JVM at class load.
	 */
	public static final String NEWLINE = System.getProperty("line.separator");
	public static final String AS2_SECTION_NAME = "AS2";
	public static final String AS2_QOP_NAME = "MessageQOP";
	public static final String AS2_HASH_ALG_NAME = "HashingAlgorithm";
	public static final String AS2_ENCR_ALG_NAME = "EncryptionAlgorithm";
	public static final String AS2_COMPR_LEVEL_NAME = "CompressionLevel";
	// Trace
	private static DSTrc trc = DSLogFactory.getTrc("F_DSCONFIG", DSConfig.class);
	// singleton
	private volatile static DSConfig singleton = null;
	// the unique identifier for vm instance
	private static Long vmId;

	/** Static initializer. Register that can be updated. */
	static {
		registerForUpdate(DSConfig.class);
		// vmId is set once per class load and is the value substituted for $PID. Every trace file
		// name built in this JVM therefore shares it, and it also survives resetInstance.
		vmId = new Long(System.currentTimeMillis());
	}

	/**  default constructor. */
	protected DSConfig() {
	}

	/**
	 * Hidden constructor.
	 * @param dsMap The HashMap containing the default values.
	 */
	protected DSConfig(HashMap dsMap) {
		// This passes null as the ini file name and supplies only the defaults map. It is used by
		// the second pass of getInstance when no file name is given.
		super(null, dsMap);
	}

	/**
	 * Hidden constructor.
	 * @param iniFile The ini file to manage.
	 */
	protected DSConfig(String iniFile) {
		super(iniFile);
	}

	/**
	 * Hidden constructor.
	 * @param iniFile The ini file to manage.
	 * @param dsMap The HashMap containing the default values.
	 */
	protected DSConfig(String iniFile, HashMap dsMap) {
		super(iniFile, dsMap);
	}

	/** Implements the singleton pattern to reach the DSConfig.<br>
	 * This call is equivalent to invoking: return getInstance(null);.
	 * @return The singleton.
	 * @see DSConfigurationManager
	 * @see DSConfig	 */
	public static DSConfig getInstance() {
		return getInstance(null);
	}

	/**
	 * Implements the singleton pattern to reach the DSConfig. Only the first call to getInstance will set the iniFile value.<br>
	 * In fact , once singleton has been created, its value modification is not permitted. Overwriting values will be ignored.
	 * If the SPAZIO environment variable is set, the CDB and PWDDB type defaults are set to Legacy.
	 *  @param iniFile iniFile the ini file name to manage.
	 * @return The singleton.	 * @see DSConfigurationManager
	 */
	public static DSConfig getInstance(String iniFile) {
		// The singleton is built in two passes. The first instance reads the ini file so that
		// logging can be set up and its defaults map obtained. The second instance is built from
		// those defaults with any SPAZIO overrides applied, and it is the one callers keep.
		if (singleton == null) {
			// This code does not make an unnecessary synchronisation every time getInstance() is called. Instead, it synchronizes the setting of singleton only if we detect that it is null.
			// We also use volatile to ensure that this singleton instance is read and written properly, when used with multiple threads.
			synchronized (DSConfig.class) {
				if (singleton == null) {
					// A null or empty file name both select the no-argument constructor. The same
					// test is repeated for the second pass, so both passes use the same source.
					DSConfig firstPass;
					if (null != iniFile && iniFile.length() > 0) {
						firstPass = new DSConfig(iniFile);
					} else {
						firstPass = new DSConfig();
					}
					//init log level
					DSLogFactory.initLog4J(firstPass.getProperty("Trace", "MaxSize"), firstPass.getProperty("Trace", "MaxFiles"), firstPass.getTrcFile(), firstPass.getProperty("Trace", "TraceLevel"), firstPass.getBooleanProperty("Trace", "TraceFlush"), vmId);
					String spazioPath = null;
					// The defaults taken from the first instance are changed here and passed to
					// the constructor of the final instance. Any override must be put into this
					// map before that constructor runs.
					HashMap dsmap = firstPass.getDefaults(); //gets the defaults		
					try {
						// A failure to read SPAZIO is only traced and is treated as if the
						// variable were unset, so the Legacy defaults are not applied.
						spazioPath = DSReadEnv.getEnv("SPAZIO");
					} catch (IOException io) {
						if (trc.isErrorEnabled()) {
							trc.error("Unable to retrive environment variable", io);
						}
					}
					// if SPAZIO is set
					if (spazioPath != null && spazioPath.length() > 0) {
						//set the CDB and PWDDB type defaults to Legacy
						if (trc.isDebugEnabled()) {
							trc.debug("Set CDB Type and PWD TYPE defaults to Legacy");
						}
						// Default keys are the lower-cased section and name joined by a dot, so
						// these two entries are "cdb.type" and "pwddb.type". A key written in
						// another case would not match these entries.
						dsmap.put(SECTION_CDB.toLowerCase() + "." + NAME_CDB_TYPE.toLowerCase(), CDB_TYPE_LEGACY);
						dsmap.put(SECTION_PWDDB.toLowerCase() + "." + NAME_PWDDB_TYPE.toLowerCase(), PWDDB_TYPE_LEGACY);
					}
					if (null != iniFile && iniFile.length() > 0) {
						// This builds the final instance from the same file plus the adjusted
						// defaults.
						singleton = new DSConfig(iniFile, dsmap);
					} else {
						singleton = new DSConfig(dsmap);
					}

				}
			}
		}
		return singleton;
	}

	/**
	 * Reset the singleton.
	 */
	public static void resetInstance() {
		// Only the reference is cleared. The next getInstance rereads the configuration and
		// initialises logging again, while callers holding the old instance keep using it.
		synchronized (DSConfig.class) {
			singleton = null;
		}
	}

	/** Gets the trace file name as it is provided in the dstk.ini.<br>
	 * This method substitutes all occurrence of <b>$PID</b> and <b>$TID</b> in order to
	 * have unique trace file names by java virtual machine, the java PID,
	 * and/or by thread, the java TID.
	* @return The trace file name (full path).	* @see #getProperty(String, String)
	*/
	public String getTrcFile() {
		return getTrcFile(getProperty(SECTION_TRACE, NAME_TRACE_FILE));
	}

	/** Gets the trace file name of the trace file name parameter passed in input.<br>
	 * This method substitutes all occurrence of <b>$PID</b> and <b>$TID</b> in order to
	 * have unique trace file names by java virtual machine, the java PID,
	 * and/or by thread, the java TID.
	* @param traceFile The tracefile name specified as "abc/def/ghj_$PID_$TID".
	* @return The trace file name (full path).	*/
	public String getTrcFile(String traceFile) {
		// traceFile must not be null. The string is copied before the two replacements are made on
		// it.
		String ret = new String(traceFile);
		// The dollar sign is escaped because replaceAll takes a regular expression, in which "$"
		// would otherwise be an end-of-input anchor.
		ret = ret.replaceAll("\\$PID", vmId.toString());
		// $TID is replaced by the calling thread's name, not by a numeric id, so the same ini
		// value gives a different file for each thread. With vmId 123456 and thread "main",
		// "log/trc_$PID_$TID" becomes "log/trc_123456_main".
		ret = ret.replaceAll("\\$TID", Thread.currentThread().getName());
		return ret;
	}

	/** Gets the value(s) associated to a NAME in a section.
	* Returns NULL whenever the value is not found or the
	* name given is null.<br>
	* This call is case insensitive for both name and section
	* access. Sections and names can be found in this class
	* as string constants.<br>
	 * Example:<br>
	 * <BR>
	* [MySection]:MyName = val1<br>
	* [MySection]:MyName = val2<br>
	* <BR>
	* And call getProperties("MySection", "myName"), the method will return a HashMap which contains the 2 values.
	 * @param section The section name whereby find the parameter.
	* @param name The parameter name to look for.
	 * @return The HashMap which contains the parameter value(s).
	 * @see DSConfigurationManager#getProperties(String, String)
	 * @see #getProperty
	 */
	@Override
	public HashMap getProperties(String section, String name) {
		HashMap propVal = null;
		try {
			// A syntax error is traced and swallowed, so callers get null for a malformed file
			// just as for a missing value.
			propVal = super.getProperties(section, name);
		} catch (DSConfigurationSyntaxException e) {
			if (trc.isErrorEnabled()) {
				trc.error("Unable to get property value", e);
			}
		}
		return propVal;
	}

	/** Finds a property by its key value.
	* <p>This tries to find a property for the key given, which
	* must be in the format <b>[section].[name]</b>,
	* taking its value to be the remainder of the key after the '.' character.</p>
	* @param key The key formatted as [section].[name] with the section and name separated by a '.' character.
	* @return The property value found for the provided key or NULL if not found
	* or the key given is null.<br><br>
	* Example: call <i>getProperty(SECTION_MYTOKEN + "." + NAME_TOKEN_NAME)</i> the method will return the value associated to the [MyToken]:Name parameter<br>
	 * @see DSConfigurationManager#getProperty(String, String)
	 * @see #getProperties
	 */
	@Override
	public String getProperty(String key) {
		String propVal = null;
		try {
			// As in getProperties, a syntax error is traced and turned into a null result.
			propVal = super.getProperty(key);
		} catch (DSConfigurationSyntaxException e) {
			if (trc.isErrorEnabled()) {
				trc.error("Unable to get property value", e);
			}
		}
		return propVal;
	}

	/** Gets the crl path.
	* This call is equivalent of getProperty(SECTION_CDB, NAME_CDB_CRL_PATH);
	* @return The crl path.	*/
	public String getCRLPath() {
		return getProperty(SECTION_CDB, NAME_CDB_CRL_PATH);
	}

	/** Gets the path from the DSTK_VAR environment variable.
	* @return The path.	*/
	public String getVarPath() {
		if (trc.isCallEnabled()) {
			trc.call("getVarPath");
		}
		String env = "";
		try {
			// If reading DSTK_VAR fails, the empty string is returned and the failure is only
			// traced.
			env = DSReadEnv.getEnv("DSTK_VAR");
		} catch (IOException e) {
			if (trc.isErrorEnabled()) {
				trc.error("Unable to retrive environment variable", e);
			}
		}
		if (trc.isCallEnabled()) {
			trc.ret("getVarPath", env);
		}
		return env;
	}

	/**
	 * Get the cryptosystem section name associated to the [MyToken] cryptosystem label.
	 * @return The cryptosystem section name, or null if not found.
	 */
	public String getCustomCryptosystemSection() {
		String label = getProperty(SECTION_MYTOKEN, NAME_CRYPTOSYSTEM);
		return label == null ? null : getCustomCryptosystemSection(label);
	}

	/**
	 * Get the cryptosystem section name associated to a specific cryptosystem label.
	 * @param label the cryptosystem label.
	 * @return Return the cryptosystem section name associated to label.
	 * return null if not found
	 */
	public String getCustomCryptosystemSection(String label) {
		// Each entry maps a "section.name" key to its Label value. The first entry whose value
		// equals the label, ignoring case, wins. HashMap iteration order is not defined, so if two
		// sections share a label either one may be returned. label must be non-null.
		HashMap cryptosystems = getProperties("Cryptosystem*", NAME_CRYPTOSYSTEM_LABEL);
		if (cryptosystems == null) {
			return null;
		}
		String myCryptosystemSection = null;
		Iterator iter = cryptosystems.entrySet().iterator();
		Map.Entry entry;
		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();
			if (label.equalsIgnoreCase((String) entry.getValue())) {
				myCryptosystemSection = (String) entry.getKey();
				break;
			}
		}
		if (myCryptosystemSection != null) {
			// keep only the section part of the key
			int index = myCryptosystemSection.indexOf('.');
			if (index > 0) {
				myCryptosystemSection = myCryptosystemSection.substring(0, index);
			}
		}
		return myCryptosystemSection;
	}

	/** Gets the JCE the Provider class for the current cryptosystem.
	 * Gets the properties
	 * @return The JCE provider class.
	 * @exception DSNoSuchProviderException The provider class is not found.
	 */
	public Class getJCEProviderClass() throws DSNoSuchProviderException {
		return getJCEProviderClass(SECTION_CRYPTOSYSTEM);
	}

	/** Gets the JCE the Provider class for the current cryptosystem.
	* Gets the properties
	* @param cryptosystemSection The cryptosystem you want to get class
	* @return The JCE provider class.
	* @exception DSNoSuchProviderException The provider class is not found.
	*/
	public Class getJCEProviderClass(String cryptosystemSection) throws DSNoSuchProviderException {
		// A missing or empty class name in the given section falls back to the generic
		// [Cryptosystem] section. If neither sets it, providerClassName stays null and
		// Class.forName throws NullPointerException instead of DSNoSuchProviderException.
		String providerClassName = getProperty(cryptosystemSection, NAME_JCE_PROVIDER_CLASS);
		if (providerClassName == null || providerClassName.length() <= 0) {
			providerClassName = getProperty(SECTION_CRYPTOSYSTEM, NAME_JCE_PROVIDER_CLASS);
		}
		try {
			return Class.forName(providerClassName);
		} catch (ClassNotFoundException e) {
			throw new DSNoSuchProviderException(e, -532676608, 1744, DSMessages.format("DSTK0039", providerClassName));
		}
	}

	/** Gets the properties
	 * @return The JCE provider argument.
	 */
	public String getJCEProviderArgument() {
		return getJCEProviderArgument(SECTION_CRYPTOSYSTEM);
	}

	/** Gets the properties
	 * @param cryptosystemSection The cryptosystem section name.
	 * @return The JCE provider argument.
	 */
	public String getJCEProviderArgument(String cryptosystemSection) {
		// Same fallback as the provider class: the generic [Cryptosystem] value is used when the
		// section's own value is missing or empty. The result is null when neither is set.
		String providerArgument = getProperty(cryptosystemSection, NAME_JCE_PROVIDER_ARGUMENT);
		if (providerArgument == null || providerArgument.length() <= 0) {
			providerArgument = getProperty(SECTION_CRYPTOSYSTEM, NAME_JCE_PROVIDER_ARGUMENT);
		}
		return providerArgument;
	}

	/**
	 * Get the HTTP timeout value.
	 * @return the value of the HTTP timeout.
	 */
	public int getHttpTimeout() {
		// The value must be present and numeric: a missing or non-integer Timeout makes parseInt
		// throw NumberFormatException.
		return Integer.parseInt(getProperty(SECTION_HTTP, "Timeout"));
	}

	/**
	 * Get the license server
	 * @return The license server address
	 */
	public String getServerLicense() {
		return getProperty(SECTION_LICENSE, NAME_LICENSE_SERVER);
	}

	public boolean isSSLCertificateValidationEnabled() {
		return getBooleanProperty(SECTION_HTTP, NAME_SSL_SERVER_CERT_VALIDATE);
	}

	/**
	 * Get the SSL client token name
	 * @return The SSL client token name
	 */
	public String getSSLClientTokenName() {
		return getProperty(SECTION_HTTP, NAME_SSL_CLIENT_TOKEN_NAME);
	}

	/**
	 * Get the SSL client cryptosystem
	 * @return The SSL client cryptosystem
	 */
	public String getSSLClientCryptosystem() {
		return getProperty(SECTION_HTTP, NAME_SSL_CLIENT_CRYPTOSYSTEM);
	}

	/**
	 * HTTP SLL.
	 * @return List of SSL Cipher Suites
	 */
	public String[] getSSLCipherSuites() {
		String cipherSuites = getProperty(SECTION_HTTP, NAME_SLL_CIPHER_SUITES);
		if (cipherSuites != null && cipherSuites.length() != 0) {
			// StringTokenizer drops empty tokens and does not trim, so "a,,b" gives two entries
			// and "a, b" gives "a" and " b". An unset or empty value returns null rather than an
			// empty array.
			StringTokenizer stok = new StringTokenizer(cipherSuites, ",");
			int numTokens = stok.countTokens();
			String[] cipherSuitesArr = new String[numTokens];
			int i = 0;
			while (stok.hasMoreTokens()) {
				cipherSuitesArr[i] = stok.nextToken();
				i++;
			}
			return cipherSuitesArr;
		}
		return null;
	}

	/**
	 * @return client authentication method.
	 */
	public int getSSHClientAuthMethod() {
		// The value is read through the singleton, not through this instance. It is lower-cased
		// because the "x509" and "publickey" tests below are case-sensitive. A missing clientAuth
		// value makes toLowerCase throw NullPointerException.
		String sshClientAuth = DSConfig.getInstance().getProperty(SECTION_SSH, NAME_SSH_CLIENTAUTH);
		return getSSHAuthMethod(sshClientAuth.toLowerCase());
	}

	/**
	 * @return server authentication method.
	 */
	public int getSSHServerAuthMethod() {
		// Same as the client variant but for serverAuth. A missing value throws
		// NullPointerException at toLowerCase.
		String sshServerAuth = DSConfig.getInstance().getProperty(SECTION_SSH, NAME_SSH_SERVERAUTH);
		return getSSHAuthMethod(sshServerAuth.toLowerCase());
	}

	// returns 0 for none, 1 for publickey, 2 for x509, 3 for both
	private int getSSHAuthMethod(String authMethod) {
		if (trc.isCallEnabled()) {
			trc.call("getSSHAuthMethod");
		}
		// The result works as two bits, with 1 for publickey and 2 for x509, so 3 means both.
		// isSSHX509ServerAuthActive and isSSHPublicKeyServerAuthActive depend on this encoding.
		int ret = 0;
		try {
			// A method is looked for only when the inherited boolean check on the comma-separated
			// value succeeds; otherwise the result stays 0 (none).
			if (getBooleanProperty(authMethod, ',', 0)) {
				// These are substring tests on the whole value, so any text containing "x509" or
				// "publickey" counts. For example, a value holding both gives 3, and one holding
				// neither gives 1.
				boolean hasX509 = authMethod.indexOf(SSH_X509_AUTH_METHOD) >= 0;
				boolean hasPublicKey = authMethod.indexOf(SSH_PUBLIC_KEY_AUTH_METHOD) >= 0;
				if (hasPublicKey && hasX509) {
					ret = DSConstants.SSH_AUTH_METHOD_X509_PUBLIC_KEY;
				} else if (hasPublicKey) {
					ret = DSConstants.SSH_AUTH_METHOD_PUBLIC_KEY;
				} else if (hasX509) {
					ret = DSConstants.SSH_AUTH_METHOD_X509;
				} else {
					// default fall back system
					ret = DSConstants.SSH_AUTH_METHOD_PUBLIC_KEY;
				}
			}
		} finally {
			if (trc.isCallEnabled()) {
				trc.ret("getSSHAuthMethod", new Integer(ret));
			}
		}
		return ret;
	}

	/**
	 * @return the SSH token name.
	 */
	public String getSSHTokenName() {
		return getProperty(SECTION_SSH, NAME_SSH_TOKEN_NAME);
	}

	/**
	 * @return the SSH Server authentication method is active
	 */
	public boolean isSSHServerAuthActive() {
		// Any method other than 0 (none) counts as active.
		return (getSSHServerAuthMethod() != 0);
	}

	/**
	 * @return the SSH Server authentication method is active
	 */
	public boolean isSSHX509ServerAuthActive() {
		int sshServerAuthMethod = getSSHServerAuthMethod();
		// True for x509 alone (2) or both (3).
		return (sshServerAuthMethod == DSConstants.SSH_AUTH_METHOD_X509) || (sshServerAuthMethod == DSConstants.SSH_AUTH_METHOD_X509_PUBLIC_KEY);
	}

	/**
	 * @return the SSH Server authentication method is active
	 */
	public boolean isSSHPublicKeyServerAuthActive() {
		int sshServerAuthMethod = getSSHServerAuthMethod();
		// True for publickey alone (1) or both (3).
		return (sshServerAuthMethod == DSConstants.SSH_AUTH_METHOD_PUBLIC_KEY) || (sshServerAuthMethod == DSConstants.SSH_AUTH_METHOD_X509_PUBLIC_KEY);
	}

	/**
	 * @return the file representing the authorized_keys file
	 */
	public File getSSHAuthorizedKeysFile() {
		// StringBuilder appends a null path as the text "null", so an unset PKUsrPath gives the
		// file "null/authorized_keys".
		return new File(new StringBuilder().append(getProperty(SECTION_CDB, NAME_CDB_PKUSR_PATH)).append("/").append(AUTHORIZED_KEYS_FILE_NAME).toString());
	}

	/**
	 * @return the file representing the known_hosts file
	 */
	public File getSSHKnownHostsFile() {
		// An unset PKHostPath gives the file "null/known_hosts" for the same reason.
		return new File(new StringBuilder().append(getProperty(SECTION_CDB, NAME_CDB_PKHOST_PATH)).append("/").append(KNOWN_HOSTS_FILE_NAME).toString());
	}
}
