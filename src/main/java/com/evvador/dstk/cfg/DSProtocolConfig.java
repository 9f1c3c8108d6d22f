package com.evvador.dstk.cfg;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class DSProtocolConfig extends DSConfigurationManager {
    private static final DSTrc trc = DSLogFactory.getTrc("F_DSCONFIG",
	DSProtocolConfig.class);

    /**
     * Identifies the protocol configuration entries when in client mode,
     */
    private static final String CONNECT_SECTION = "connect";

    /**
     * Identifies the protocol configuration entries when in server mode,
     */
    private static final String ACCEPT_SECTION = "accept";

    protected DSProtocolConfig() {
	super();
    }

    protected DSProtocolConfig(String iniFile) {
	super(iniFile);
    }

    protected DSProtocolConfig(String iniFile, HashMap defaults) {
	super(iniFile, defaults);
    }

    protected DSProtocolConfig(String iniFile, HashMap defaults,
	boolean enableCache) {
	super(iniFile, defaults, enableCache);
    }
    
    protected DSProtocolConfig(String iniFile, HashMap defaults,
	    boolean enableCache, String configEnvVar) {
	    super(iniFile, defaults, enableCache, configEnvVar);
    }
    
    /**
     * Returns the value of a configuration entry, as specified by the section
     * and name; the hostname, its port and server role are used to obtain the
     * custom configuration section name in which the requested entry value is
     * overridden.
     * 
     * @param section -
     *            the original section name
     * @param name -
     *            the original entry name
     * @param hostname -
     * @param port -
     * @param isServer -
     * @return the requested configuration entry value.
     */
    public String getProperty(String section, String name, String hostname,
	int port, boolean isServer) {
	if (trc.isCallEnabled())
	    trc.call("getProperty", new Object[] { "hostname", hostname, "port",
		new Integer(port), "isServer", new Boolean(isServer) });

	String result = null;

	try {
	    result = DSConfig.getInstance().getProperty(section, name);
	    
	    if (hostname != null) {
		String customSectionName = getCustomSectionName(hostname, port,
		    isServer);
		if (customSectionName != null) {
		    String tmpResult = getProperty(customSectionName + "." + name);
		    if (tmpResult != null) {
			if (trc.isDebugEnabled())
			    trc.debug(section + "." + name
				+ " configuration entry has been overidden by "
				+ customSectionName + "." + name + " for '" + hostname
				+ ":" + port + "'");
	
			result = tmpResult;
		    }
		}
	    }

	} catch (DSConfigurationSyntaxException e) {
	    if (trc.isErrorEnabled()) {
		trc.error(e);
	    }
	} finally {
	    if (trc.isCallEnabled())
		trc.ret("getProperty", result);
	}

	return result;
    }

    /**
     * Searches the ssl.ini file to obtain the custom section name in which the
     * configuration entries are overridden for the given hostname. The target
     * section name is determinated trough matching the ssl.ini entries
     * 'wildcarded' hostname and port-range against the target hostname and port
     * values.
     * 
     * @param hostname -
     *            the target hostname.
     * @param port -
     *            the target port.
     * @param isServer -
     *            true when this host acts as server.
     * @return the custom section name, if any, null if not found.
     */
    public String getCustomSectionName(String hostname, int port,
	boolean isServer) {
	if (trc.isCallEnabled())
	    trc.call("getCustomSectionName", new Object[] { "hostname", hostname,
		"port", new Integer(port), "isServer", new Boolean(isServer) });

	String result = null;

	try {

	    String section = CONNECT_SECTION;

	    if (isServer)
		section = ACCEPT_SECTION;

	    HashMap connectSection = getProperties(section, "*");
	    HashMap matchingHostnames = new LinkedHashMap();

	    Set keys = connectSection.keySet();
	    Iterator keysIterator = keys.iterator();
	    while (keysIterator.hasNext()) {
		String key = (String) keysIterator.next();
		// ##hostname:portRange replace '.' and '*' with allowed
		// character for a Regular expression
		String regexp = key;
		int index = key.indexOf(':');
		if (index > 0) {
		    regexp = key.substring(0, key.indexOf(':'));
		    regexp = replaceAll(regexp, ".", "\\.");
		    regexp = replaceAll(regexp, "*", ".*");
		}

		// Lowercase the hostname when no port is given
		if (port < 0)
		    hostname = hostname.toLowerCase();

		// build the real matching word
		if ((section + "." + hostname).matches(regexp)) {
		    matchingHostnames.put(key.toLowerCase(), getProperty(key));
		}
	    }

	    // Look for exact match
	    Iterator it = matchingHostnames.entrySet().iterator();
	    while (it.hasNext()) {
		Map.Entry entry = (Map.Entry) it.next();

		String key = (String) entry.getKey();
		String value = (String) entry.getValue();

		try {

		    int index = key.indexOf(':');
		    if (index > 0) {
			String portRange = key.substring(index + 1);
			if (portRange == null || "".equals(portRange))
			    continue;

			if ("*".equals(portRange)) {
			    result = value;
			    return result;
			}
			index = portRange.indexOf('-');
			if (index > 0) {
			    int lowPortNumber = new Integer(portRange
				.substring(0, index)).intValue();
			    int higthPortNumber = new Integer(portRange
				.substring(index + 1)).intValue();
			    if ((lowPortNumber <= port)
				&& (higthPortNumber >= port)) {
				result = value;
				return result;
			    }
			} else {
			    int fixedPortNumber = new Integer(portRange)
				.intValue();
			    if (fixedPortNumber == port) {
				result = value;
				return result;
			    }
			}
		    } else
		    if (port < 0) {
			result = value;
			return result;
		    }
		} catch (Exception e) {
		    if (trc.isErrorEnabled())
			trc
			    .error("Skipped malformed line in ssl.ini file: "
				+ key);
		}
	    } 
	} 
	catch (DSConfigurationSyntaxException e)
	{
	    if (trc.isErrorEnabled())
		trc.error(e);

	}
	finally
	{
	    if (trc.isCallEnabled())
		trc.ret("getCustomSectionName", result);
	}

	return result;
    }

    private String replaceAll(String original, String tokenToReplace,
	String replacement) {
	int fromIndex = 0;
	int cursor = 0;
	int tokenLength = tokenToReplace.length();
	boolean completed = false;
	StringBuffer buffer = new StringBuffer();
	while (!completed) {
	    fromIndex = original.indexOf(tokenToReplace, cursor);
	    if (fromIndex >= 0) {
		buffer.append(original.substring(cursor, fromIndex));
		buffer.append(replacement);
		cursor = fromIndex + tokenLength;
	    } else {
		completed = true;
		buffer.append(original.substring(cursor));
	    } // end if
	} // end while
	return buffer.toString();
    }

    /**
     * Indicates if the mutual authentication between the client and server is
     * to be enabled during this protocol conversation.
     * 
     * @return true when the client and server must execute the mutual
     *         authentication procedure.
     */
    public abstract boolean isClientAuthEnabled(String hostname, int port,
	boolean isServer);

    /**
     * Indicates if the client peer needs to authenticate the server.
     * 
     * @return true when the client needs to authenticate the server.
     */
    public abstract boolean isServerAuthEnabled(String hostname, int port,
	boolean isServer);

    /**
     * Indicates if the server hostname must match the CN of the server
     * certificate.
     * 
     * @return true when the server hostname must match the CN of the server
     *         certificate.
     */
    public abstract boolean isServerHostMatchEnabled(String hostname, int port,
	boolean isServer);

    /**
     * Returns the name of the cryptosystem used to reference the *.ini
     * cryptosystem section associated to the callee's host and port.
     * 
     * @param hostname -
     * @param port -
     * @param isServer -
     * @return the name of the cryptosystem that will be used to load the
     *         associated cryptosystem configuration.
     */
    public abstract String getCryptosystem(String hostname, int port,
	boolean isServer);

    /**
     * Returns the name of the primary certificate used in this protocol
     * conversation. As specified in the remote host policy section.
     * 
     * @param hostname -
     * @param port -
     * @param isServer -
     * @return primary certificate name.
     */
    public abstract String getTokenName(String hostname, int port,
	boolean isServer);

    /**
     * Returns the key identifier (KeyID) of the primary certificate used in
     * this protocol conversation.
     * 
     * @param hostname -
     * @param port -
     * @param isServer -
     * @return primary certificate key identifier (KeyID)
     */
    public abstract String getKeyID(String hostname, int port,
	boolean isServer);
    
   
    
    
    
    protected String getKeyID(String baseSection, String hostname, int port,
	    boolean isServer) {

	String result = null;

	// look first in the custom cryptosystem section, then in the
	// base section with the custom section policy
	String cryptosystem 	= getCryptosystem(hostname, port, isServer);
	DSConfig basicConfig    = DSConfig.getInstance();
	String section          = basicConfig.getCustomCryptosystemSection(cryptosystem);
	if (section != null)
	    result = basicConfig.getProperty(section, "KeyID"); 
	
	if(result == null || result.trim().length() == 0) { 
	    // Not present in cryptoysystem section.
	    result = getProperty(baseSection, "KeyID", hostname, port, isServer);
	    if (result != null && result.trim().length() == 0)
		result = null;
	}

	return result;
	
	
    }
}
