/*
 * Reads SSL settings from the "SSL" section of ssl.ini through the inherited getProperty lookup,
 * keyed by hostname, port and whether the caller is the server side. getInstance creates one
 * shared instance lazily, and resetInstance drops it so that the next call builds a fresh one.
 * Each getter logs its arguments and result when call tracing is on. The result is logged from a
 * finally block, so it is traced even when the lookup throws.
 */
package com.evvador.dstk.ssl;

import com.evvador.dstk.cfg.DSProtocolConfig;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.util.LinkedHashMap;

public class DSSSLConfig extends DSProtocolConfig {
	/**
	 * Volatile so that a thread reading it outside the lock sees a fully constructed instance once
	 * another thread has assigned it.
	 */
	private static volatile DSProtocolConfig singleton = null; 
	public static DSTrc trc = DSLogFactory.getTrc("F_DSCONFIG", DSSSLConfig.class);

	// Static code that registers for updates
	static {
		registerForUpdate(DSSSLConfig.class);
	}

	protected DSSSLConfig(String iniFile) {
		super(iniFile, new LinkedHashMap()); //here we create a LinkedHashMap!
	}

	public static DSProtocolConfig getInstance() {
		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both saw null from creating two instances.
		if (singleton == null) {
			synchronized (DSSSLConfig.class) {
				if (singleton == null)
					singleton = new DSSSLConfig("ssl.ini");
			}
		}
		return singleton;
	}

	/**
	 * After this, the next getInstance call constructs a new DSSSLConfig from ssl.ini.
	 */
	public static void resetInstance() {
		synchronized (DSSSLConfig.class) {
			singleton = null;
		}
	}

	@Override
	public boolean isClientAuthEnabled(String hostname, int port, boolean server) {
		if (trc.isCallEnabled()) {
			trc.call("isClientAuthEnabled", new Object[] { "hostname", hostname, "port", new Integer(port), "isServer", new Boolean(server) });
		}

		// Boolean.valueOf yields true only for the text true in any letter case; a missing value
		// (null) or text such as yes gives false, and the other two boolean getters behave the
		// same way.
		boolean result = false;
		try {
			result = Boolean.valueOf(getProperty("SSL", "clientAuth", hostname,
					port, server)).booleanValue();
		} finally {
			if (trc.isCallEnabled()) {
				trc.ret("isClientAuthEnabled", new Boolean(result));
			}
		}

		return result;
	}

	@Override
	public boolean isServerAuthEnabled(String hostname, int port, boolean server) {
		if (trc.isCallEnabled()) {
			trc.call("isServerAuthEnabled", new Object[] { "hostname", hostname, "port", new Integer(port), "isServer", new Boolean(server) });
		}

		boolean result = false;
		try {
			result = Boolean.valueOf(getProperty("SSL", "serverAuth", hostname,
					port, server)).booleanValue();
		} finally {
			if (trc.isCallEnabled()) {
				trc.ret("isServerAuthEnabled", new Boolean(result));
			}
		}

		return result;
	}

	@Override
	public boolean isServerHostMatchEnabled(String hostname, int port, boolean server) {
		if (trc.isCallEnabled()) {
			trc.call("isServerHostMatchEnabled", new Object[] { "hostname", hostname, "port", new Integer(port), "isServer", new Boolean(server) });
		}

		boolean result = false;
		try {
			result = Boolean.valueOf(
								getProperty("SSL", "ServerHostMatch", hostname, port, server)
					).booleanValue();

		} finally {
			if (trc.isCallEnabled()) {
				trc.ret("isServerHostMatchEnabled", new Boolean(result));
			}
		}

		return result;
	}

	@Override
	public String getCryptosystem(String hostname, int port, boolean server) {
		if (trc.isCallEnabled()) {
			trc.call("getCryptosystem", new Object[] { "hostname", hostname, "port", new Integer(port), "isServer", new Boolean(server) });
		}
		String result = null;
		try {
			result = getProperty("SSL", "CryptoSystem", hostname, port, server);

		} finally {
			if (trc.isCallEnabled()) {
				trc.ret("getCryptosystem", result);
			}
		}
		return result;
	}

	@Override
	public String getTokenName(String hostname, int port, boolean server) {
		if (trc.isCallEnabled()) {
			trc.call("getTokenName", new Object[] { "hostname", hostname, "port", new Integer(port), "isServer", new Boolean(server) });
		}

		String result = null;
		try {
			result = getProperty("SSL", "TokenName", hostname, port, server);
		} finally {
			if (trc.isCallEnabled()) {
				trc.ret("getTokenName", result);
			}
		}

		return result;
	}		

		@Override
		public String getKeyID(String hostname, int port, boolean server) {
			if (trc.isCallEnabled()) {
				trc.call("getKeyID", new Object[] { "hostname", hostname, "port", new Integer(port), "isServer", new Boolean(server) });
			}

			String result = null;
			try {
				// Delegates to the inherited four-argument getKeyID, naming the "SSL" section
				// explicitly.
				result = super.getKeyID("SSL",hostname, port, server);
			} finally {
				if (trc.isCallEnabled()) {
					trc.ret("getKeyID", result);
				}
			}

			return result;
		}		

	}
