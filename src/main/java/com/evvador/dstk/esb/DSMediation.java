package com.evvador.dstk.esb;

/**
 * The DSMediation public interface.
 * DS mediation class will implement this interface.
 */
public interface DSMediation {

	/** Revision ID. */
	public static final String _RCSID = "$Id$";

	/** Mediation action ID (navigation) property. */
	public static final String	PROP_ACTION_ID                  = "dstkActionId";

	/** Input encoding property. */
	public static final String	PROP_INPUT_ENCODING             = "dstkInputEncoding";

	/** Input character set property. */
	public static final String	PROP_INPUT_CHARSET              = "dstkInputCharset";
	
	/** Output character set property. */
	public static final String	PROP_OUTPUT_CHARSET             = "dstkInputCharset";
	
	/** Output encoding property. */
	public static final String	PROP_OUTPUT_ENCODING            = "dstkOutputEncoding";
	
	/** Output compression property. */
	public static final String	PROP_OUTPUT_COMPRESS            = "dstkOutputCompress";

	/** Crypto-system JCE Provider properties property. */
	public static final String	PROP_CRYPTOSYSTEM_JCE_PROVIDER  = "dstkCryptosystemJCEProvider";

	/** Symmetric Cipher Algorithm property. */
	public static final String	PROP_SYM_CIPHER_ALGORITHM       = "dstkSymmetricCipherAlgorithm";

	/** Key SKN or SerialNumber (to CoSign, Open, Envelope, OpenEnvelope) property. */
	public static final String PROP_KEY_ALIAS                  = "dstkKeyAlias";
	
	/** CRL Location property */
	public static final String PROP_CDB_CRL_PATH               = "dstkCRLPath";

	/** CDB CRL ENABLE property */
	public static final String PROP_CDB_CRL_ENABLE             = "dstkCRLEnable";

	/** CDB CRL METHOD property */
	public static final String PROP_CDB_CRL_METHOD             = "dstkCRLMethod";

	/** CDB Certificate store JKS file */
	public static final String PROP_CDB_CERTSTORE             = "dstkCDBJKSName";

	/** CDB PGP store file */
	public static final String PROP_CDB_PGPSTORE              = "dstkCDBPGPName";

  /** Token type property. */
	public static final String	PROP_TOKEN_TYPE                  = "dstkMyTokenType";

  /** Token name property. */
	public static final String	PROP_TOKEN_NAME                  = "dstkMyTokenName";
  
	/** Token password property. */
	public static final String	PROP_TOKEN_PASSWORD              = "dstkMyTokenPassword";
	
	/** Index in the Input Array containing the Data Object. */
	public static final int     INPUT_IDX_DATA                  = 0;

	/** Index in the Input Array containing the detached signature Object. */
	public static final int     INPUT_IDX_DETACHED_SIGNATURE    = 1;

	/** Action modes/IDs. There is no action set further. ID=0 */
	public static final int     ACTION_NULL                     = 0x00;

	/**
	 * Add property to the DSMediation property object.
	 *
	 * @param attId  Attribute ID.
	 * @param attr   Attribute value.
	 */
	void addAttribute(String attId, Object attr);

	/**
	 * Set mediation attribute.
	 *
	 * @param attId  Attribute ID.
	 * @param attr   Attribute value.
	 */
	void setAttribute(String attId, Object attr);

	/**
	 * Remove mediation attribute.
	 *
	 * @param attId  Attribute ID.
	 */
	void delAttribute(String attId);

	/**
	 * Get first attribute value that matches the Attribute ID in the DSMediation
	 * object. Attribute ID is unique in DSMediation.
	 *
	 * @param attId Attribute ID.
	 * @return Object
	 *<PRE>
	 * java.lang.String - [most common]
	 * java.lang.Boolean
	 * java.lang.Integer
	 * java.lang.Object
	 *</PRE>
	 */
	Object getAttribute(String attId);

	/**
	 * Get boolean attribute.
 	 *
	 * @param attId  Attribute ID.
	 * @return Boolean value of the first attribute.
	 */
	boolean getBooleanAttribute(String attId);

	/**
	 * Get Attribute value that matches the Attribute ID and the position index.
	 *
	 * @param attId  Attribute ID.
	 * @param idx    Index position. First index is 0.
	 * @return Object
	 *<PRE>
	 * java.lang.String - [most common]
	 * java.lang.Boolean
	 * java.lang.Integer
	 * java.lang.Object
	 *</PRE>
	 */
	Object getAttribute(String attId, int idx);

	/**
	 * Get Attribute values.
	 *
	 * @param attId  Attribute ID.
	 * @return Object[]
	 *<PRE>
	 * java.lang.String[] - [most common]
	 * java.lang.Boolean[]
	 * java.lang.Integer[]
	 * java.lang.Object[]
	 *</PRE>
	 */
	Object[] getAttributeValues(String attId);

	/**
	 * Execute the configured action(s) over the input's data.
	 *
	 * @exception Exception When an exception is thrown by the mediation class.
	 */
	void exec() throws Exception;

	/**
	 * Set the mediation action ID.
 	 *
	 * @param id  Action ID.
	 */
	void setActionId(int id);

	/**
	 * Get the mediation action ID.
	 *
	 * @return Action identifier.
	 */
	int getActionId();

	/**
	 * Set the mediation action.
	 *
	 * @param action  Action to perform.
	 */
	void setAction(DSMediationAction action);

	/**
	 * Get the mediation action.
	 *
	 * @return Action to perform by this mediation.
	 */
	DSMediationAction getAction();

	/**
	 * Get the mediation available actions.
	 *
	 * @return Actions to perform by this mediation.
	 */
	DSMediationAction[] getAvailableActions();

	/**
	 * Release resources of this Mediation.
	 */
	void release();

	/**
	 * Does Mediation has the action ID?
	 *
	 * @param id  Action ID to query.
	 */
	boolean hasAction(int id);
}
