/*
 * Builds the key manager a JSSE factory hands out. It loads a hostname-to-alias map from a
 * classpath resource. When no keystore is passed, it opens one chosen by the protocol
 * configuration. It then initializes the JVM's key manager factory and wraps the first X509 key
 * manager in a DSKeyManager bound to the configured key alias. internalEngineInit stores that
 * wrapper in keyManager, which engineGetKeyManagers returns, so the init call must come first.
 */
package com.evvador.dstk.ssl;

import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.cfg.DSProtocolConfig;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.pwddb.DSPasswordDatabase;
import com.evvador.dstk.pwddb.impl.DSPasswordDatabaseManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

/**
 * Abstract factory for a key manager.
 */
public abstract class DSKeyManagerFactoryImpl extends KeyManagerFactorySpi
{
	/**
	 *	Trace
	 */
	private static DSTrc trc = DSLogFactory.getTrc( "F_SSL", DSKeyManagerFactoryImpl.class );

	/**
	 *	Key manager
	 */
	private KeyManager keyManager = null;

	/**
	 * Always returns a one-element array; before internalEngineInit has succeeded, that element is
	 * null.
	 */
	@Override
	public KeyManager[] engineGetKeyManagers()
	{
		if ( trc. isCallEnabled() )
			trc. call( "engineGetKeyManagers" );

		try
		{
			return new KeyManager[ ]
			{
				keyManager
			};
		}
		finally
		{
			if ( trc. isCallEnabled() )
				trc. ret( "engineGetKeyManagers" );

		}
	}

	@Override
	public abstract void engineInit( final KeyStore ks, char[] password ) throws DSKeyStoreException, DSNoSuchAlgorithmException,
			DSUnrecoverableKeyException;

	/**
	 * Initialize the factory with the data supplied by the parameters that come
	 * from a DSProtocolConfiguration as part of a JSSE configuration.
	 *
	 * @param ks    keystore
	 * @param password  keystore password
	 * @param isServer to distinguish client or server settings
	 */
	public void internalEngineInit( final KeyStore ks, char[] password, final boolean isServer ) throws DSKeyStoreException,
			DSNoSuchAlgorithmException, DSUnrecoverableKeyException
	{
		// With no endpoint given, the configuration lookups below receive a null hostname and port
		// -1.
		internalEngineInit( ks, password, isServer, null, -1 );
	}

