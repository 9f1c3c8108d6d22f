package com.evvador.dstk.ssl;

import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.X509KeyManager;

/**
 * Wraps another X509KeyManager. A non-null default alias overrides every alias choice. Otherwise
 * client aliases are looked up by remote host name in the server map, and other lookups go to the
 * wrapped manager.
 */
public class DSKeyManager implements X509KeyManager
{
	private static DSTrc trc = DSLogFactory.getTrc( "F_SSL", DSKeyManager.class );

	private X509KeyManager defaultKeyManager;
	private Properties serverMap;
	/**
	 * Null means no override. Only the three-argument constructor sets it.
	 */
	private String defaultAlias = null;


	/**
	 * Leaves the default alias null, so aliases always come from the server map or the wrapped
	 * manager.
	 */
	public DSKeyManager( X509KeyManager defaultKeyManager, Properties serverMap )
	{
		if ( trc. isCallEnabled() )
			trc. call( "DSKeyManager", "X509KeyManager", defaultKeyManager, "Properties", serverMap );

		try
		{
			this. defaultKeyManager = defaultKeyManager;
			this. serverMap = serverMap;
		}
		finally
		{
			if ( trc. isCallEnabled() )
				trc. ret( "DSKeyManager" );
		}
	}

	/**
	 * Creates a key manager that always uses the given alias when it is not null.
	 *
	 * @param defaultKeyManager key manager the lookups are delegated to
	 * @param serverMap map of remote hostnames to key aliases
	 * @param defaultAlias alias to use, or null
	 */
	public DSKeyManager( X509KeyManager defaultKeyManager, Properties serverMap, String defaultAlias )
	{
		if ( trc. isCallEnabled() )
			trc. call( "DSKeyManager", "X509KeyManager", defaultKeyManager, "Properties", serverMap, "defaultAlias", defaultAlias );

		try
		{
			this. defaultKeyManager = defaultKeyManager;
			this. serverMap = serverMap;
			this. defaultAlias = defaultAlias;
		}
		finally
		{
			if ( trc. isCallEnabled() )
				trc. ret( "DSKeyManager" );
		}

	}

	/**
	 * Given the hostname of the remote server, return the alias of the key in the key store
	 * that the client will use in the handshaking with the server.
	 *
	 * @param keyType key algorithm types
	 * @param issuers list of trusted CAs
	 * @param socket connected socket to the remote server
	 * @return string
	 */

	public String chooseClientAlias( String[] keyType, Principal[] issuers, Socket socket )
	{
		if ( trc. isCallEnabled() )
			trc. call( "chooseClientAlias" );

		String alias = null;

		try
		{
			// The fixed alias is returned before the socket, key types or issuers are looked at,
			// so it is used even when its key does not match the requested types.
			if ( defaultAlias != null )
			{
				alias = defaultAlias;
				return defaultAlias;
			}

			// The socket must be connected, with an InetSocketAddress as remote address. Otherwise
			// this throws. The name is upper-cased, and Properties keys match case-sensitively, so
			// map keys must be upper case to match.
			SocketAddress socketAddress = socket. getRemoteSocketAddress();
			String hostName = ( ( InetSocketAddress )socketAddress ). getHostName(). toUpperCase();

			if ( trc. isDebugEnabled() )
			{
				StringBuffer line = new StringBuffer();

				line. append( "Searching Client key alias matching following key types: \n" );

				if ( keyType == null )
					line. append( "- No rules for key types!" );
				else
					for ( int i = 0; i < keyType. length; i++ )
					{
						line. append( " [" + keyType[ i ] + "]" );
						line. append( "," );
					}

				line. append( "\nand following issuers:" );

				if ( issuers == null )
					line. append( "- No rules for issuers!" );
				else
					for ( int i = 0; i < issuers. length; i++ )
						line. append( "\n[" + i + "] " + issuers[ i ]. getName() );

				trc. debug( line. toString() );

				trc. debug( "Checking first for hostname '" + hostName + "' in server map..." );
			}

			// containsKey is used instead of testing getProperty for null. This lets a host mapped
			// to an empty value skip the wrapped manager.
			if ( serverMap. containsKey( hostName ) )
			{
				alias = serverMap. getProperty( hostName );

				if ( trc. isDebugEnabled() )
					trc. debug( "Alias found in server map for hostname '" + hostName + "' : '" + alias + "'" );

				// An empty value for a host yields a null alias, so no client key is offered to
				// that host. The wrapped manager is not consulted.
				if ( ( alias != null ) && ( alias. length() == 0 ) ) alias = null;
			}
			else
			{
				if ( trc. isDebugEnabled() )
					trc. debug( "No matching hostname found in server map, configured token is used." );

				alias = defaultKeyManager. chooseClientAlias( keyType, issuers, socket );
			}

			if ( trc. isWarnEnabled() )
				if ( alias == null )
				{
					trc. warn( "Client key alias matching following issuers not found: " );

					if ( issuers == null )
						trc. warn( "- No rules for issuers!" );
					else
						for ( int i = 0; i < issuers. length; i++ )
							trc. warn( "[" + i + "] " + issuers[ i ]. toString() );
				}

			return alias;
		}
		finally
		{
			if ( trc. isCallEnabled() )
				trc. ret( "chooseClientAlias", alias );
		}
	}

