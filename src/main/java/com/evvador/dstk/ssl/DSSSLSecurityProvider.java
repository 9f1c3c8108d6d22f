package com.evvador.dstk.ssl;

import iaik.security.ssl.SecurityProvider;

/**
 * Security provider that DSJSSEProvider installs for the TLS library. It takes its crypto objects
 * from the installed JCA/JCE providers, among them the IAIK software provider that DSJSSEProvider
 * puts first.
 */
public class DSSSLSecurityProvider extends SecurityProvider {
	static final String _RCSID = "$Id $";

	public DSSSLSecurityProvider() {
		super();
	}
}
