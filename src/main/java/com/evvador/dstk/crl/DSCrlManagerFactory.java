/*
 * Hands out one shared DSCrlManager per distribution point URI string, creating an HTTP or LDAP
 * manager from the scheme on the first request and reference-counting every later request. Callers
 * pair each getInstance with a releaseInstance. The manager leaves the table when its count
 * returns to 0, and the next request creates a fresh one. Both methods synchronize on the class,
 * so lookup, creation and counting happen as one step.
 */
package com.evvador.dstk.crl;

import com.evvador.dstk.DSIOException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;

/**
 * Factory class for DSCrlManager
 */

public class DSCrlManagerFactory {

	/** DS Trace object.
	*/
	private static DSTrc trc = DSLogFactory.getTrc("F_CRLEDIT", DSCrlManagerFactory.class);
	/**
	 * <i>http</i> schema
	 */
	private static String HTTP_SCHEMA = "http";
	/**
	 * <i>https</i> schema
	 */
	private static String HTTPS_SCHEMA = "https";
	/**
	 * <i>ldap</i> schema
	 */
	private static String LDAP_SCHEMA = "ldap";
	/**
	 * <i>ldaps</i> schema
	 */
	private static String LDAPS_SCHEMA = "ldaps";
	
	/**
	 * Keyed by uri.toString() and created lazily by the first getInstance. releaseInstance removes
	 * entries by getDpURI().toString(), which is the same string, because the manager keeps the
	 * URI it was built with.
	 */
	private static Hashtable managers = null;

	/**
	 * Returns the shared crl manager for the given distribution point uri
	 * @param uri distribution point uri
	 * @return the crl manager
	 * @throws DSIOException
	 */
	public  static DSCrlManager getInstance(String uri) throws 
	URISyntaxException, DSIOException {
		// new URI throws URISyntaxException for a malformed string before any lookup takes place.
		return getInstance(new URI(uri));
	}

	/**
	 * Returns the shared crl manager for the given distribution point uri
	 * @param uri distribution point uri
	 * @return the crl manager
	 * @throws DSIOException
	 */
	public synchronized static 
	DSCrlManager getInstance(URI uri) 
		throws DSIOException {

		if(trc.isCallEnabled())
			trc.call("getInstance", new Object[]{"uri", uri});
		if(managers == null)
			managers = new Hashtable();
		
		DSCrlManager crlManager = null;
		// Keys are the full URI text, so differing case or a trailing slash yields a separate
		// manager. Example: two calls with the same string return one object with a count of 2.
		String uriPath = uri.toString();
		try {
			crlManager = (DSCrlManager) managers.get(uriPath);
			if(crlManager == null) {
				String scheme = uri.getScheme();
				// A URI without a scheme is refused with DSIOException like an unsupported one,
				// and nothing is cached, so a later call tries again.
				if (scheme == null) {
					if(trc.isErrorEnabled())
							trc.error(new Object[]{"Uri not supported",uriPath});
					throw new DSIOException
						(new IOException(
							DSMessages.format("DSTK0192", 
							uriPath, false)),
							-533725184, 1680);
				}

				// The scheme comparison ignores case, so both HTTPS and https map to
				// DSHttpCrlManager.
				if (scheme.equalsIgnoreCase(HTTP_SCHEMA) || 
						scheme.equalsIgnoreCase(HTTPS_SCHEMA)) {

					crlManager = new DSHttpCrlManager(uri);

					if(trc.isDebugEnabled())
							trc.debug("New Instance of DSHttpDownloadCrl create " + 
							"with uri parmeter " + uriPath);

				} else if (scheme.equalsIgnoreCase(LDAP_SCHEMA) || 
						scheme.equalsIgnoreCase(LDAPS_SCHEMA)) {

					crlManager = new DSLdapCrlManager(uri);
					
					if(trc.isDebugEnabled())
							trc.debug("New Instance of DSLdapDownloadCrl create " + 
								"with uri parmeter " + uriPath);

				} else {
					if(trc.isErrorEnabled())
							trc.error(new Object[]{"Uri not supported",uriPath});
				
					throw new DSIOException
						(new IOException(
							DSMessages.format("DSTK0192", 
							uriPath , false)),
							-533725184, 1680);					
				}

				if(trc.isDebugEnabled())
					trc.debug("Put crlManager with uriName: " + uriPath + 
					"in managers Hashtable");
				
				managers.put(uriPath, crlManager);
			}
			
			// Incremented on every call, including the one that creates the manager, so a new
			// manager starts at 1.
			crlManager.addRefecence();
			if(trc.isDebugEnabled())
					trc.debug("Increment numberOfRequest to crlManager instance " +
					"for uri: " + uriPath);
		} finally {
			if(trc.isCallEnabled())
				trc.ret("getInstance", new Object[]{"crlManager",crlManager});
		}
		
		return crlManager;
	}
	/**
	 * Deallocate a crl manager object
	 * @param crlMgr
	 */
	public synchronized static void releaseInstance(DSCrlManager crlMgr) {
		if(trc.isCallEnabled())
			trc.call("releaseInstance", new Object[]{"crlMan",String.valueOf(crlMgr)});
		if(crlMgr != null) {
			int refCount = crlMgr.delRefecence();
			// The entry is dropped only when the count reaches exactly 0. Example: after two
			// getInstance calls, the first release leaves 1 and keeps the entry, and the second
			// removes it.
			if(refCount == 0) {
				if(trc.isDebugEnabled()){
					trc.debug("Removing " + crlMgr.toString() + "from managers " 
						+ "HashTable");
				}
				managers.remove(crlMgr.getDpURI().toString());
			}
		} else {
			if(trc.isWarnEnabled())
					trc.warn("Received a null DSCRLMrg object");
		}		
		if(trc.isCallEnabled()){
			trc.ret("releaseInstance");
		}	
	}
}