	/**
	 * Given the type of keyalgorithm used, return the alias of something in the keystore the server will use in
	 * the handshaking with the client.
	 *
	 * @param keyType key algorithm type
	 * @param issuers certificate issuers accepted by the server (normally derived from trusted CAs)
	 * @param socket socket used by an already connected client
	 */

	public String chooseServerAlias( String keyType, Principal[ ] issuers, Socket socket )
	{
		if ( trc. isCallEnabled() )
			trc. call( "chooseServerAlias" );

		String alias = null;

		try
		{
			// The same override as on the client side. It is returned for every key type asked
			// for.
			if ( defaultAlias != null )
			{
				alias = defaultAlias;
				return defaultAlias;
			}

			if ( trc. isDebugEnabled() )
			{
				StringBuffer line = new StringBuffer();

				line. append( "[" + keyType + "] Searching Server key "
									+ "alias matching following issuers:" );

				if ( issuers == null )
					line. append( "- No rules for issuers!" );
				else
					for ( int i = 0; i < issuers. length; i++ )
						line. append( "\n[" + i + "] " + issuers[ i ]. getName() );

				trc. debug( line. toString() );
			}

			alias = defaultKeyManager. chooseServerAlias( keyType, issuers, socket );

			// Only a missing RSA alias is warned about. A null result for other key types passes
			// silently.
			if ( trc. isWarnEnabled() )
				if ( "RSA".equalsIgnoreCase( keyType ) && ( alias == null ) )
				{
					trc. warn( "Server key alias matching following issuers not found: " );

					if ( issuers == null )
						trc. warn( "- No rules for issuers!" );
					else
						for ( int i = 0; i < issuers. length; i++ )
							trc. warn( "[" + i + "] " + issuers[ i ]. toString() );
				}

			return alias;
		}
		finally
		{
			if ( trc. isCallEnabled() )
				trc. ret( "chooseServerAlias", alias );
		}
	}

	/**
	 * Get the certificate chain for an alias previously returned from chooseClientAlias or chooseServerAlias
	 *
	 * @param alias string certificate alias
	 * @return java.security.cert.X509Certificates[]  chain
	 */
	public X509Certificate[] getCertificateChain( String alias )
	{
		if ( trc. isCallEnabled() )
			trc. call( "getCertificateChain", "alias", alias );

		X509Certificate[] certs = null;

		try
		{
			if ( trc. isDebugEnabled() )
				trc. debug( "Searching certificate chain for key alias '" + alias + "'" );

			certs = defaultKeyManager. getCertificateChain( alias );

			// Null and empty chains get the same warning. The array is returned unchanged either
			// way.
			if ( ( certs == null || certs. length < 1 ) )
				if ( trc. isWarnEnabled() )
					trc. warn( "Certificate chain not found for key alias '" + alias + "'" );

			return certs;
		}
		finally
		{
			if ( trc. isCallEnabled() )
				trc. ret( "getCertificateChain" );
		}
	}

