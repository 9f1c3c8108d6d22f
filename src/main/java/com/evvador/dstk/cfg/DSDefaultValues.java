/*
 * Builds, once per instance, a table of configuration defaults under keys such as "CDB.CDBName".
 * For each key it prefers the value written for the detected operating system over the generic
 * "multi" value, and a listed environment variable can replace the default. Two static arrays hold
 * the data as flat pairs of "<OS section>|<key>" and value, and each array ends with a null pair.
 * The constructor fills the table in two passes: first it works out which environment variable
 * belongs to each key, then it reads the defaults and applies those variables. Callers walk the
 * keys with hasMoreKeys and getNextKey, which share one enumeration, and read values with
 * getValue; values keep their "&Section.Key&", "%VAR%" and "$PID" markers exactly as written.
 */
package com.evvador.dstk.cfg;

import com.evvador.dstk.utils.DSReadEnv;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class DSDefaultValues  {
    /**
     * Section prefix for entries that apply on any OS. It is also the section chosen when os.name
     * matches none of the specific platforms, so on such systems only the generic entries are
     * used.
     */
    private static final String MULTIPLATFORM_OS_NAME		= "multi";
    /**
     * Maps a key with its OS prefix removed, for example "Trace.MaxFiles", to its resolved value
     * string. It is filled only by createDefaultsCache and holds one value per key.
     */
    private Hashtable	 	defaults = new Hashtable();
    /**
     * Enumeration over the keys of defaults. It is created on the first call to hasMoreKeys or
     * getNextKey and is never reset, so each instance offers a single pass over its keys.
     */
    private Enumeration 	keys		= null;

    public DSDefaultValues()
    {
	// The table is complete once the constructor returns, and environment variables are read only
	// here. Later changes to them are not seen by this instance.
	createDefaultsCache();
    }

    // Default values, as pairs of "<OS section>|<key>" and value.
    private static final String []cfgDefaults = {

	// cryptosystem section defaults
	MULTIPLATFORM_OS_NAME + "|cryptosystem.Label",			"TOKSOFT",
	MULTIPLATFORM_OS_NAME + "|cryptosystem.SMLibrary",		"",
	MULTIPLATFORM_OS_NAME + "|cryptosystem.SMLibEntry",		"SM_GetFunctionList",
	MULTIPLATFORM_OS_NAME + "|cryptosystem.Type",			"I.D.S.",
	MULTIPLATFORM_OS_NAME + "|cryptosystem.DefaultToken",           "",
	MULTIPLATFORM_OS_NAME + "|cryptosystem.Multithread",		"true",
	MULTIPLATFORM_OS_NAME + "|cryptosystem.Validity",		"&MyToken.Validity&",

	// PKCS-11 cryptosystem section defaults
	"cfg_hp_pa_risc"+"|cryptosystem.PKCS11Library",			"libdstk.sl",
	"cfg_hp_ia"+"|cryptosystem.PKCS11Library",			"libdstk.so",
	"cfg_os400"+"|cryptosystem.PKCS11Library",			"LIBCRYPTOK",
	"cfg_tandem"+"|cryptosystem.PKCS11Library",			"",
	"cfg_win32"+"|cryptosystem.PKCS11Library",			"dstk.dll",
	MULTIPLATFORM_OS_NAME + "|cryptosystem.PKCS11Library",	        "libdstk.so",

	MULTIPLATFORM_OS_NAME + "|cryptosystem.PKCS11LibEntry",	        "C_GetFunctionList",

	// javax.crypto cryptosystem section defaults
	MULTIPLATFORM_OS_NAME + "|cryptosystem.JCEProviderClass",       "org.bouncycastle.jce.provider.BouncyCastleProvider",

	// Advanced options
	MULTIPLATFORM_OS_NAME + "|cryptosystem.cryptosystemPosition",	"-1",
	MULTIPLATFORM_OS_NAME + "|cryptosystem.KeyID",				"",

	// Log section defaults
	"cfg_os400"+ "|Trace.TraceFile",				"/IDS/DSTK/log/dstk-$PID.trc",
	"cfg_tandem"+ "|Trace.TraceFile",				"DSTK$PID",
	"cfg_win32"+ "|Trace.TraceFile",				"%DSTK_VAR%\\log\\dstk-%USERNAME%-$PID.trc",
	MULTIPLATFORM_OS_NAME + "|Trace.TraceFile",		        "%DSTK_VAR%/log/dstk-%USER%-$PID.trc",
	"cfg_tandem"+ "|Trace.TraceLevel",				"-3",
	MULTIPLATFORM_OS_NAME + "|Trace.TraceLevel",		        "-3",
	"cfg_tandem|Trace.TraceFlush",					"true",
	MULTIPLATFORM_OS_NAME + "|Trace.TraceFlush",		        "true",
	MULTIPLATFORM_OS_NAME + "|Trace.MaxFiles",			"10",
	MULTIPLATFORM_OS_NAME + "|Trace.MaxSize",			"10Mb",

	// CDB section defaults
	"cfg_os400"+ "|CDB.CDBName",					"/IDS/DSTK/dat/cdb",
	"cfg_tandem"+ "|CDB.CDBName",					"CDB",
	"cfg_win32"+ "|CDB.CDBName",					"%DSTK_VAR%\\dat\\cdb",
	MULTIPLATFORM_OS_NAME + "|CDB.CDBName",				"%DSTK_VAR%/dat/cdb",
	"cfg_tandem"+ "|CDB.CApath",					"&CDB.CDBName&",
	MULTIPLATFORM_OS_NAME + "|CDB.CApath",				"&CDB.CDBName&",
	MULTIPLATFORM_OS_NAME + "|CDB.Certpath",	                "&CDB.CDBName&/usr",
	MULTIPLATFORM_OS_NAME + "|CDB.Revpath",		                "&CDB.CDBName&/rev",
	MULTIPLATFORM_OS_NAME + "|CDB.CRLpath",		                "&CDB.CDBName&/crl",
	MULTIPLATFORM_OS_NAME + "|CDB.PKHostPath",		        "&CDB.CDBName&/pkhost",
	MULTIPLATFORM_OS_NAME + "|CDB.PKUsrPath",		        "&CDB.CDBName&/pkusr",
	MULTIPLATFORM_OS_NAME + "|CDB.CRLUrl",				"",
	MULTIPLATFORM_OS_NAME + "|CDB.CRLTimeout",		        "3600",
	MULTIPLATFORM_OS_NAME + "|CDB.JKSName",			        "&CDB.CDBName&.jks",
	MULTIPLATFORM_OS_NAME + "|CDB.PGPName",			        "&CDB.CDBName&.gpg",
	MULTIPLATFORM_OS_NAME + "|CDB.Lock",				"1",
	MULTIPLATFORM_OS_NAME + "|CDB.Type",				"dir",
	MULTIPLATFORM_OS_NAME + "|CDB.Check",				"legacy",

	// PWDDB section defaults
	"cfg_os400"+ "|PWDDB.PWDFile",					"/etc/db.pwd",
	"cfg_tandem"+ "|PWDDB.PWDFile",					"DBPWD",
	"cfg_win32"+ "|PWDDB.PWDFile",					"%SystemRoot%\\SYSTEM32\\db.pwd",
	MULTIPLATFORM_OS_NAME + "|PWDDB.PWDFile",		        "/etc/db.pwd",
	MULTIPLATFORM_OS_NAME + "|PWDDB.Type",		                "v3",
	MULTIPLATFORM_OS_NAME + "|PWDDB.Cache",		                "false",

	// MyToken section defaults
	"cfg_win32"+ "|MyToken.Name",					"%0x0005%\\token.sdb",
	MULTIPLATFORM_OS_NAME + "|MyToken.Name",		        "%HOME%/.dstk/token.sdb",
	MULTIPLATFORM_OS_NAME + "|MyToken.Cryptosystem",		"&cryptosystem.Label&",
	MULTIPLATFORM_OS_NAME + "|MyToken.Subject",		        "CN=SampleTest;OU=Test;O=SampleOrg",
	MULTIPLATFORM_OS_NAME + "|MyToken.KeyUsage",		        "digitalSignature,keyEncipherment,nonRepudiation",
	MULTIPLATFORM_OS_NAME + "|MyToken.ExtKeyUsage",		        "any",
	MULTIPLATFORM_OS_NAME + "|MyToken.KeySize",		                "2048",
	MULTIPLATFORM_OS_NAME + "|MyToken.Validity",		        "365",
	MULTIPLATFORM_OS_NAME + "|MyToken.KeyID",		                "&cryptosystem.KeyID&",

	// PAM section defaults
	MULTIPLATFORM_OS_NAME + "|PAM.Method",                          "none",

	// CRL section defaults
	MULTIPLATFORM_OS_NAME + "|CRL.dpRatio",                         "10",
	MULTIPLATFORM_OS_NAME + "|CRL.Update",                          "true",

	// CRL scheduler
	MULTIPLATFORM_OS_NAME + "|CRLSCHEDULE.default",                 "0 0 23 ? * SAT",
	MULTIPLATFORM_OS_NAME + "|CRLSCHEDULE.purge",                   "0 0 0 ? * SUN",

	// Config
	MULTIPLATFORM_OS_NAME + "|Config.Cache",        "true",


	// DSTK License Server
	MULTIPLATFORM_OS_NAME + "|License.Server", "%DSTK_VAR%/license/dstk.sl",
	MULTIPLATFORM_OS_NAME + "|License.BindAddress", "0.0.0.0",
	MULTIPLATFORM_OS_NAME + "|License.Port", "8081",
	"cfg_win32" + "|License.TmpDir", "%DSTK_VAR%\\tmp",
	MULTIPLATFORM_OS_NAME + "|License.TmpDir", "%DSTK_VAR%/tmp",
	"cfg_win32" + "|License.KeystoreDir", "%DSTK_VAR%\\sdb",
	MULTIPLATFORM_OS_NAME + "|License.KeystoreDir", "%DSTK_VAR%/sdb",


	// DSTK Security Levels
	// HIGH SECURITY LEVEL
	MULTIPLATFORM_OS_NAME + "|STRONG_SECURITY.Protocol", "X509",
	MULTIPLATFORM_OS_NAME + "|STRONG_SECURITY.Way", "3",
	MULTIPLATFORM_OS_NAME + "|STRONG_SECURITY.Cypher", "AES256_CTR",
	MULTIPLATFORM_OS_NAME + "|STRONG_SECURITY.MAC", "SHA-512",
	MULTIPLATFORM_OS_NAME + "|STRONG_SECURITY.Compressor", "ZLIB",

	// STANDARD SECURITY LEVEL
	MULTIPLATFORM_OS_NAME + "|STANDARD_SECURITY.Protocol", "X509",
	MULTIPLATFORM_OS_NAME + "|STANDARD_SECURITY.Way", "3",
	MULTIPLATFORM_OS_NAME + "|STANDARD_SECURITY.Cypher", "AES256_CTR",
	MULTIPLATFORM_OS_NAME + "|STANDARD_SECURITY.MAC", "SHA-1",
	MULTIPLATFORM_OS_NAME + "|STANDARD_SECURITY.Compressor", "ZLIB",

	// FAST LEVEL
	MULTIPLATFORM_OS_NAME + "|FAST_SECURITY.Protocol", "X509",
	MULTIPLATFORM_OS_NAME + "|FAST_SECURITY.Way", "3",
	MULTIPLATFORM_OS_NAME + "|FAST_SECURITY.Cypher", "RC4",
	MULTIPLATFORM_OS_NAME + "|FAST_SECURITY.MAC", "MD5",
	MULTIPLATFORM_OS_NAME + "|FAST_SECURITY.Compressor", "ZLIB",

	// NO SECURITY LEVEL
	MULTIPLATFORM_OS_NAME + "|COMPRESSION.Protocol", "NULL",
	MULTIPLATFORM_OS_NAME + "|COMPRESSION.Way", "1",
	MULTIPLATFORM_OS_NAME + "|COMPRESSION.Cypher", "NULL",
	MULTIPLATFORM_OS_NAME + "|COMPRESSION.MAC", "NULL",
	MULTIPLATFORM_OS_NAME + "|COMPRESSION.Compressor", "ZLIB",








	//Defaults for HTTP section
	MULTIPLATFORM_OS_NAME + "|HTTP.Timeout", "&DSTKES.Timeout&",
	MULTIPLATFORM_OS_NAME + "|HTTP.SSLValidateCert", "true",
	MULTIPLATFORM_OS_NAME + "|HTTP.SSLClientTokenName", "",
	MULTIPLATFORM_OS_NAME + "|HTTP.SSLClientCryptosystem", "",
	MULTIPLATFORM_OS_NAME + "|HTTP.SSLCipherSuites", "",

	// Defaults for HTTPD SECTION
	MULTIPLATFORM_OS_NAME + "|HTTPD.Fork", "true",
	MULTIPLATFORM_OS_NAME + "|HTTPD.Port", "&DSTKES.NativePort&",
	MULTIPLATFORM_OS_NAME + "|HTTPD.BindAddress", "127.0.0.1",
	MULTIPLATFORM_OS_NAME + "|HTTPD.LocalPort", "19730",
	MULTIPLATFORM_OS_NAME + "|HTTPD.MaxSessions", "65536",
	MULTIPLATFORM_OS_NAME + "|HTTPD.MaxPendingCommands", "0",
	MULTIPLATFORM_OS_NAME + "|HTTPD.MaxWaitingCommands", "1024",
	MULTIPLATFORM_OS_NAME + "|HTTPD.Timeout", "&DSTKES.Timeout&",
	MULTIPLATFORM_OS_NAME + "|HTTPD.SSL", "false",
	MULTIPLATFORM_OS_NAME + "|HTTPD.SSLCert", "",
	MULTIPLATFORM_OS_NAME + "|HTTPD.SSLKey", "",

	"cfg_win32" + "|HTTPD.RootDir", "%DSTK_VAR%\\www",
	MULTIPLATFORM_OS_NAME + "|HTTPD.RootDir", "%DSTK_VAR%/www",
	MULTIPLATFORM_OS_NAME + "|HTTPD.MimeTypes", "&DSTKES.MimeTypes&",
	MULTIPLATFORM_OS_NAME + "|HTTPD.TmpDir", "&DSTKES.TmpDir&",
	MULTIPLATFORM_OS_NAME + "|HTTPD.KeystoreDir", "&DSTKES.KeystoreDir&",
	MULTIPLATFORM_OS_NAME + "|HTTPD.Cryptosystem", "&DSTKES.Cryptosystem&",

	// DSTKES
	MULTIPLATFORM_OS_NAME + "|DSTKES.BindAddress", "0.0.0.0",
	MULTIPLATFORM_OS_NAME + "|DSTKES.Port", "8080",
	MULTIPLATFORM_OS_NAME + "|DSTKES.SslPort", "8443",
	MULTIPLATFORM_OS_NAME + "|DSTKES.NativePort", "8090",
	"cfg_win32" + "|DSTKES.TmpDir", "%DSTK_VAR%\\tmp",
	MULTIPLATFORM_OS_NAME + "|DSTKES.TmpDir", "%DSTK_VAR%/tmp",
	"cfg_win32" + "|DSTKES.KeystoreDir", "%DSTK_VAR%\\sdb",
	MULTIPLATFORM_OS_NAME + "|DSTKES.KeystoreDir", "%DSTK_VAR%/sdb",
	"cfg_win32" + "|DSTKES.MimeTypes", "%DSTK_VAR%\\dat\\mime.types",
	MULTIPLATFORM_OS_NAME + "|DSTKES.MimeTypes", "%DSTK_VAR%/dat/mime.types",
	MULTIPLATFORM_OS_NAME + "|DSTKES.ServicePort", "10099",
	MULTIPLATFORM_OS_NAME + "|DSTKES.MaxMemory", "262144", //In Kb -> 256Mb
	MULTIPLATFORM_OS_NAME + "|DSTKES.Cryptosystem", "&cryptosystem.Label&",
	MULTIPLATFORM_OS_NAME + "|DSTKES.Timeout", "120",

	// SSL section
	//defaults for SSL section
	MULTIPLATFORM_OS_NAME + "|SSL.ClientAuth", "true",
	MULTIPLATFORM_OS_NAME + "|SSL.ServerAuth", "true",
	MULTIPLATFORM_OS_NAME + "|SSL.AddRootCA", "true",
	MULTIPLATFORM_OS_NAME + "|SSL.TokenName", "&MyToken.Name&",
	MULTIPLATFORM_OS_NAME + "|SSL.Cryptosystem", "&MyToken.Cryptosystem&",
	MULTIPLATFORM_OS_NAME + "|SSL.ServerHostMatch", "true",
	MULTIPLATFORM_OS_NAME + "|SSL.PeerLog", "",
	MULTIPLATFORM_OS_NAME + "|SSL.PeerDir", "",
	MULTIPLATFORM_OS_NAME + "|SSL.KeyID",		        "&MyToken.KeyID&",


	//Defaults for SSH section
	MULTIPLATFORM_OS_NAME + "|SSH.ClientAuth", "true,publickey",
	MULTIPLATFORM_OS_NAME + "|SSH.ServerAuth", "true",
	MULTIPLATFORM_OS_NAME + "|SSH.TokenName", "&MyToken.Name&",
	MULTIPLATFORM_OS_NAME + "|SSH.Cryptosystem", "&MyToken.Cryptosystem&",
	MULTIPLATFORM_OS_NAME + "|SSH.ServerHostMatch", "true",
	MULTIPLATFORM_OS_NAME + "|SSH.PeerLog", "",
	MULTIPLATFORM_OS_NAME + "|SSH.PeerDir", "",
	MULTIPLATFORM_OS_NAME + "|SSH.KeyID",		        "&MyToken.KeyID&",


	// Defaults for EBICS section

	MULTIPLATFORM_OS_NAME + "|EBICS.ServerAuth", "true",
	MULTIPLATFORM_OS_NAME + "|EBICS.ClientAuth", "true",
	MULTIPLATFORM_OS_NAME + "|EBICS.ServerHostMatch", "true",
	MULTIPLATFORM_OS_NAME + "|EBICS.PeerLog", "",
	MULTIPLATFORM_OS_NAME + "|EBICS.PeerDir", "",

	// AUDIT section
	MULTIPLATFORM_OS_NAME + "|AUDIT.AuditFile", "", //No file by default
	MULTIPLATFORM_OS_NAME + "|AUDIT.AuditVersion", "v2",
	MULTIPLATFORM_OS_NAME + "|AUDIT.Policy", "Size(10Mb)",
	MULTIPLATFORM_OS_NAME + "|AUDIT.MaxFiles", "3",

	// AS2 section
	MULTIPLATFORM_OS_NAME + "|AS2.TokenName", "&MyToken.Name&",
	MULTIPLATFORM_OS_NAME + "|AS2.Cryptosystem", "&MyToken.Cryptosystem&",
	MULTIPLATFORM_OS_NAME + "|AS2.KeyID", "",
	MULTIPLATFORM_OS_NAME + "|AS2.MessageQOP", "none",
	MULTIPLATFORM_OS_NAME + "|AS2.HashingAlgorithm", "SHA1",
	MULTIPLATFORM_OS_NAME + "|AS2.EncryptionAlgorithm", "3DES",
	MULTIPLATFORM_OS_NAME + "|AS2.CompressionLevel", "1",


	// GUI section
	MULTIPLATFORM_OS_NAME + "|.TOKTYPE", "&MyToken.Cryptosystem&",
	MULTIPLATFORM_OS_NAME + "|.TOKNAME", "&MyToken.Name&",
	MULTIPLATFORM_OS_NAME + "|.TMO", "120",
	MULTIPLATFORM_OS_NAME + "|.MDALG", "4",
	MULTIPLATFORM_OS_NAME + "|.ASYMALG", "1",
	MULTIPLATFORM_OS_NAME + "|.MODLEN", "&MyToken.KeySize&",
	MULTIPLATFORM_OS_NAME + "|.PUBEXP", "65537",
	MULTIPLATFORM_OS_NAME + "|.DNR", "&MyToken.Subject&",
	MULTIPLATFORM_OS_NAME + "|.KEYUSAGE", "&MyToken.KeyUsage&",
	MULTIPLATFORM_OS_NAME + "|.TraceLevel", "0",
	MULTIPLATFORM_OS_NAME + "|.TraceFile", "",
	MULTIPLATFORM_OS_NAME + "|.CryptoSystem", "&cryptosystem.Label&",
	MULTIPLATFORM_OS_NAME + "|.CryptoSysPar", "&MyToken.Name&",



	null, null,
    };


    // Environment variables
    private static final String []cfgEnvVars = {
	   // Log section defaults
	   "cfg_tandem"+ "|Trace.TraceFile",				"DSTRACE^FILE",
	   MULTIPLATFORM_OS_NAME + "|Trace.TraceFile",		        "DSTRACE_FILE",
	   "cfg_tandem"+ "|Trace.TraceLevel",				"DSTRACE^LEVEL",
	   MULTIPLATFORM_OS_NAME + "|Trace.TraceLevel",		        "DSTRACE_LEVEL",
	   "cfg_tandem"+ "|Trace.TraceFlush",				"DSTRACE^FLUSH",
	   MULTIPLATFORM_OS_NAME + "|Trace.TraceFlush",		        "DSTRACE_FLUSH",

	   // CDB section defaults
	   "cfg_tandem"+ "|CDB.CDBName",				"DSCDB^PATH",
	   MULTIPLATFORM_OS_NAME + "|CDB.CDBName",			"DSCDB_PATH",
	   MULTIPLATFORM_OS_NAME + "|CDB.CApath",			"DSCA_PATH",

	   null, null,
    };

    /**
     *	This method creates the cache of defaults.
     *  Creation happen by means of the string array cfgDefaults.
     *  It must then be sorted so that the first value in
     *  each line is the OS section name and the second is
     *  the default value.
     *
     *  Once the current OS has been detected the defaults
     *  are added to the hashtable defaults. If the default
     *  is generic ( OS name = MULTIPLATFORM_OS_NAME) it is
     *  added only if not yet present.
     */
    private void createDefaultsCache()
    {
	// Determine proper OS section name
	String osNameProperty 	        = System.getProperty("os.name");
	String osName                   = null;

	// HP-UX, OS/400 and NonStop need an exact, case-sensitive match, while Windows is matched by a
	// case-insensitive substring, so any os.name containing "windows" qualifies. os.name must be
	// set, because it is dereferenced directly.
	if(osNameProperty.compareTo("HP-UX") == 0) {
	    // On HP-UX the architecture decides. An os.arch containing "IA64" in any case selects
	    // cfg_hp_ia; anything else, including a missing property (read as the empty default),
	    // selects cfg_hp_pa_risc.
	    if(System.getProperty("os.arch", "").toUpperCase().indexOf("IA64") >= 0)
		osName = "cfg_hp_ia";
	    else
		osName = "cfg_hp_pa_risc";
	}
	else if(osNameProperty.compareTo("OS/400") == 0)
	    osName = "cfg_os400";
	else if(osNameProperty.compareTo("NONSTOP_KERNEL") == 0)
	    osName = "cfg_tandem";
	else if( osNameProperty.toLowerCase().indexOf("windows") >= 0)
	    osName = "cfg_win32";
	else
	    osName = MULTIPLATFORM_OS_NAME;

	// Maps a bare key to the name of the environment variable that may override it; on NonStop,
	// for example, "CDB.CDBName" maps to "DSCDB^PATH". It is built before the defaults loop
	// because that loop consults it for every entry.
	Hashtable envOverride = new Hashtable();
	// load environment variables override
	for(int i=0;i<cfgEnvVars.length;i+=2) {
	    // The array is read in steps of two, so it must keep an even length with each key directly
	    // followed by its value.
	    String key = cfgEnvVars[i];
	    String value = cfgEnvVars[i+1];
	    // The closing null pair does not stop the loop; any pair with a null key or value is
	    // simply skipped.
	    if (key == null || value == null)
		continue;

	    int endIndex = 0;
	    // Only entries with a '|' separator are used. The text before it is the OS section and the
	    // text after it becomes the bare key.
	    if((endIndex = key.indexOf("|")) >=0) {
	    	String currentOsName = key.substring(0,endIndex);
	    	key = key.substring(endIndex+1);

	    	// An OS-specific entry always overwrites, while a generic entry is stored only when
	    	// the key is still absent, so the specific entry wins whichever comes first in the
	    	// array. On NonStop, CDB.CDBName ends up as "DSCDB^PATH"; elsewhere the NonStop entry
	    	// matches nothing and "DSCDB_PATH" is used.
	    	if(osName.compareTo(currentOsName) == 0) //OS specific entry
		    envOverride.put(key, value);
	    	else if ( MULTIPLATFORM_OS_NAME.compareTo(currentOsName) == 0 ) //This entry can be overriden bye env vars
		{
		    if(envOverride.get(key) == null)	//No value caught yet, thus current value can be used.
			envOverride.put(key, value);
		}
	    }
	}

	// load default values
	for(int i=0;i<cfgDefaults.length;i+=2) {
	    String key = cfgDefaults[i];
	    String value = cfgDefaults[i+1];
	    if (key == null || value == null)
		continue;
	    int endIndex = 0;
	    // Same prefix split as in the override loop, giving the OS section and the bare key used
	    // in defaults.
	    if((endIndex = key.indexOf("|")) >=0) {
		String currentOsName = key.substring(0,endIndex);
		key = key.substring(endIndex+1);

		// test if the env overrides exist
		String env = (String)envOverride.get(key);
		// The override is looked up by bare key before the OS test, so it replaces the value of
		// every entry for that key, specific or generic, and whichever entry then wins carries it.
		// For example, on Linux, if DSReadEnv.getEnv("DSTRACE_LEVEL") returns a value,
		// Trace.TraceLevel gets that value instead of "-3".
		if(env != null) {
		    // override the value
		    String envValue = null;
		    // A failed read is treated like an unset variable, so the array default stays.
		    try {
			envValue = DSReadEnv.getEnv(env);
		    }
		    catch (IOException ex) {
			envValue = null;
		    }
		    // A null result keeps the value from cfgDefaults.
		    if(envValue != null)
			value = envValue;
		}

		// Same precedence as for the overrides. On Windows, "cfg_win32|CDB.CDBName" stores
		// "%DSTK_VAR%\\dat\\cdb", and the later generic "%DSTK_VAR%/dat/cdb" is skipped because
		// the key is already present. On Linux the win32 entry matches nothing, so the generic one
		// is stored.
		if(osName.compareTo(currentOsName) == 0)		//OS specific entry
		    defaults.put(key, value);
		else if ( MULTIPLATFORM_OS_NAME.compareTo(currentOsName) == 0 )	//This entry can be overriden bye other OS entries
		{
		    // Because this tests only whether the key is present, a generic entry repeated in the
		    // array keeps its first value, whereas a repeated OS-specific entry keeps its last.
		    if(defaults.get(key) == null)	//No value caught yet, thus current value can be used.
			defaults.put(key, value);
		}
	    }
	}
    }


    /**
     * Returns false once the shared enumeration is exhausted, and stays false for this instance
     * because the enumeration is never recreated. Keys come in Hashtable order, not in the order
     * of cfgDefaults.
     */
    public boolean hasMoreKeys()
    {
	if(keys==null)
	    keys = defaults.keys();

	return keys.hasMoreElements();
    }

    /**
     * Can be called without a prior hasMoreKeys. Past the last key, the Hashtable enumeration
     * throws NoSuchElementException. Returned keys carry no OS prefix.
     */
    public String getNextKey()
    {
	if(keys==null)
	    keys = defaults.keys();

	return (String)keys.nextElement();
    }

    /**
     * Takes a bare key such as "HTTPD.Port" and returns the stored string, here the unexpanded
     * "&DSTKES.NativePort&". It returns null for a key not in the table, and a null key makes
     * Hashtable throw NullPointerException.
     */
    public String getValue(String key)
    {
	return (String)defaults.get(key);
    }
}
