/*
 * Checks an established SSL session, rejecting it by throwing SSLPeerUnverifiedException.
 */
package com.evvador.dstk.ssl;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public interface DSSessionValidator {
	final static String _RCSID = "$Id $";

	public void validate(SSLSession sslSession) throws SSLPeerUnverifiedException;
}
