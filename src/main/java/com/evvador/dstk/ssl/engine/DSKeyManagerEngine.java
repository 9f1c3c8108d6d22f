/*
 * Chooses which key alias a TLS handshake uses by wrapping another X509KeyManager, which supplies
 * the actual certificate chains and private keys. A non-empty fixed alias given at construction
 * wins for both client and server choice. Failing that, client choice looks up the peer's
 * upper-cased host name in a Properties map, and asks the wrapped manager only when no entry
 * exists. The alias-listing methods take the wrapped manager's list and, when a fixed alias is set
 * and no issuers are given, cut it down to that alias alone or to null. The SSLEngine variants
 * pass a null socket, so the host map is never consulted for them.
 */
package com.evvador.dstk.ssl.engine;

import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Classe DSKeyManager estesa che implementa il KeyManager utillizzato al
 * posto del default KeyManger di JavaJSSE. Dipende contiene un KeyManager di
 * default (passato come attributo) e in caso di mancato riconoscimento del
 * client usa questo per scegliere l'alias, altrimenti se il client viene
 * individuato, utilizza l'alias da utilizzare definito nella property che
 * include per lanciare poi il keymanager di default.
 *
 */

public class DSKeyManagerEngine extends X509ExtendedKeyManager {

	/**
	 * Shared by all instances; each public method pairs call and ret in a finally block, so the
	 * return trace is written even when the wrapped manager throws.
	 */
	private static DSTrc trc = DSLogFactory.getTrc( "F_JCE", DSKeyManagerEngine.class );
	/**
	 * Every chain and key lookup goes here, and it also chooses aliases whenever neither a fixed
	 * alias nor a host entry applies.
	 */
	private X509KeyManager defaultKeyManager;
	/**
	 * Keys must be upper case to match, since chooseClientAlias upper-cases the remote host name
	 * before the lookup; values are alias names, and an empty value means no alias for that host.
	 */
	private Properties serverMap;
	/**
	 * Stays null with the two-argument constructor; when non-empty it overrides both choose
	 * methods, and when merely non-null it also narrows the alias lists.
	 */
	private String defaultAlias = null;

	/**
	 * DSKeyManagerEngine.
	 * Costruttore che prende come parametri il keymanager di default
	 * e la server map con le istruzioni per il riconoscimento client
	 *
	 * @param defaultKeyManager
	 * @param serverMap
	 */
	public DSKeyManagerEngine( X509KeyManager defaultKeyManager, Properties serverMap ) {
		if( trc.isCallEnabled() ) trc.call( "DSKeyManagerEngine", new Object[]{ "X509KeyManager", defaultKeyManager, "Properties", serverMap} );
		try {
			this.defaultKeyManager = defaultKeyManager;
			this.serverMap = serverMap;
		} finally {
			if( trc.isCallEnabled() ) trc.ret( "DSKeyManagerEngine" );
		}
	}
	
	/**
	 * DSKeyManagerEngine.
	 * Costruttore che prende come parametri il keymanager di default,
	 * la server map con le istruzioni per il riconoscimento client
	 * e l'alias da usare in ogni caso
	 *
	 * @param defaultKeyManager
	 * @param serverMap
	 * @param defaultAlias
	 */
	public DSKeyManagerEngine( X509KeyManager defaultKeyManager, Properties serverMap, String defaultAlias ) {
		// Passing null or "" as the alias leaves the choose methods to the host map and the
		// wrapped manager, though "" still switches on list narrowing because that check only
		// tests for null.
		if( trc.isCallEnabled() ) trc.call( "DSKeyManagerEngine", new Object[]{ "X509KeyManager", defaultKeyManager, "Properties", serverMap} );
		try {
			this.defaultKeyManager = defaultKeyManager;
			this.serverMap = serverMap;
			this.defaultAlias = defaultAlias;
		} finally {
			if( trc.isCallEnabled() ) trc.ret( "DSKeyManagerEngine" );
		}
	}
	
