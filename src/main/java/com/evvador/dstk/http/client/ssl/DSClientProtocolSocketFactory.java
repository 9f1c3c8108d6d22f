package com.evvador.dstk.http.client.ssl;

import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ControllerThreadSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A factory of SSL sockets for the remote mediation client: the client key comes from the client
 * license (a PKCS12 key store) and every server certificate must pass the license check of
 * {@link DSClientX509TrustManager}. The SSL context is built on the first socket, so the factory
 * can be made (and registered) without reading the key stores; a set-up failure is reported as
 * {@link DSClientInitializationError}.
 */
public class DSClientProtocolSocketFactory implements SecureProtocolSocketFactory {

	/** CVS revision ID */
	static final String _RCSID = "$Id $";

	static DSTrc trc = DSLogFactory.getTrc("F_HTTP", DSClientProtocolSocketFactory.class);

	private URL keystoreUrl;
	private String keystorePassword;
	private URL truststoreUrl;
	private String truststorePassword;

	/** Configured SSL context */
	private SSLContext sslContext = null;

	/**
	 * @param keystoreUrl client key store (PKCS12 client license)
	 * @param keystorePassword its password, also the key password
	 * @param truststoreUrl trust store (PKCS12)
	 * @param truststorePassword its password
	 */
	public DSClientProtocolSocketFactory(URL keystoreUrl, String keystorePassword, URL truststoreUrl,
			String truststorePassword) {
		this.keystoreUrl = keystoreUrl;
		this.keystorePassword = keystorePassword;
		this.truststoreUrl = truststoreUrl;
		this.truststorePassword = truststorePassword;
	}

	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
			throws IOException, UnknownHostException {
		return getSSLContext().getSocketFactory().createSocket(host, port, clientHost, clientPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException, UnknownHostException,
			ConnectTimeoutException {
		if (params == null) {
			throw new IllegalArgumentException("Parameters may not be null");
		}
		int timeout = params.getConnectionTimeout();
		// set up here, so that a set-up failure reaches the caller and not the timeout thread
		SSLSocketFactory factory = getSSLContext().getSocketFactory();
		if (timeout == 0)
			return factory.createSocket(host, port, localAddress, localPort);
		return ControllerThreadSocketFactory.createSocket(this, host, port, localAddress, localPort,
				timeout);
	}

	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return getSSLContext().getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == DSClientProtocolSocketFactory.class;
	}

	public int hashCode() {
		return DSClientProtocolSocketFactory.class.hashCode();
	}

	private static KeyStore load(URL url, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = url.openStream();
		try {
			ks.load(in, password == null ? null : password.toCharArray());
		} finally {
			in.close();
		}
		return ks;
	}

	/**
	 * Initializes, if needed, and returns the SSL context: key managers over the client license,
	 * the first X.509 trust manager of the trust store wrapped in DSClientX509TrustManager.
	 */
	private synchronized SSLContext getSSLContext() {
		if (sslContext == null) {
			try {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(load(keystoreUrl, keystorePassword),
						keystorePassword == null ? null : keystorePassword.toCharArray());
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(load(truststoreUrl, truststorePassword));
				// The license check stands in the trust manager: without an X.509 one,
				// DSClientX509TrustManager refuses to be made.
				X509TrustManager trustManager = null;
				TrustManager[] trustManagers = tmf.getTrustManagers();
				for (int i = 0; trustManager == null && i < trustManagers.length; i++) {
					if (trustManagers[i] instanceof X509TrustManager)
						trustManager = (X509TrustManager) trustManagers[i];
				}
				SSLContext context = SSLContext.getInstance("SSL");
				context.init(kmf.getKeyManagers(),
						new TrustManager[] { new DSClientX509TrustManager(trustManager) }, null);
				sslContext = context;
			} catch (Exception e) {
				if (trc.isErrorEnabled())
					trc.error("Cannot create the SSL context", e);
				throw new DSClientInitializationError("Cannot initialize the client license SSL context", e);
			}
		}
		return sslContext;
	}
}
