package com.evvador.dstk.ssl.engine;

import com.evvador.dstk.ssl.DSKeyManagerFactoryServerImpl;

import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Estende la classe DSKeyManagerFactoryServerImpl e ridefinisce il metodo per implementare
 * il JSSE engine
 */

public class DSKeyManagerFactoryServerEngineImpl extends DSKeyManagerFactoryServerImpl
{

	/**
	 * getDSKeyManager.
	 *
	 * @see com.evvador.dstk.ssl.DSKeyManagerFactoryServerImpl#getDSKeyManager(javax.net.ssl.X509KeyManager, java.util.Properties, java.lang.String) 
	 */
	@Override
	protected KeyManager getDSKeyManager(X509KeyManager keyManager, Properties serverMap, String defaultAlias) {

		// Returning DSKeyManagerEngine lets SSLEngine handshakes reach its chooseEngine overrides;
		// X509ExtendedKeyManager's own versions return null.
		return new DSKeyManagerEngine(keyManager, serverMap, defaultAlias);
		
	}
}