	/**
	 * Initialize the factory with the data supplied by the parameters that come
	 * from a DSProtocolConfiguration as part of a JSSE configuration.
	 *
	 * @param iks    keystore
	 * @param password  keystore password
	 * @param isServer to distinguish client or server settings
	 */
	public void internalEngineInit( final KeyStore iks, char[] password, final boolean isServer, final String hostname, final int port )
			throws DSKeyStoreException, DSNoSuchAlgorithmException, DSUnrecoverableKeyException
	{
		// Kept in a local variable so a null keystore can be replaced by one this method opens
		// itself.
		KeyStore ks = iks;

		if ( trc. isCallEnabled() )
			trc. call( "engineInit", "KeyStore", ks, "char[]", "********" );

		try
		{
			// The system property overrides the JVM default algorithm; a blank value fails here
			// rather than later in KeyManagerFactory.getInstance.
			String defaultAlg = System. getProperty( "dstk.default.keymanager.alg", KeyManagerFactory. getDefaultAlgorithm() );

			if ( defaultAlg == null || defaultAlg. trim(). length() == 0 )
				throw new DSNoSuchAlgorithmException( new NoSuchAlgorithmException( "The system property dstk.default.keymanager.alg should be set "
																						+ "to the JVM's default keymanagment algorithm" ), -531300352, 17 );

			/* These are the properties for the entity mapping */
			String keyMapFile = System. getProperty( "dstk.server_key_map.file", "/server-key-map.properties" );
			Properties serverMap = new Properties();

			try
			{
				// A missing resource yields null and leaves the map empty, so DSKeyManager then
				// sends every client alias choice to the wrapped manager; only a read failure
				// throws.
				InputStream is = getClass(). getResourceAsStream( keyMapFile );

				if ( ( is != null ) )
					serverMap. load( is );
			}
			catch ( IOException e )
			{
				throw new DSUnrecoverableKeyException( new UnrecoverableKeyException( "Cannot read key map file " + keyMapFile + ": " + e. getMessage() ), -531300352, 1696 );
			}

			if ( trc. isInfoEnabled() )
				if ( serverMap. size() > 0 )
					trc. info( "Loaded server map: " + serverMap );

			DSProtocolConfig config = DSSSLConfig. getInstance();

			// Reduces to (isServer or client authentication enabled) and no keystore passed; in
			// any other case the given keystore, possibly null, goes straight to factory.init.
			if ( ( ( DSSSLConfig. getInstance(). isClientAuthEnabled( hostname, port, isServer ) && !isServer ) || isServer ) && ks == null )
			{
				String cryptosystemName = config. getCryptosystem( hostname, port, isServer );

				/* In this case the default keystore type is "TOKSOFT". */
				if ( cryptosystemName == null )
				{
					if ( trc. isWarnEnabled() )
						trc. warn( ( isServer ? "SSL Server" : "SSL Client" ) + " [" + hostname + ":" + port
									+ "] is trying to configure using null keystore. "
									+ "Default keystore " + "TOKSOFT" + "  will be used " );

					cryptosystemName = "TOKSOFT";
				}

				String type = cryptosystemName;

				// Any name outside the five listed is treated as a PKCS#11 token, e.g. a
				// cryptosystem named "X" yields type "PKCS11KeyStore".
				if ( !type. equalsIgnoreCase( "JKS" ) && !type. equalsIgnoreCase( "PKCS12" )
						&& !type. equalsIgnoreCase( "JCEKS" ) && !"I.D.S".equalsIgnoreCase( type )

						&& !"TOKSOFT". equalsIgnoreCase( type ) )
					type = "PKCS11KeyStore";

				try
				{
					ks = KeyStore. getInstance( type );
				}
				catch ( Exception e )
				{
					throw new DSKeyStoreException( e, -531300352, 1696 );
				}

				// The token name does double duty: it is the password database key and, for
				// file-based types, the path of the keystore file.
				String name = config. getTokenName( hostname, port, isServer );
				DSPasswordDatabase javaPassDB = DSPasswordDatabaseManager. getInstance();

				/* Fetch the token password from the password database */
				try
				{
					String resourceType = type;

					// For PKCS#11, the password is looked up under the configured cryptosystem
					// name rather than the generic keystore type.
					if ( "PKCS11KeyStore".equalsIgnoreCase( type ) )
						resourceType = cryptosystemName;

					byte[] pwd = javaPassDB. getPassword( null, resourceType, name );
					// The caller's password is discarded on this path and replaced by the database
					// value, decoded with the platform default charset.
					password = new String( pwd ). toCharArray();
				}
				catch ( Exception e )
				{
					throw new DSKeyStoreException( e, -531300352, 768 );
				}

				try
				{
					// PKCS#11 keystores load from the token with a null stream; every other type
					// is read from the file named by the token name, closed even if loading fails.
					if ( type. equals( "PKCS11KeyStore" ) )
						ks. load( null, password );
					else
					{
						FileInputStream in = new FileInputStream( name );
						try
						{
							ks. load( in, password );
						}
						finally
						{
							in. close();
						}
					}
				}
				catch ( CertificateException e )
				{
					throw new DSKeyStoreException( e, -531300352, 1536 );
				}
				catch ( IOException e )
				{
					throw new DSKeyStoreException( e, -531300352, 1681 );
				}
				catch ( NoSuchAlgorithmException e )
				{
					throw new DSNoSuchAlgorithmException( e, -531300352, 11 );
				}
			}

			KeyManagerFactory factory = null;

			try
			{
				factory = KeyManagerFactory. getInstance( defaultAlg );
				// The same password that unlocked the keystore is used to recover its private
				// keys.
				factory. init( ks, password );
			}
			catch ( KeyStoreException e )
			{
				throw new DSKeyStoreException( e, -531300352, 1696 );
			}
			catch ( UnrecoverableKeyException e )
			{
				throw new DSUnrecoverableKeyException( e, -531300352, 1696 );
			}
			catch ( NoSuchAlgorithmException e )
			{
				throw new DSNoSuchAlgorithmException( e, -531300352, 11 );
			}

			KeyManager[] keyManagers = factory. getKeyManagers();

			if ( keyManagers == null || keyManagers. length == 0 )
				throw new DSNoSuchAlgorithmException( new NoSuchAlgorithmException( "The default algorithm :" + defaultAlg + " produced no key managers" ), -531300352, 17 );

			X509KeyManager x509KeyManager = null;

			// Only the first X509KeyManager is kept; any other managers the factory returned are
			// dropped.
			for ( int i = 0; i < keyManagers. length; i++ )
				if ( keyManagers[ i ] instanceof X509KeyManager )
				{
					x509KeyManager = ( X509KeyManager )keyManagers[ i ];
					break;
				}

			if ( x509KeyManager == null )
				throw new DSNoSuchAlgorithmException( new NoSuchAlgorithmException( "The default algorithm :" + defaultAlg + " did not produce a X509 Key manager" ), -531300352, 17 );

			// When the configuration returns a non-null alias, DSKeyManager returns it for every
			// client and server alias choice and ignores the server map.
			String alias = DSSSLConfig. getInstance(). getKeyID( hostname, port, isServer );
			keyManager = getDSKeyManager( x509KeyManager, serverMap, alias );
		}
		finally
		{
			if ( trc. isCallEnabled() )
				trc. ret( "engineGetKeyManagers" );
		}
	}

	@Override
	public abstract void engineInit( final ManagerFactoryParameters spec ) throws InvalidAlgorithmParameterException;

	/**
	 * Protected factory hook, so a subclass can supply a different wrapper around the same
	 * delegate, map and alias.
	 */
	protected KeyManager getDSKeyManager( X509KeyManager defaultKeyManager, Properties serverMap, String defaultAlias )
	{
		return new DSKeyManager( defaultKeyManager, serverMap, defaultAlias );
	}
}
