package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSKeyStoreIOException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.pwddb.DSPasswordDBEntryNotFound;
import com.evvador.dstk.pwddb.DSPasswordDatabase;
import com.evvador.dstk.pwddb.impl.DSPasswordDatabaseManager;

/**
 * Handles different crypto systems.
 * <p>Here is defined an interface used to handle different sides of underlying cryptographic systems.
 * <p>DSSigner, DSRecipientIdentity and DSSecret carry different parameters
 * to handle different configurations.
 *
 */
public abstract class DSTokenManager
{

	/**
	 * provider
	 */
	protected String provider;
	
	/**
	 * Store type as originally given
	 */
	protected String originalStoreType;

	/**
	 * storeType. Can be different from the token type (for example <B>PKCS11KeyStore</B> is not a key store type).
	 */
	protected String storeType;

	/**
	 * storeName
	 */
	protected String storeName;

	/**
	 * keyAlias
	 */
	protected String keyAlias;

	/**
	 * storePassword
	 */
	protected String storePassword;

	/**
	 * keyPassword
	 */
	protected String keyPassword;

	/**
	 * Configuration properties
	 */
	protected DSConfig cfg = DSConfig.getInstance();

	/**
	* The password database used to retrieve key secrets
	*/
	protected DSPasswordDatabase passDB = DSPasswordDatabaseManager.getInstance();

	/**
	* Trace class.
	*/
	DSTrc trc = DSLogFactory.getTrc( "F_TOKEDIT", DSTokenManager.class );

	/**
	 * Constructor reading provider and token settings from the configuration
	 * @throws DSNoSuchProviderException 
	 */
	public DSTokenManager() throws DSNoSuchProviderException
	{
		// Settings come from configuration section MyToken. The alias and both passwords stay
		// null, so passwords are looked up in the password database.
		provider = DSJCEProvider.getProviderName();
		storeType = getJavaStoreType(cfg.getProperty("MyToken", "Cryptosystem"));
		storeName = cfg.getProperty("MyToken", "Name");
	}
	
	
	/**
	 * Any type outside the listed names, null included, becomes "PKCS11KeyStore". A listed name
	 * keeps its original case, so "jks" stays "jks". originalStoreType keeps the raw value for
	 * password database lookups.
	 */
	private String getJavaStoreType(String type)
	{
		// store the original key store type
		originalStoreType = type;

		if 
		(
				! "I.D.S".equalsIgnoreCase(type) &&
				! "TOKSOFT".equalsIgnoreCase(type) &&

				! "JKS".equalsIgnoreCase(type) &&
				! "PKCS11".equalsIgnoreCase(type) &&
				! "JCEKS".equalsIgnoreCase(type) &&
				! "PKCS12".equalsIgnoreCase(type) &&
				! "PGP".equalsIgnoreCase(type) 
		)
		{
			type = "PKCS11KeyStore";
		}
		
		return type;
	}
	
	public DSTokenManager(DSSigner signer)
	{
		// The signer and secret constructors set the key alias; the recipient one leaves it null.
		this.provider = signer.getProviderName();
		this.storeType = getJavaStoreType(signer.getKeyStoreType());
		this.storeName = signer.getKeyStorePath();
		this.keyAlias = signer.getAlias();

		this.keyPassword = signer.getKeyPassword();
		this.storePassword = signer.getKeyStorePassword();
	}

	public DSTokenManager(DSRecipientIdentity recipient)
	{
		this.provider = recipient.getProviderName();
		this.storeType = getJavaStoreType(recipient.getStoreType());
		this.storeName = recipient.getStorePath();

		this.storePassword = recipient.getStorePassword();
		this.keyPassword   = recipient.getKeyPassword();

	}

	public DSTokenManager(DSSecret secret)
	{
		this.provider = secret.getProviderName();
		this.storeType = getJavaStoreType(secret.getStoreType());
		this.storeName = secret.getStorePath();
		this.keyAlias = secret.getAlias();

		this.storePassword = secret.getStorePassword();
		this.keyPassword   = secret.getKeyPassword();
	}

	public abstract DSPrivateKey getPrivateKey()
	throws DSNoSuchProviderException,
			DSKeyStoreException,
			DSCertificateException,
			DSNoSuchAlgorithmException,
			DSUnrecoverableKeyException,
			DSPasswordNotFoundException,
			DSKeyStoreNotFoundException,
			DSKeyStoreIOException;

