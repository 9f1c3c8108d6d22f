/*
 * Supplies SSL sockets through the plain SocketFactory API, handing out one shared, lazily created
 * instance from getDefault. Constructing that instance sets up the JCE provider. The first socket
 * request then builds one shared SSLContext whose trust managers come from the DSPKIX_CLIENT trust
 * manager factory, set up with the default cert store parameters. Each createSocket overload
 * fetches that context and passes its arguments to the context's own SSLSocketFactory, tracing
 * entry and return. compare returns 0 for any two instances of this class.
 */
package com.evvador.dstk.ssl;

import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.datamanager.DSCertStoreParameters;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Comparator;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class DSSSLSocketFactory extends SocketFactory implements Comparator  {
	static final String _RCSID = "$Id $";
	private static DSTrc trc = DSLogFactory.getTrc("F_SSL", DSSSLSocketFactory.class);
	/**
	 * Holds the instance returned by getDefault; it stays null until the first call.
	 */
	private static SocketFactory thisFactory = null;
	/**
	 * Built by the first createSocket call through getSSLContext and reused by later calls.
	 */
	private static SSLContext sslContext = null;
	/**
	 * Set only after DSJCEProvider.init returns, so a failed init leaves it false and the next
	 * construction tries again.
	 */
	private static boolean hasJCEProviderBeenInit = false;

	protected DSSSLSocketFactory() {
		super();

		try {
			// The JCE provider is initialized only once per class
			synchronized (DSSSLSocketFactory.class) {
				if (!hasJCEProviderBeenInit) {
					DSJCEProvider.init();
					hasJCEProviderBeenInit = true;
				}	
			}
		} catch (DSNoSuchProviderException e) {
			if (trc.isErrorEnabled()) {
				trc.error("Unable to initialize DSJCEProvider", e);
			}
		}
	}

	/**
	 * Synchronized on the class, so concurrent first calls create only one instance.
	 */
	public static synchronized SocketFactory getDefault() {
		if (thisFactory == null) {
			thisFactory = new DSSSLSocketFactory();
		}

		return thisFactory;
	}
	
	/**
	 * Static synchronized takes the class lock, the same lock the constructor's block uses, so
	 * concurrent callers never set up the context in parallel.
	 */
	private static synchronized SSLContext getSSLContext() throws IOException {
		if (trc.isCallEnabled()) {
			trc.call("getSSLContext");
		}
		TrustManagerFactory trustManager;
		try {
			// Once the context exists, later calls skip setup and return the cached context.
			if (sslContext == null) {
				DSJSSEProvider.init();
				trustManager = TrustManagerFactory.getInstance("DSPKIX_CLIENT");
				trustManager.init(new DSManagerFactoryParameters(DSCertStoreParameters.getDefault(), true));
				sslContext = SSLContext.getInstance("SSL");
				if (trc.isDebugEnabled()) {
					trc.debug("SSL provider is: " + sslContext.getProvider());
				}
				trc.debug("SSL provider is: " + sslContext.getProvider());
				// Only trust managers are supplied; the null key managers and null SecureRandom
				// leave those choices to the installed providers' defaults.
				sslContext.init(null, trustManager.getTrustManagers(), null);
			}
		} catch (Exception e) {
			// Any failure during setup, checked or runtime, reaches callers as an IOException,
			// which every createSocket overload declares.
			throw new IOException(e.getMessage());
		} finally {
			if (trc.isCallEnabled()) {
				trc.ret("getSSLContext", sslContext);
			}
		}
		return sslContext;
	}

	@Override
	public Socket createSocket() throws IOException {
		if (trc.isCallEnabled()) {
			trc.call("createSocket");
		}
		try {
			SSLContext context = getSSLContext();
			SSLSocketFactory factory = context.getSocketFactory();
			// Returns an unconnected socket, so the caller must connect it before use.
			return factory.createSocket();
		}	finally {
			if (trc.isCallEnabled()) {
				trc.ret("createSocket");
			}
		}
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		if (trc.isCallEnabled()) {
			trc.call("createSocket");
		}
		try {
			SSLContext context = getSSLContext();
			SSLSocketFactory factory = context.getSocketFactory();
			return factory.createSocket(host, port);
		}	finally {
			if (trc.isCallEnabled()) {
				trc.ret("createSocket");
			}
		}
	}

	@Override
	public Socket createSocket(InetAddress host, int port, InetAddress localhost, int localport) throws IOException {
		if (trc.isCallEnabled()) {
			trc.call("createSocket");
		}
		try {
			SSLContext context = getSSLContext();
			SSLSocketFactory factory = context.getSocketFactory();
			return factory.createSocket(host, port, localhost, localport);
		}	finally {
			if (trc.isCallEnabled()) {
				trc.ret("createSocket");
			}
		}
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		if (trc.isCallEnabled()) {
			trc.call("createSocket");
		}
		try {
			SSLContext context = getSSLContext();
			SSLSocketFactory factory = context.getSocketFactory();
			return factory.createSocket(host, port);
		}	finally {
			if (trc.isCallEnabled()) {
				trc.ret("createSocket");
			}
		}
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localhost, int localport) throws IOException, UnknownHostException {
		if (trc.isCallEnabled()) {
			trc.call("createSocket");
		}
		try {
			SSLContext context = getSSLContext();
			SSLSocketFactory factory = context.getSocketFactory();
			return factory.createSocket(host, port, localhost, localport);
		}	finally {
			if (trc.isCallEnabled()) {
				trc.ret("createSocket");
			}
		}
	}

	public int compare(Object o1, Object o2) {
		if (trc.isCallEnabled()) {
			trc.call("compare",new Object[]{"o1",o1,"o2",o2});
		}
		
		int ret = -1;
		try {
			// Two DSSSLSocketFactory instances always compare as 0, whichever objects they are.
			if ((o1 instanceof DSSSLSocketFactory) && (o2 instanceof DSSSLSocketFactory)) {
				ret = 0;
				if (trc.isDebugEnabled()) {
					trc.debug("SocketFactory are equals!");
				}
			} else {
				if (trc.isDebugEnabled()) {
					trc.debug("o1: " + (o1 == null ? null : o1.getClass().getName()) + " - o2: "
							+ (o2 == null ? null : o2.getClass().getName()));
				}

				// For example, the Strings "a" and "b" fall through to String.compareTo, which
				// gives a negative result.
				if ((o1 instanceof Comparable) && (o2 instanceof Comparable)) {
					ret = ((Comparable)o1).compareTo(o2);
				} else {
					// A null o1 gives 1 whatever o2 is; a non-null o1 gives 0 when equals reports
					// a match and -1 otherwise.
					ret = o1 != null ? (o1.equals(o2) ? 0 : -1) : 1;
				}
			}
		} finally {
			// Tracing in finally records ret even when compareTo throws.
			if (trc.isCallEnabled()) {
				trc.ret("compare", new Integer(ret));
			}
		}
		return ret;

	}
}