	/**
	 * Get a private key given its alias from the key store
	 *
	 * @param alias string containing an alias.
	 */

	public PrivateKey getPrivateKey( String alias )
	{
		if ( trc. isCallEnabled() )
			trc. call( "getPrivateKey", "alias", alias );

		PrivateKey pk = null;

		try
		{
			trc. debug( "Searching private key with key alias '" + alias + "'" );

			pk = defaultKeyManager. getPrivateKey( alias );

			if ( trc. isWarnEnabled() )
				if ( pk == null )
					trc. warn( "Private key with alias '" + alias + "' has not been found" );

			return pk;
		}
		finally
		{
			if ( trc. isCallEnabled() )
				trc. ret( "getPrivateKey" );
		}
	}

	/**
	 * Get matching aliases for authenticating the client side of the SSL connection, given the key
	 * type and a list of trusted issuers.
	 *
	 * If a default alias is set and no issuers are given, only the default alias is returned when
	 * it is among the found aliases.
	 *
	 * @param keyType key algorithm type, e.g. RSA
	 * @param issuers authorised list of issuers
	 * @return array of matching aliases
	 */
	public String[] getClientAliases( String keyType, Principal[ ] issuers )
	{
		if ( trc. isCallEnabled() )
			trc. call( "getClientAliases" );

		if ( trc. isDebugEnabled() )
		{
			StringBuffer line = new StringBuffer();

			line. append( "[" + keyType + "] Searching Client key "
								+ "aliases matching following issuers:" );

			if ( issuers == null )
				line. append( "- No rules for issuers!" );
			else
				for ( int i = 0; i < issuers. length; i++ )
					line. append( "\n[" + i + "] " + issuers[ i ]. getName() );

			trc. debug( line. toString() );
		}

		String[] aliases = null;

		try
		{
			aliases = defaultKeyManager. getClientAliases( keyType, issuers );

			if ( trc. isWarnEnabled() )
				if ( "RSA".equalsIgnoreCase( keyType ) )
					if ( ( aliases == null ) || ( aliases. length < 1 ) )
					{
						trc. warn( "Client key aliases matching following issuers not found: " );

						if ( issuers == null )
							trc. warn( "- No rules for issuers!" );
						else
							for ( int i = 0; i < issuers. length; i++ )
								trc. warn( "[" + i + "] " + issuers[ i ]. toString() );
					}

			if ( trc. isDebugEnabled() )
				if ( ( aliases != null ) && ( aliases. length > 0 ) )
				{
					StringBuffer line = new StringBuffer();

					line. append( "[" + keyType + "] Following aliases have been found:" );

					for ( int i = 0; i < aliases. length; i++ )
						line. append( "\n[" + i + "] " + aliases[ i ] );

					trc. debug( line. toString() );
				}

			// The default alias narrows the list only when the caller gives no issuers. When
			// issuers are given, the wrapped manager's list is returned as is.
			if ( ( defaultAlias != null ) && ( ( issuers == null ) || ( issuers. length == 0 ) ) )
				aliases = checkDefaultAlias( keyType, aliases );
			else if ( trc. isDebugEnabled() )
			{
				trc. debug( "Current default alias: " + defaultAlias );
				trc. debug( "Issuers: " + issuers );
			}

			return aliases;
		}
		finally
		{
			if ( trc. isCallEnabled() )
				trc. ret( "getClientAliases" );
		}
	}