	public abstract DSSecretKey getSecretKey() 
	throws DSKeyStoreNotFoundException,
			DSKeyStoreIOException,
			DSNoSuchProviderException,
			DSKeyStoreException,
			DSCertificateException,
			DSNoSuchAlgorithmException,
			DSUnrecoverableKeyException,
			DSPasswordNotFoundException;

	public abstract DSPrivateKey getRecipientPrivateKey(Object recipient)
	throws DSNoSuchProviderException,
			DSKeyStoreException,
			DSCertificateException,
			DSNoSuchAlgorithmException,
			DSUnrecoverableKeyException,
			DSPasswordNotFoundException;

	/**
	 * This method returns a key password to protect a key<p>
	 * If none has been defined, the password database is queried; if it has
	 * no entry for the key, the store password is used.
	 */
	public char[] getKeyPassword(String label)
	throws DSPasswordNotFoundException
	{
		// An empty password counts as unset, just like null.
		if ( keyPassword != null && keyPassword.length() > 0 )
		{
			return keyPassword.toCharArray();
		}

		// A missing database entry falls back to the store password. Any other failure becomes
		// DSPasswordNotFoundException carrying the label.
		try
		{
			StringBuilder build = new StringBuilder("");
			build.append(storeName);
			build.append("+");
			build.append(label);

			// The lookup key is storeName+label cut to 255 characters. With a 300-character store
			// name, only its first 255 characters remain and the label is lost. A null storeName
			// is appended as "null".
			String resourcePath = build.substring(0, Math.min(255, build.length()));

			return (new String(passDB.getPassword(null, originalStoreType, resourcePath))).toCharArray();
		} 
		catch (DSPasswordDBEntryNotFound e)
		{
			// No password found for the key: try with the store PIN.
			return getStorePassword();
		} 
		catch (Exception e)
		{
			throw new DSPasswordNotFoundException
			(
					e,
					label,
					originalStoreType,
					storeName,
					passDB.getFileName(),
					e.getMessage()
			);
		}
	}

	/**
	 * This method returns a password to protect the store
	 */
	public char[] getStorePassword()
			throws DSPasswordNotFoundException
	{
		// An empty store password counts as unset, just like null.
		if ( storePassword != null && storePassword.length() > 0 )
		{
			return storePassword.toCharArray();
		}

		try
		{
			// The store lookup uses storeName as its key, without truncation.
			return (new String(passDB.getPassword(null, originalStoreType, storeName))).toCharArray();
		} 
		catch (Exception e)
		{
			throw new DSPasswordNotFoundException
			(
					e,
					null,
					originalStoreType,
					storeName,
					passDB.getFileName(),
					e.getMessage()
			);
		}
	}

	public String getKeyAlias()
	{
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias)
	{
		this.keyAlias = keyAlias;
	}

	public String getStoreName()
	{
		return storeName;
	}

	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}

	public String getStoreType()
	{
		return storeType;
	}

	public void setStoreType(String storeType)
	{
		// This goes through the same mapping as the constructors, so originalStoreType is
		// overwritten as well.
		this.storeType = getJavaStoreType(storeType);
	}

	public abstract void generateKey(String alias, String algorithm, String keySize)
	throws DSNoSuchAlgorithmException,
			DSKeyStoreNotFoundException,
			DSPasswordNotFoundException,
			DSCertificateException,
	DSKeyStoreIOException,
	DSKeyStoreException,
	DSNoSuchProviderException;

	/**
	 * @param storePassword the storePassword to set
	 */
	public void setStorePassword(String storePassword)
	{
		this.storePassword = storePassword;
	}

	/**
	 * @param keyPassword the keyPassword to set
	 */
	public void setKeyPassword(String keyPassword)
	{
		this.keyPassword = keyPassword;
	}

	public abstract void createNew()
	throws DSKeyStoreNotFoundException,
	DSKeyStoreIOException,
	DSNoSuchProviderException,
	DSKeyStoreException,
	DSNoSuchAlgorithmException,
	DSCertificateException,
	DSPasswordNotFoundException;

	public abstract void delete(String label)
	throws DSKeyStoreNotFoundException,
	DSKeyStoreIOException,
	DSNoSuchProviderException,
	DSKeyStoreException,
	DSNoSuchAlgorithmException,
	DSCertificateException,
	DSPasswordNotFoundException;

	/**
	 * Returns the provider
	 * @return provider the provider
	 */
	public String getProvider() {
		return provider;
	}

	/**
	 * Sets the provider
	 * @param provider The provider to set.
	 */
	public void setProvider(String provider) {
		this.provider = provider;
	}
}