	/**
	 * chooseClientAlias.
	 *
	 * @see javax.net.ssl.X509KeyManager#chooseClientAlias(java.lang.String[], java.security.Principal[], java.net.Socket)
	 */
	public String chooseClientAlias( String[] keyType, Principal[] issuers, Socket socket ) {
		if( trc.isCallEnabled() ) trc.call( "chooseClientAlias" );
		String alias = null;
		try {
			// Con SSLEngine non c'e' un socket: la server map non e' consultabile
			String hostName = null;
			// The socket is null on the SSLEngine path, so hostName stays null and the map lookup
			// is skipped; getHostName may do a reverse name lookup when only an IP address is
			// known.
			if( socket != null ) {
				SocketAddress socketAddress = socket.getRemoteSocketAddress();
				hostName = ((InetSocketAddress)socketAddress).getHostName().toUpperCase();
			}

			if( trc.isDebugEnabled() ) {
				traceIssuers( keyType, issuers );				
				trc.debug( "Checking first for hostname '" + hostName + "' in server map..." );
			}			
			
			// Precedence is fixed alias, then host entry, then the wrapped manager; a host that
			// has an entry never falls through to the wrapped manager.
			if (defaultAlias != null && defaultAlias.length() > 0) {
				if( trc.isDebugEnabled() ) {
					trc.debug( "KeyID configuration found: '" + defaultAlias + "'" );
				}
				alias = defaultAlias;
				
			} else if( hostName != null && serverMap.containsKey( hostName ) ) {
				alias = serverMap.getProperty( hostName );
					
				if( trc.isDebugEnabled() ) {
					trc.debug( "Alias found in server map for hostname '" + hostName + "' : '"+ alias + "'" );
				}			
				// A host mapped to an empty value yields null, so the method returns no alias
				// without asking the wrapped manager.
				if( alias != null && alias.length() == 0 ) alias = null;
				
			} else {
				if( trc.isDebugEnabled() ) {
					trc.debug( "No matching hostname found in server map, configured token is used." );				
				}			
				// The wrapped manager receives the original socket, which is null when called
				// through chooseEngineClientAlias.
				alias = defaultKeyManager.chooseClientAlias( keyType, issuers, socket );
			}
				
			// Warns only for RSA key types and only when no alias resulted; a found alias is
			// wrapped in a one-element array so the helper sees a non-empty list.
			if( trc.isWarnEnabled() ) {
				traceAliasNotFound( keyType, issuers, alias == null ? new String[] {} : new String[] { alias } );
			}			
			return alias;			
		} finally {
			if( trc.isCallEnabled() ) trc.ret( "chooseClientAlias", alias );
		}
	}

	/**
	 * chooseServerAlias.
	 *
	 * @see javax.net.ssl.X509KeyManager#chooseServerAlias(java.lang.String, java.security.Principal[], java.net.Socket)
	 */
	public String chooseServerAlias( String keyType, Principal[] issuers, Socket socket ) {
		if( trc.isCallEnabled() ) trc.call( "chooseServerAlias" );
		String alias = null;

		try {
			if( trc.isDebugEnabled() ) {
				traceIssuers( new String[] { keyType }, issuers );
			}			

			// Unlike client choice there is no host-map step here: the result is the fixed alias
			// or the wrapped manager's choice.
			if (defaultAlias != null && defaultAlias.length() > 0) {				
				if( trc.isDebugEnabled() ) {
					trc.debug( "KeyID configuration found: '" + defaultAlias + "'" );
				}
				alias = defaultAlias;
			} else {
				alias = defaultKeyManager.chooseServerAlias( keyType, issuers, socket );
			}
				
			if( trc.isWarnEnabled() ) {
				traceAliasNotFound( new String[] { keyType }, issuers, alias == null ? new String[] {} : new String[] { alias } );
			}			
			return alias;
		} finally {
			if( trc.isCallEnabled() ) trc.ret( "chooseServerAlias", alias );
		}
	}

