package com.evvador.dstk.http.client;

/**
 * Form field names and their accepted values sent to the remote service. Each *_METHOD,
 * *_ALGORITHM, FORMAT, ENCODING or SIGNTYPE constant names a field, and the constants after it are
 * the values allowed for that field. Values go out exactly as written, case included. For example,
 * ENCRYPTION_ALGORITHM is mixed case ("encryptionAlgorithm"). Values do not always follow the
 * constant names: METHOD_OPENSIGN is "opensigned". Changing a value changes what the server
 * receives.
 */
public interface DSFormFieldConstants {

	/**
	 * Interface fields are implicitly public static final, so every implementing class inherits
	 * this identifier as well.
	 */
	static final String _RCSID = "$Id: DSFormFieldConstants.java,v 1.1 2007-11-23 17:37:49 devuser Exp $";

	/** Constant for action parameter. */
	public static final String ACTION_METHOD = "cmd";
	/** Constant for undefined values. */
	public final static String UNAVAILABLE_VALUE = "";

	/** Constant for operation parameter value. */
	public static final String METHOD_SIGN = "sign";
	/** Constant for operation parameter value. */
	public static final String METHOD_ENVELOPE = "envelope";
	/** Constant for operation parameter value. */
	public static final String METHOD_SIGNENVELOPE = "signenvelope";
	/** Constant for operation parameter value. */
	public static final String METHOD_OPENSIGN = "opensigned";
	/** Constant for operation parameter value. */
	public static final String METHOD_OPENENVELOPE = "openenvelope";
	/** Constant for operation parameter value. */
	public static final String METHOD_OPENSIGNENVELOPE = "opensignenvelope";
	/** Constant for operation parameter value. */
	public static final String METHOD_VERIFYSIGN = "verifysigned";
	/** Constant for operation parameter value. */
	public static final String METHOD_VERIFYENVELOPE = "verifyenvelope";
	/** Constant for operation parameter value. */
	public static final String METHOD_VERIFYSIGNENVELOPE = "verifysignenvelope";
	
	/** Constant for digest algorithm parameter. */
	public static final String DIGEST_ALGORITHM = "hashingalgorithm";
	/** Constant for digest algorithm parameter value. */
	public static final String DIGEST_ALGORITHM_MD5 = "md5";
	/** Constant for digest algorithm parameter value. */
	public static final String DIGEST_ALGORITHM_SHA1 = "sha1";
	/** Constant for digest algorithm parameter value. */
	public static final String DIGEST_ALGORITHM_SHA256 = "sha256";
	/** Constant for digest algorithm parameter value. */
	public static final String DIGEST_ALGORITHM_SHA384 = "sha384";
	/** Constant for digest algorithm parameter value. */
	public static final String DIGEST_ALGORITHM_SHA512 = "sha512";

	/** Constant for TSP signature */
	public static final String SIGNATURE_TSP_ENABLE = "signtsp";

	/** Constant for encryption algorithm parameter. */
	public static final String ENCRYPTION_ALGORITHM = "encryptionAlgorithm";
	/** Constant for encryption algorithm parameter value. */
	public static final String ENCRYPTION_ALGORITHM_DES = "des";
	/** Constant for encryption algorithm parameter value. */
	public static final String ENCRYPTION_ALGORITHM_3DES = "3des";
	/** Constant for encryption algorithm parameter value. */
	public static final String ENCRYPTION_ALGORITHM_AES128 = "aes128";
	/** Constant for encryption algorithm parameter value. */
	public static final String ENCRYPTION_ALGORITHM_AES192 = "aes192";
	/** Constant for encryption algorithm parameter value. */
	public static final String ENCRYPTION_ALGORITHM_AES256 = "aes256";
	/** Constant for encryption algorithm parameter value. */
	public static final String ENCRYPTION_ALGORITHM_RC2 = "rc2";
	
	/** Constant for recipient parameter. */
	public static final String RECIPIENT = "recipient";
	/** Constant for keystore alias parameter. */
	public static final String KEYSTOREALIAS = "keystorealias";
	/** Constant for keystore path parameter. */
	public static final String KEYSTOREPATH = "keystorepath";
	/** Constant for keystore password parameter. */
	public static final String KEYSTORE_PASSWORD = "keystorepassword";

	/** Constant for format parameter. */
	public static final String FORMAT = "format";
	/** Constant for format parameter value. */
	public static final String FORMAT_PKCS7 = "pkcs7";
	/** Constant for format parameter value. */
	public static final String FORMAT_CMS = "cms";
	/** Constant for format parameter value. */
	public static final String FORMAT_SMIME = "smime";	
	/** Constant for format parameter value. */
	public static final String FORMAT_PGP = "pgp";	
	/** Constant for format parameter value. */
	public static final String FORMAT_PGPMIME = "pgpmime";	
	
	/** Constant for format parameter value. */
	public static final String FORMAT_PDF = "pdf";
	/** Constant for format parameter value. */
	public static final String FORMAT_TSP = "tsp";

	/** Constant for encoding parameter. */
	public static final String ENCODING = "encoding";
	/** Constant for encoding parameter value. */
	public static final String ENCODING_BASE64 = "base64";
	/** Constant for encoding parameter value. */
	public static final String ENCODING_BINARY = "binary";

	/** Constant for file name parameter. */
	public static final String FILE_PATH = "file";

	/** Constant for message parameter. */
	public static final String MESSAGE = "message";
	/**
	 * Field name for the original message, a separate field from MESSAGE.
	 */
	public static final String MESSAGEORIGINAL = "originalmessage";

	/** Constant for TSA address parameter. */
	public static final String TSA_ADDRESS = "tsaaddress";
	/**
	 * Field name for the TSA port, sent alongside TSA_ADDRESS.
	 */
	public static final String TSA_PORT = "tsaport";

	/**
	 * Field name for the signature type; SIGNTYPE_ATTACHED and SIGNTYPE_DETACHED are its values.
	 */
	public static final String SIGNTYPE = "signtype";
	public static final String SIGNTYPE_ATTACHED = "attached";
	public static final String SIGNTYPE_DETACHED = "detached";
		
	/** Constant for message signature parameter. */
	public static final String MESSAGE_SIGNATURE = "messagesignature";
	/** Constant for file signature parameter. */
	public static final String FILE_PATH_SIGNATURE = "filesignature";
	
}
