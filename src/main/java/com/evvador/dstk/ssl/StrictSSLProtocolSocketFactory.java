package com.evvador.dstk.ssl;

import com.evvador.dstk.datamanager.DSCertStoreParameters;
import com.evvador.dstk.datamanager.DSX509CertificateValidator;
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
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * A Factory class for creating SSL sockets that enforce strict trust rules.
 * 
 */
public class StrictSSLProtocolSocketFactory extends DSProtocolSocketFactory implements
		SecureProtocolSocketFactory {

	/** CVS revision ID */
	static final String _RCSID = "$Id $";

	private DSCertStoreParameters certStoreParams;

	/** Configured SSL context */
	private SSLContext sslContext;

	/** Configured session validators */
	private DSSessionValidator[] sslSessionValidators = null;

	/** Configured rules for certificates path checking */
	private DSCertPathChecker[] sslCertPathCheckers = null;

	/** Trust manager */
	private StrictX509TrustManager trustManager = null;

	/** Additional X.509 validators */
	private DSX509CertificateValidator[] x509CertificateValidators = null;

	private static DSTrc trc = DSLogFactory.getTrc("F_SSL",
			StrictSSLProtocolSocketFactory.class);

	/**
	 * Constructor
	 * 
	 * @param parameters
	 *            Parameters for use with internal certificate store.
	 * @param verifyHostname
	 *            If true, a hostname validator is installed for the SSL
	 *            session.
	 */
	public StrictSSLProtocolSocketFactory(DSCertStoreParameters parameters,
			boolean verifyHostname) {

		// "install" session validator rule for common name check
		if (verifyHostname) {
			sslSessionValidators = new DSSessionValidator[1];
			sslSessionValidators[0] = new DSHostNameValidator();
		}

		certStoreParams = parameters;

		// create trustmanager
		trustManager = new StrictX509TrustManager (certStoreParams,
				sslCertPathCheckers, x509CertificateValidators);
	}

	/**
	 * Constructor: Full version with hostname verification and other rules.
	 * Uses provided validators for trust issues.
	 * 
	 * @param parameters
	 *            Parameters for use with internal certificate store.
	 */
	public StrictSSLProtocolSocketFactory(DSCertStoreParameters parameters,
			DSCertPathChecker[] sslCertPathCheckers,
			DSX509CertificateValidator[] x509CertificateValidators,
			DSSessionValidator[] sslSessionValidators) {

		certStoreParams = parameters;

		this.sslCertPathCheckers = sslCertPathCheckers;

		this.sslSessionValidators = sslSessionValidators;

		this.x509CertificateValidators = x509CertificateValidators;

		// create trustmanager
		trustManager = new StrictX509TrustManager(certStoreParams,
				sslCertPathCheckers, x509CertificateValidators);
	}

	/**
	 * @see org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory#createSocket(java.lang.String,
	 *      int, java.net.InetAddress, int)
	 */
	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
			throws IOException, UnknownHostException {

		SSLSocketFactory sf;
		try {
			sf = getSSLContext().getSocketFactory();
		} catch (Exception e) {
			IOException exc = new IOException(e.getClass() + ": " + e.getMessage());
			exc.initCause(e);
			throw exc;
		}

		SSLSocket sslSocket = (SSLSocket) sf.createSocket(host, port, clientHost, clientPort);
		setUpOrClose(sslSocket);
		return sslSocket;
	}

	/**
	 * Attempts to get a new socket connection to the given host within the
	 * given time limit.
	 * 
	 * <p>
	 * If a connection timeout is set, the socket is created through a
	 * controller thread which throws an {@link ConnectTimeoutException} when
	 * the timeout expires.
	 * </p>
	 * 
	 * @param host
	 *            the host name/IP
	 * @param port
	 *            the port on the host
	 * @param localAddress
	 *            the local host name/IP to bind the socket to
	 * @param localPort
	 *            the port on the local machine
	 * @param params
	 *            {@link HttpConnectionParams Http connection parameters}
	 * 
	 * @return Socket a new socket
	 * 
	 * @throws IOException
	 *             if an I/O error occurs while creating the socket
	 * @throws UnknownHostException
	 *             if the IP address of the host cannot be determined
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException, UnknownHostException,
			ConnectTimeoutException {
		if (params == null) {
			throw new IllegalArgumentException("Parameters may not be null");
		}
		int timeout = params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		} else {
			SSLSocket sslSocket = (SSLSocket) ControllerThreadSocketFactory.createSocket(this,
					host, port, localAddress, localPort, timeout);
			return setCipherSuites(sslSocket);
		}
	}

	/**
	 * @see org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory#createSocket(java.lang.String,
	 *      int)
	 */
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {

		SSLSocketFactory sf = getSSLContext().getSocketFactory();

		SSLSocket sslSocket = (SSLSocket) sf.createSocket(host, port);
		setUpOrClose(sslSocket);

		return sslSocket;

	}

	/**
	 * @see org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory#createSocket(java.net.Socket,
	 *      java.lang.String, int, boolean)
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {

		SSLSocketFactory sf = getSSLContext().getSocketFactory();

		SSLSocket sslSocket = (SSLSocket) sf.createSocket(socket, host, port, autoClose);
		setUpOrClose(sslSocket);

		return sslSocket;

	}

	@Override
	public int hashCode() {
		return StrictSSLProtocolSocketFactory.class.hashCode();
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignored) {
			// nothing more to do
		}
	}

	/**
	 * Sets the cipher suites and validates the connection; a socket that fails is closed.
	 */
	private void setUpOrClose(SSLSocket sslSocket) throws IOException {
		try {
			setCipherSuites(sslSocket);

			// Validate SSL connection
			validateConnection(sslSocket);
		} catch (IOException e) {
			closeQuietly(sslSocket);
			throw e;
		} catch (RuntimeException e) {
			closeQuietly(sslSocket);
			throw e;
		}
	}

	/**
	 * Initializes, if needed, and returns the SSL context.
	 * 
	 * @return
	 * @throws IOException
	 */
	private synchronized SSLContext getSSLContext() throws IOException {

		if (trc.isCallEnabled())
			trc.call("getSSLContext");

		try {

			if (sslContext != null) {
				return sslContext;
			}

			try {

				sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, new TrustManager[] { trustManager }, null);

				return sslContext;

			} catch (Exception e) {
				IOException exc = new IOException(e.getClass() + ": " + e.getMessage());
				exc.initCause(e);
				throw exc;
			}

		} finally {
			if (trc.isCallEnabled())
				trc.ret("getSSLContext", sslContext);
		}
	}

	/**
	 * Validates given connection using configured validators.
	 * 
	 * @param sslSocket
	 * @throws IOException
	 *             Exception thrown on error.
	 */
	private void validateConnection(SSLSocket sslSocket) throws IOException {

		// start handshake 'processing'
		sslSocket.startHandshake();

		// Retrieve the SSL session after the handshake
		SSLSession session = sslSocket.getSession();

		// validate ssl session for abilities/capabilities
		if (sslSessionValidators != null) {
			for (int i = 0; i < sslSessionValidators.length; i++)
				sslSessionValidators[i].validate(session);
		}

	}

}
