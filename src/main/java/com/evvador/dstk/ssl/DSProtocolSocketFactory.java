package com.evvador.dstk.ssl;

import com.evvador.dstk.DSConfig;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

public class DSProtocolSocketFactory {
	protected static DSConfig conf = DSConfig.getInstance();
	protected String[] sslCipherSuites = null;

	/**
	 * Set the chosen cipher suites into the created SSLSocket
	 * 
	 * @param socket created socket
	 * @return the same socket
	 */
	protected Socket setCipherSuites(Socket socket) {
		// A null suite list, or a socket that is not an SSLSocket, leaves the socket's own suites
		// unchanged.
		if (this.sslCipherSuites != null && socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledCipherSuites(this.sslCipherSuites);
		}

		return socket;
	}

	/**
	 * Create a new DSProtocolSocketFactory
	 */
	public DSProtocolSocketFactory() {
		// Suites are read once at construction, so a later configuration change does not reach an
		// existing factory.
		this.sslCipherSuites = conf.getSSLCipherSuites();
	}
}
