package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Questa classe definisce le informazioni del firmatario.
 */
public class DSSigner {

	// The RCS variables
	static final String _RCSID = "$Id: DSSigner.java,v 1.34 2007-06-25 15:33:06 cu0132 Exp $";

	// The trace object for this class
	private static DSTrc trc = DSLogFactory.getTrc( "F_CMS", DSSigner.class );

	/**
	 * Caricamento inizializzazioni di default.
	 */
	void init()
	{
		DSConfig config = DSConfig.getInstance();

		/*
		 * Per poter supportare la firma senza specificare l'alias della chiave
		 * da utilizzare, si utilizza o la chiave di default dichiarata nella
		 * sezione del cryptosystem di default (se supportato), oppure
		 * utilizzando quella dichiarata nella Token.
		 */
		defTokenName = config.getProperty( "MyToken", "Name" );
		defTokenType = config.getProperty( "MyToken", "Cryptosystem" );
		String section = config.getCustomCryptosystemSection( defTokenType );
		if ( section != null )
			defKeyID = config.getProperty( section, "KeyID" );

		if ( ( defKeyID == null ) || ( defKeyID.trim().length() == 0 ) )
		{

			defKeyID = config.getProperty( "MyToken", "KeyID" );
			if ( ( defKeyID != null ) && ( defKeyID.trim().length() == 0 ) )
				defKeyID = null;
		}
	}

	/**
	 * Legge usando la configurazione.
	 */
	private String defTokenName;

	/**
	 * Legge usando la configurazione.
	 */
	private String defTokenType;

	/**
	 * Legge usando la configurazione.
	 */
	private String defKeyID;

	// Local Variable
	private String alias;

	private String keyPassword;

	private String storeType;

	private String storePath;

	private String storePassword;

	private String digestAlgorithm;

	private String providerName;

	private java.security.PrivateKey privatekey;

	private java.security.cert.X509Certificate signCertificate;

	private boolean crlCheckEnabled = true;

	/**
	 * Inizializza una nuova istanza di {@code DSSigner} in base alle
	 * propriet&agrave; indicate nei parametri.
	 * Per alcuni parametri, come il tipo di storage o l'alias, &egrave;
	 * possibile indicare un valore di default o vuoto, se previsto sono in
	 * grado di calcolare il dato. Per altri parametri, come la password di
	 * accesso allo storage di chiavi e certificati, &egrave; necessario fornire
	 * un dato specifico.
	 * 
	 * @param alias Alias del certificato.
	 * @param keyPassword Password di accesso alla chiave privata.
	 * @param storeType Tipo dello storage di chiavi e certificati.
	 * @param storePath Percorso dell'archivio.
	 * @param storePassword Password di accesso allo storage di chiavi e
	 *           certificati.
	 * @param digestAlgorithm Nome dell'algoritmo di digest.
	 * @param providerName Nome del provider di default per la firma.
	 */
	public DSSigner( String alias, String keyPassword, String storeType, String storePath,
		String storePassword, String digestAlgorithm, String providerName )
	{

		try
		{

			// Trace
			if ( trc.isCallEnabled() )
				trc.call( new Object[] { "alias", alias, "keyPassword", "********", "storeType",
					storeType, "storePath", storePath, "storePassword", "********",
					"digestAlgorithm", digestAlgorithm, "providerName", providerName } );

			this.alias = alias;
			this.keyPassword = keyPassword;
			this.storePassword = storePassword;
			this.digestAlgorithm = digestAlgorithm;
			this.providerName = providerName;

			this.storeType = storeType;
			this.storePath = storePath;

			// Init
			init();

			if ( storeType == null || storeType.trim().length() == 0 )
				this.storeType = defTokenType;

			if ( storePath == null )
				this.storePath = defTokenName;

			if ( alias == null || alias.trim().length() == 0 )
				this.alias = defKeyID;

		}
		finally
		{
			if ( trc.isCallEnabled() )
				trc.ret( this );
		}
	}

