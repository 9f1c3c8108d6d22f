/*
 * Creates SSL client sockets for Commons HttpClient from one lazily built SSL context. The context
 * has no key managers, and its only trust manager is X509AlwaysTrustManager. Every socket returned
 * goes through setCipherSuites inherited from DSProtocolSocketFactory, and all creation paths
 * share the synchronized getSSLContext.
 */
package com.evvador.dstk.ssl;

import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ControllerThreadSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * A Factory class for creating SSL sockets that accept any server certificate
 * (used when [HTTP] SSLValidateCert is false).
 */
public class EasySSLProtocolSocketFactory extends DSProtocolSocketFactory implements
		SecureProtocolSocketFactory {

	/** CVS revision ID */
	static final String _RCSID = "$Id $";

	private static DSTrc trc = DSLogFactory.getTrc("F_SSL", EasySSLProtocolSocketFactory.class);

	/** Configured SSL context */
	private SSLContext sslContext;

	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
			throws IOException, UnknownHostException {
		return setCipherSuites(getSSLContext().getSocketFactory().createSocket(host, port, clientHost,
				clientPort));
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException, UnknownHostException,
			ConnectTimeoutException {
		if (params == null) {
			throw new IllegalArgumentException("Parameters may not be null");
		}
		int timeout = params.getConnectionTimeout();
		// A timeout of zero means no limit, so the socket is made directly in the caller's thread.
		if (timeout == 0)
			return createSocket(host, port, localAddress, localPort);
		// ControllerThreadSocketFactory runs the four-argument createSocket in another thread and
		// throws ConnectTimeoutException when it does not finish within timeout milliseconds.
		return setCipherSuites(ControllerThreadSocketFactory.createSocket(this, host, port,
				localAddress, localPort, timeout));
	}

	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return setCipherSuites(getSSLContext().getSocketFactory().createSocket(host, port));
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		return setCipherSuites(getSSLContext().getSocketFactory().createSocket(socket, host, port,
				autoClose));
	}

	@Override
	public boolean equals(Object obj) {
		// Any two instances of exactly this class are equal and share one hash code, whatever
		// their state; subclass instances are never equal to them.
		return obj != null && obj.getClass() == EasySSLProtocolSocketFactory.class;
	}

	@Override
	public int hashCode() {
		return EasySSLProtocolSocketFactory.class.hashCode();
	}

	/**
	 * Initializes, if needed, and returns the SSL context trusting every server.
	 */
	private synchronized SSLContext getSSLContext() throws IOException {
		// Synchronized so that concurrent first calls build the context once.
		if (sslContext == null) {
			try {
				sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, new TrustManager[] { new X509AlwaysTrustManager() }, null);
			} catch (Exception e) {
				trc.error("Cannot create the SSL context", e);
				// The failure is logged and rethrown as IOException, whose message starts with the
				// exception class, with the original kept as cause.
				IOException exc = new IOException(e.getClass() + ": " + e.getMessage());
				exc.initCause(e);
				throw exc;
			}
		}
		return sslContext;
	}
}