	/**
	 * getCertificateChain.
	 *
	 * @see javax.net.ssl.X509KeyManager#getCertificateChain(java.lang.String)
	 */
	public X509Certificate[] getCertificateChain( String alias ) {
		if( trc.isCallEnabled() ) trc.call( "getCertificateChain", new Object[]{ "alias", alias } );
		X509Certificate[] certs = null;
		try {
			if( trc.isDebugEnabled() ) {
				trc.debug( "Searching certificate chain for key alias '" + alias + "'" );
			}			
			certs = defaultKeyManager.getCertificateChain( alias );
			// Warns on a null or empty chain, but the result is returned unchanged either way.
			if( ( certs == null || certs.length < 1 ) && trc.isWarnEnabled() ) {
				trc.warn( "Certificate chain not found for key alias '" + alias + "'" );
			}			
			return certs;
		} finally {
			if( trc.isCallEnabled() ) trc.ret( "getCertificateChain" );
		}
	}

	/**
	 * getPrivateKey.
	 *
	 * @see javax.net.ssl.X509KeyManager#getPrivateKey(java.lang.String)
	 */
	public PrivateKey getPrivateKey( String alias ) {
		if( trc.isCallEnabled() ) trc.call( "getPrivateKey", new Object[]{ "alias", alias } );

		PrivateKey pk = null;

		try {
			trc.debug( "Searching private key with key alias '" + alias + "'" );

			pk = defaultKeyManager.getPrivateKey( alias );

			// A missing key is returned as null after the warning, not replaced.
			if( trc.isWarnEnabled() && pk == null ) {
				trc.warn( "Private key with alias '" + alias + "' has not been found" );
			}
			return pk;
		} finally {
			if( trc.isCallEnabled() ) trc.ret( "getPrivateKey" );
		}
	}
	
	/**
	 * getClientAliases.
	 *
	 * @see javax.net.ssl.X509KeyManager#getClientAliases(java.lang.String, java.security.Principal[])
	 */
	public String[] getClientAliases( String keyType, Principal[] issuers ) {
		if( trc.isCallEnabled() ) trc.call( "getClientAliases" );

		if( trc.isDebugEnabled() ) {
			traceIssuers( new String[] { keyType }, issuers );
		}

		String aliases[] = null;
		try {
			// The list is traced before narrowing, so the debug output shows the unfiltered
			// aliases.
			aliases = defaultKeyManager.getClientAliases( keyType, issuers );

			if( trc.isWarnEnabled() ) {
				traceAliasNotFound( new String[] { keyType }, issuers, aliases );
			}
			
			if( trc.isDebugEnabled() ) {
				traceFoundAliases( keyType, aliases );
			}
			
			// Narrowing applies only when the peer named no issuers; with issuers given, the
			// wrapped manager's list is returned untouched.
			if (defaultAlias != null && (issuers == null || issuers.length == 0)) {
				aliases = checkDefaultAlias(keyType, aliases);
			}
			
			return aliases;
		} finally {
			if( trc.isCallEnabled() ) trc.ret( "getClientAliases" );
		}
	}	