	/**
	 * Inizializza una nuova istanza di {@code DSSigner} in base alle
	 * propriet&agrave; indicate nei parametri.
	 * Per informazioni dettagliate si veda
	 * {@link #DSSigner(String, String, String, String, String, String, String)}.
	 * 
	 * @param alias Alias del certificato.
	 * @param keyPassword Password di accesso a chiave privata.
	 * @param keyStoreType Tipo dello storage di chiavi e certificati.
	 * @param keyStorePath Percorso dell'archivio.
	 * @param keyStorePassword Password di accesso allo storage di chiavi e
	 *           certificati.
	 */
	public DSSigner( String alias, String keyPassword, String keyStoreType, String keyStorePath,
		String keyStorePassword )
	{
		this( alias, keyPassword, keyStoreType, keyStorePath, keyStorePassword,
			"1.3.14.3.2.26", DSJCEProvider.getProviderName() );
	}

	/**
	 * Inizializza una nuova istanza di {@code DSSigner} in base alle
	 * propriet&agrave; indicate nei parametri.
	 * Per informazioni dettagliate si veda {@link #DSSigner(String, String, String, String, String)}.
	 * 
	 * @param alias Alias del certificato.
	 * @param keyStoreType Tipo dello storage di chiavi e certificati.
	 * @param keyStorePath Percorso dell'archivio.
	 * @param keyStorePassword Password di accesso allo storage di chiavi e
	 *           certificati.
	 */
	public DSSigner( String alias, String keyStoreType, String keyStorePath, String keyStorePassword )
	{
		this( alias, keyStorePassword, keyStoreType, keyStorePath, keyStorePassword,
			"1.3.14.3.2.26", DSJCEProvider.getProviderName() );
	}

	/**
	 * Inizializza una nuova istanza di {@code DSSigner} in base alle
	 * propriet&agrave; indicate nei parametri.
	 * Per informazioni dettagliate si veda {@link #DSSigner(String, String, String, String, String)}.
	 * 
	 * @param alias Alias del certificato.
	 * @param keyStorePath Percorso dell'archivio.
	 * @param keyStorePassword Password di accesso allo storage di chiavi e
	 *           certificati.
	 */
	public DSSigner( String alias, String keyStorePath, String keyStorePassword )
	{
		this( alias, keyStorePassword, DSConfig.getInstance().getProperty( "MyToken",
			"Cryptosystem" ), keyStorePath, keyStorePassword, "1.3.14.3.2.26",
			DSJCEProvider.getProviderName() );
	}

	/**
	 * Inizializza una nuova istanza di {@code DSSigner} in base alle
	 * propriet&agrave; indicate nei parametri.
	 * Per informazioni dettagliate si veda
	 * {@link #DSSigner(String, String, String, String, String)}.
	 * 
	 * @param keyStorePath Percorso dell'archivio.
	 * @param keyStorePassword Password di accesso allo storage di chiavi e
	 *           certificati.
	 */
	public DSSigner( String keyStorePath, String keyStorePassword )
	{
		this( "", keyStorePassword, DSConfig.getInstance().getProperty( "MyToken",
			"Cryptosystem" ), keyStorePath, keyStorePassword, "1.3.14.3.2.26",
			DSJCEProvider.getProviderName() );
	}

	/**
	 * Inizializza una nuova istanza di {@code DSSigner} in base alle
	 * propriet&agrave; indicate nei parametri.
	 * Per informazioni dettagliate si veda
	 * {@link #DSSigner(String, String, String, String, String)}.
	 * 
	 * @param keyStorePath Percorso dell'archivio.
	 */
	public DSSigner( String keyStorePath )
	{
		this( "", null, DSConfig.getInstance().getProperty( "MyToken", "Cryptosystem" ),
			keyStorePath, null, "1.3.14.3.2.26", DSJCEProvider.getProviderName() );
	}