	/**
	 * Requires defaultAlias to be non-null. A null or empty list is returned unchanged. If the
	 * default alias is in the list, a one-element array holding it is returned; otherwise null.
	 * For example, {"a","b"} with default "b" gives {"b"}, and with default "c" gives null.
	 */
	private String[ ] checkDefaultAlias( String keyType, String[ ] aliases )
	{
		if ( trc. isCallEnabled() )
			trc. call( "checkDefaultAlias", "keyType", keyType, "aliases", aliases );

		try
		{
			if ( ( aliases != null ) && ( aliases. length > 0 ) )
			{
				boolean found = false;

				int i;

				// Matching is exact and case-sensitive.
				for ( i = 0; i < aliases. length; i++ )

					if ( defaultAlias. equals( aliases[ i ] ) )
					{
						found = true;
						break;
					}

				if ( found )
					aliases = new String[ ] { defaultAlias };
				else
				{
					if ( trc. isWarnEnabled() ) trc. warn( "'" + defaultAlias + "' private key (type=" + keyType + ") not found in configured SSL token.." );
					aliases = null;
				}
			}

			return aliases;
		}
		finally
		{
			if ( trc. isCallEnabled() )
				trc. ret( aliases );
		}
	}

	/**
	 * Returns the aliases authorized for secure socket connections as SSL servers, given the key
	 * type and a list of trusted issuers.
	 *
	 * If a default alias is set and no issuers are given, only the default alias is returned when
	 * it is among the found aliases.
	 *
	 * @param keyType   string key algorithm typ RSA
	 * @param issuers   authorized list of issuers
	 * @return array of matching aliases
	 */

	public String[] getServerAliases( String keyType, Principal[] issuers )
	{
		if ( trc. isCallEnabled() )
			trc. call( "getServerAliases", "keyType", keyType, "issuers", issuers );

		if ( trc. isDebugEnabled() )
		{
			StringBuffer line = new StringBuffer();

			line. append( "[" + keyType + "] Searching Server key " + "aliases matching following issuers:" );

			if ( issuers == null )
				line. append( "- No rules for issuers!" );
			else
				for ( int i = 0; i < issuers. length; i++ )
					line. append( "\n[" + i + "] " + issuers[ i ]. getName() );

			trc. debug( line. toString() );
		}

		String[] aliases = null;

		try
		{
			aliases = defaultKeyManager. getServerAliases( keyType, issuers );

			if ( trc. isWarnEnabled() )
				if ( "RSA".equalsIgnoreCase( keyType ) )
					if ( ( aliases == null ) || ( aliases. length < 1 ) )
					{
						trc. warn( "Server key aliases matching following issuers not found: " );

						if ( issuers == null )
							trc. warn( "- No rules for issuers!" );
						else
							for ( int i = 0; i < issuers. length; i++ )
								trc. warn( "[" + i + "] " + issuers[ i ]. toString() );
					}

			if ( trc. isDebugEnabled() )
				if ( ( aliases != null ) && ( aliases. length > 0 ) )
				{
					StringBuffer line = new StringBuffer();

					line. append( "[" + keyType + "] Following aliases have been found:" );

					for ( int i = 0; i < aliases. length; i++ )
						line. append( "\n[" + i + "] " + aliases[ i ] );

					trc. debug( line. toString() );
				}
				else trc. debug( "No aliases found! " );

			// Same narrowing rule as for client aliases: it applies only when no issuers are
			// given.
			if ( ( defaultAlias != null ) && ( ( issuers == null ) || ( issuers. length == 0 ) ) )
				aliases = checkDefaultAlias( keyType, aliases );
			else if ( trc. isDebugEnabled() )
			{
				trc. debug( "Current default alias: " + defaultAlias );
				trc. debug( "Issuers: " + issuers );
			}

			return aliases;
		}
		finally
		{
			if ( trc. isCallEnabled() )
				trc. ret( aliases );
		}
	}
}