	/**
	 * getServerAliases.
	 *
	 * @see javax.net.ssl.X509KeyManager#getServerAliases(java.lang.String, java.security.Principal[])
	 */
	public String[] getServerAliases( String keyType, Principal[] issuers ) {
		if( trc.isCallEnabled() ) trc.call( "getServerAliases" );

		if( trc.isDebugEnabled() ) {
			traceIssuers( new String[] { keyType }, issuers );
		}

		String aliases[] = null;
		try {
			aliases = defaultKeyManager.getServerAliases( keyType, issuers );

			if( trc.isWarnEnabled() ) {
				traceAliasNotFound( new String[] { keyType }, issuers, aliases );
			}
			
			if( trc.isDebugEnabled() ) {
				traceFoundAliases( keyType, aliases );
			}
			
			// Same narrowing rule as getClientAliases, applied to server aliases.
			if (defaultAlias != null && (issuers == null || issuers.length == 0)) {
				aliases = checkDefaultAlias(keyType, aliases);
			}
			
			return aliases;
		} finally {
			if( trc.isCallEnabled() ) trc.ret( "getServerAliases" );
		}
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509ExtendedKeyManager#chooseEngineClientAlias(java.lang.String[], java.security.Principal[], javax.net.ssl.SSLEngine)
	 */
	@Override
	public String chooseEngineClientAlias(String[] keyType,	Principal[] issuers, SSLEngine engine) {
		// The engine is not forwarded, so the wrapped manager also sees a null socket whenever no
		// fixed alias is set.
		return chooseClientAlias(keyType, issuers, null);
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509ExtendedKeyManager#chooseEngineServerAlias(java.lang.String, java.security.Principal[], javax.net.ssl.SSLEngine)
	 */
	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		// As with chooseEngineClientAlias, the engine is dropped and a null socket is passed on.
		return chooseServerAlias(keyType, issuers, null);
	}	
	
	/**
	 * Writes a single debug entry with one indexed line per alias; nothing is traced for a null or
	 * empty list.
	 */
	private void traceFoundAliases( String keyType, String[] aliases ) {
		if( aliases != null && aliases.length > 0 ) {
			StringBuffer line = new StringBuffer();
			line.append( "[" + keyType + "] Following aliases have been found:" );
			for( int i = 0; i < aliases.length; i++ ) {				
				line.append( "\n[" + i + "] " + aliases[i] );				
			}
			trc.debug( line.toString() );
		}		
	}
	
	/**
	 * For each entry equal to "RSA" ignoring case, and only when aliases is null or empty, writes
	 * a warning plus one line per issuer; for example {"RSA","EC"} with no aliases gives one
	 * warning block. keyTypes must be non-null.
	 */
	private void traceAliasNotFound( String[] keyTypes, Principal[] issuers, String[] aliases ) {
		for( int i = 0; i < keyTypes.length; i++ ) {
			if( "RSA".equalsIgnoreCase( keyTypes[i] ) && ( aliases == null || aliases.length < 1 ) ) {
				trc.warn( "Key aliases matching following issuers not found: " );				
				if( issuers != null ) {
					for( int j = 0; j < issuers.length; j++ ) {
						trc.warn( "[" + j + "] " + issuers[j].toString() );
					}
				} else {
					trc.warn( "- No rules for issuers!" );
				}				
			}
		}		
	}
	
	/**
	 * Builds one debug message; a null keyType or issuers array is replaced by placeholder text,
	 * and every key type, including the last, is followed by a comma.
	 */
	private void traceIssuers( String[] keyType, Principal[] issuers ) {
		StringBuffer line = new StringBuffer();				
		line.append( "Searching Client key alias matching following key types: \n" );
		if( keyType != null ) {
			for( int i = 0; i < keyType.length; i++ ) {
				line.append( " [" + keyType[i] + "]" );
				line.append( "," );				
			}
		} else {
			line.append( "- No rules for key types!" );
		}		
		
		line.append( "\nand following issuers:" );
		if( issuers != null ) {
			for( int i = 0; i < issuers.length; i++ ) {
				line.append( "\n[" + i + "] " + issuers[i].getName() );				
			}
		} else {
			line.append( "- No rules for issuers!" );
		}
		
		trc.debug( line.toString() );
	}
	
	/**
	 * Callers only reach this with defaultAlias non-null. Example: aliases {"a","b"} with
	 * defaultAlias "b" gives {"b"}; with defaultAlias "c" it gives null and a warning. A null or
	 * empty list comes back as passed, and matching uses equals, so case matters.
	 */
	private String[] checkDefaultAlias(String keyType, String[] aliases) {
		String[] aliasesFound = aliases;
		if (aliases != null && aliases.length > 0) {
			boolean found = false;
			for(int i=0; i<aliases.length; i++) {
				if (defaultAlias.equals(aliases[i])) {
					found = true;
				}
			}
			if (found) {
				aliasesFound = new String[] {defaultAlias};
			} else {
				if( trc.isWarnEnabled() ) {
					trc.warn( "'"+ defaultAlias + "' private key (type=" + keyType + ") not found in configured SSL token.." );
				}
				aliasesFound = null;
			}
		}
		return aliasesFound;
	}
}