	/**
	 * Inizializza una nuova istanza di {@code DSSigner} in base alle
	 * propriet&agrave; indicate nei parametri.
	 * Per informazioni dettagliate si veda
	 * {@link #DSSigner(String, String, String, String, String)}.<br>
	 * Gli attributi utilizzati, definiti nella factory, sono:<br>
	 * <ul>
	 * <li>dstkKeyAlias</li>
	 * <li>dstkMyTokenType</li>
	 * <li>dstkMyTokenName</li>
	 * <li>dstkSignDigestAlgorithm</li>
	 * <li>dstkCryptosystemJCEProvider</li>
	 * </ul>
	 * 
	 * @param fact Mediation Factory.
	 */
	public DSSigner( DSMediationFactory fact )
	{
		this( fact.getAttribute( "dstkKeyAlias", "" ),
			null,
			fact.getAttribute( "dstkMyTokenType" ),
			fact.getAttribute( "dstkMyTokenName" ),
			null, fact.getAttribute( "dstkSignDigestAlgorithm",
				"1.3.14.3.2.26" ),
			fact.getAttribute( "dstkCryptosystemJCEProvider",
				DSJCEProvider.getProviderName() ) );
	}

	/**
	 * Costruisce un oggetto DSSigner senza i parametri riguardanti lo store.
	 * Utilizzato nelle operazioni di firma inline.
	 * 
	 * @param signKey chiave privata da utilizzare per la firma
	 * @param signCert certificato di firma
	 * @param digestAlgorithm algoritmo da utilizzare per il digest
	 * @param providerName provider da utilizzare per l'implementazione del
	 *           digest
	 * @param checkCRL indica se abilitare il controllo CRL o no
	 */
	public DSSigner( java.security.PrivateKey signKey, java.security.cert.X509Certificate signCert,
		String digestAlgorithm, String providerName, boolean checkCRL )
	{
		this.privatekey = signKey;
		this.signCertificate = signCert;
		this.digestAlgorithm = digestAlgorithm;
		this.providerName = providerName;
		this.crlCheckEnabled = checkCRL;
	}

	/**
	 * Costruisce un oggetto DSSigner senza i parametri riguardanti lo store.
	 * Utilizzato nelle operazioni di firma inline.
	 * 
	 * @param signKey chiave privata da utilizzare per la firma
	 * @param signCert certificato di firma
	 */
	public DSSigner( java.security.PrivateKey signKey, java.security.cert.X509Certificate signCert )
	{
		this( signKey, signCert, "1.3.14.3.2.26", "BC",
			true );
	}

	protected String getAlias()
	{
		return alias;
	}

	protected String getKeyPassword()
	{
		return ( ( keyPassword != null ) && ( keyPassword.length() > 0 ) ) ? keyPassword : null;
	}

	protected String getKeyStoreType()
	{
		return storeType;
	}

	protected String getKeyStorePath()
	{
		return storePath;
	}

	protected String getKeyStorePassword()
	{
		return ( ( storePassword != null ) && ( storePassword.length() > 0 ) ) ? storePassword
			: null;
	}

	protected String getDigestAlgorithm()
	{
		return digestAlgorithm;
	}

	protected String getProviderName()
	{
		return providerName;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append( "[DSSigner]" ).append( '\n' );
		sb.append( "KeyStore=" ).append( storeType ).append( '(' ).append( storePath ).append( ')' ).append( '\n' );
		sb.append( "Alias=" ).append( alias ).append( '\n' );
		sb.append( "Provider=" ).append( providerName ).append( '\n' );
		sb.append( "Digest=" ).append( digestAlgorithm );

		return sb.toString();
	}

	/**
	 * Restituisce l'oggetto X509Certificate contenente il certificato di firma.
	 */
	public X509Certificate getSignCertificate()
	{
		return signCertificate;
	}

	/**
	 * Restituisce l'oggetto PrivateKey per la firma.
	 */
	public java.security.PrivateKey getPrivatekey()
	{
		return privatekey;
	}

	public boolean isCrlCheckEnabled()
	{
		return crlCheckEnabled;
	}

}
