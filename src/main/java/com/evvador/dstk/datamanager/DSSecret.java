package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSKeyStoreIOException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.log.DSLog;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

/**
 * Holds what is needed to open a keystore and read a secret key: alias, passwords, store type and
 * path, and provider. The key itself is read only on demand.
 */
public class DSSecret {
	static final String
	_RCSID = "$Id$";

    private static DSTrc trc= DSLogFactory.getTrc("F_CMS", DSSecret.class);
	private static DSLog log= DSLogFactory.getLog(DSSecret.class);
	
	private String defTokenName;
	private String defTokenType;

	private String alias;
	private String keyPassword;
	private String storeType;
	private String storePath;
	private String storePassword;
	private String providerName;
	private DSJavaKeyStore jks;

	/**
	 * Loads the MyToken defaults used when the store type or path is not given.
	 */
	void init() {
        DSConfig config = DSConfig.getInstance();
        defTokenName = config.getProperty("MyToken", "Name");
        defTokenType = config.getProperty("MyToken", "Cryptosystem");
	}
	
	/**
	 * digAlgID is only traced, never stored. The fields are assigned before init so that the
	 * defaults below can replace them.
	 */
	public DSSecret( String alias, String keyPwd,
		String storeType, String storePath, String storePwd,
		String digAlgID, String providerName) {
			
	    try {
	 		if (trc.isCallEnabled()) trc.call(
				new Object[] {
					"alias", alias,
					"keyPassword", "********",
					"storeType", storeType,
					"storePath", storePath,
					"storePassword", "********",
					"digestAlgorithm", digAlgID,
					"providerName", providerName
				}
			);
		    this.alias = alias;
	        this.keyPassword = keyPwd;
	        this.storePassword = storePwd;
	        this.providerName = providerName;
	        this.storeType = storeType;
	        this.storePath = storePath;
	
	        init();
	        
	        // A null or blank store type falls back to the MyToken Cryptosystem setting.
	        if (storeType == null || storeType.trim().length() == 0) {
	            this.storeType = defTokenType;
	        }
	        
	        // Only a null path falls back to the MyToken Name setting; an empty path is kept.
	        if( storePath == null)
	        	this.storePath = defTokenName;
	    
	    } finally {
            // The finally block records the trace return even if init throws.
            if (trc.isCallEnabled()) trc.ret( this);
	    }
	}

	/**
	 * Construct a DSSecret object using a KeyStore.
	 * The digest algorithm ID is set to the default SHA-1 and the JCE provider
	 * is set to "BC". The key password is the keyStore password.
	 * @param alias entity alias (i.e. user name)
	 * @param keyStoreType keyStore type, e.g. <b>JKS</b>
	 * @param keyStorePath keyStore path, e.g. <b>/jserver/jdk1.3.1/keystore/myJKS</b>
	 * @param keyStorePwd keyStore password
	 */
	public DSSecret( String alias,
        String keyStoreType, String keyStorePath, String keyStorePwd) {
        this( alias, keyStorePwd,
            keyStoreType, keyStorePath, keyStorePwd,
            "1.3.14.3.2.26", "BC");
	}

	/**
	 * Construct a DSSecret object using a KeyStore.
	 * The digest algorithm ID is set to the default SHA-1, the keyStore type
	 * is the default MyToken Cryptosystem and the JCE provider is set to "BC".
	 *
	 * @param alias entity alias (i.e. user name)
	 * @param keyStorePath keyStore path, e.g. <b>/jserver/jdk1.3.1/keystore/myJKS</b>
	 * @param keyStorePwd keyStore password
	 */
	public DSSecret( String alias, String keyStorePath, String keyStorePwd) {
        this( alias, keyStorePwd,
            (String)DSConfig.getInstance().getProperty("MyToken", "Cryptosystem"),
            keyStorePath, keyStorePwd,
            "1.3.14.3.2.26", "BC");
	}
	
    /**
     * Construct a DSSecret object with an empty alias.
     * The digest algorithm ID is set to the default SHA-1, the keyStore type
     * is the default MyToken Cryptosystem and the JCE provider is set to "BC".
     *
     * @param keyStorePath keyStore path, e.g. <b>/jserver/jdk1.3.1/keystore/myJKS</b>
     * @param keyStorePwd keyStore password
     */
    public DSSecret(String keyStorePath, String keyStorePwd) {
        this( "", keyStorePwd,
            (String)DSConfig.getInstance().getProperty("MyToken", "Cryptosystem"),
            keyStorePath, keyStorePwd,
            "1.3.14.3.2.26", "BC");
    }

    /**
     * Construct a DSSecret object with an empty alias and only the path of the store.
     * No key or keyStore password is set.
     * The digest algorithm ID is set to the default SHA-1, the keyStore type
     * is the default MyToken Cryptosystem and the JCE provider is set to "BC".
     * @param keyStorePath keyStore path, e.g. <b>/jserver/jdk1.3.1/keystore/myJKS</b>
     */
    public DSSecret(String keyStorePath) {
        // Both passwords are null, so their protected getters return null.
        this( "", null,
            (String)DSConfig.getInstance().getProperty("MyToken", "Cryptosystem"),
            keyStorePath, null,
            "1.3.14.3.2.26", "BC");
    }
    
	public DSSecret( DSMediationFactory fact) {
		// No passwords come from the factory, so both stay null. A missing dstkMyTokenType or
		// dstkMyTokenName is filled from configuration by the main constructor. The alias defaults
		// to "".
		this( fact.getAttribute( "dstkKeyAlias", ""),
			null, fact.getAttribute( "dstkMyTokenType"),
			fact.getAttribute("dstkMyTokenName"), null,
			fact.getAttribute( "dstkSignDigestAlgorithm", "1.3.14.3.2.26"),
			fact.getAttribute( "dstkCryptosystemJCEProvider", "BC"));
	}
	
	protected String getAlias() {
		return alias;
	}

	protected String getKeyPassword() {
		// An empty password is returned as null, so callers test only for null.
		return ((keyPassword==null || keyPassword.length()==0) ? null : keyPassword);
	}

	protected String getKeyStoreType() {
		return storeType;
	}

	protected String getKeyStorePath() {
		return storePath;
	}

	protected String getKeyStorePassword() {
		// Like getKeyPassword, this turns "" into null. The public getStorePassword returns the
		// raw value.
		return ((storePassword==null || storePassword.length()==0) ? null : storePassword);
	}
	
	protected String getProviderName() {
		return providerName;
	}
	
	public String toString() {
		// Passwords are left out.
		return "[DSSecret]"+ "\n" +
			"KeyStore="+ storeType+ "("+ storePath+ ")"+ "\n" +
			"Alias="+ alias+ "\n"+
			"Provider="+ providerName;
	}
	
	/**
     * Returns the secret key read from the keyStore described by this object.
	 */
	public DSSecretKey getKey()
		throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException,
			DSKeyStoreException, DSCertificateException,
			DSNoSuchAlgorithmException, DSUnrecoverableKeyException,
			DSPasswordNotFoundException {
		// The keystore wrapper is created on the first call and reused afterwards.
		if( jks == null)
			this.jks = new DSJavaKeyStore( this);
		return jks.getSecretKey();
	}

	public byte[] getKeyId() {
		// Encodes with the platform default charset. An empty alias gives an empty array, and a
		// null alias throws.
		return alias.getBytes();
	}
	
	public String getStoreType() {
		return storeType;
	}

	public String getStorePath() {
		return storePath;
	}
	
	public String getStorePassword() {
		return storePassword;
	}
}
