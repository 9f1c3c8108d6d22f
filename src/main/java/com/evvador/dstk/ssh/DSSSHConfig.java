package com.evvador.dstk.ssh;

import com.evvador.dstk.DSUnsupportedMethodException;
import com.evvador.dstk.cfg.DSProtocolConfig;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.util.ArrayList;
import java.util.List;

/**
 * Retrieves configuration settings for the SSH protocol from file ssh.ini.
 *
 */
public class DSSSHConfig extends DSProtocolConfig {

    /**
     * volatile so the unlocked read in getInstance() never sees a reference to a partly
     * constructed instance under double-checked locking.
     */
    private static volatile DSSSHConfig singleton = null;

    static {
        // Runs once, when the class is initialized, before any instance exists. A filebox
        // configuration update calls this class's resetInstance, so the SSH settings are read
        // again.
        registerForUpdate(DSSSHConfig.class);
    }

    public static DSTrc trc = DSLogFactory.getTrc("F_DSCONFIG", DSSSHConfig.class);

    /**
     * Cannot instantiate except by calling getInstance()
     *
     * @param iniFile The name of the ini file.
     */
    protected DSSSHConfig(String iniFile) {
        super(iniFile);
    }

    /**
     * Use the static getInstance() method to create the singleton.
     *
     * @return The singleton.
     */
    public static DSSSHConfig getInstance() {
        if (singleton == null) {
            synchronized (DSSSHConfig.class) {
                // Checked again under the lock so that two threads that both passed the first
                // check create only one instance.
                if (singleton == null) {
                    singleton = new DSSSHConfig("ssh.ini");
                }
            }
        }
        return singleton;
    }

    /**
     * Resets the singleton instance. Use this method only if you know what you
     * are doing!
     */
    public static void resetInstance() {
        synchronized (DSSSHConfig.class) {
            // The next getInstance() creates a new instance for ssh.ini. References already handed
            // out keep pointing at the old one.
            singleton = null;
        }
    }

    /**
     * Checks if peer was configured to perform client authentication
     *
     * @param hostname The server's hostname.
     * @param port     The server's port.
     * @param isServer if False it means peer has acted as client true otherwise.
     * @return True if peer was configured to perform client authentication,
     * false otherwise.
     */
    @Override
    public boolean isClientAuthEnabled(String hostname, int port, boolean isServer) {
        // Method Entry trace event, in case return point is not code end point
        if (trc.isCallEnabled()) {
            trc.call("isClientAuthEnabled", new Object[]{"hostname", hostname, "port", Integer.valueOf(port), "isServer", Boolean.valueOf(isServer)});
        }

        // Starts false so the exit trace has a value even when the lookup throws. The exception
        // still propagates.
        boolean result = false;

        try {

            String authMethod = getProperty("SSH", "clientAuth", hostname, port, isServer);
            List authMethods = getSSHAuthMethods(authMethod);
            // The result is false only when the list is exactly [passwd], and getSSHAuthMethods
            // never returns an empty list. For example, "passwd" gives false, "x509,passwd" gives
            // [2, 0] and true, and "publickey" gives true.
            if (authMethods.size() == 1 && authMethods.contains(new Integer(0))) {
                result = false;
            } else {
                result = true;
            }

        } finally {
            // Method Exit trace event, in case return point is not code end point.
            if (trc.isCallEnabled()) {
                trc.ret("isClientAuthEnabled", Boolean.valueOf(result));
            }
        }
        return result;
    }

    /**
     * Checks if peer was configured to perform server authentication
     *
     * @param hostname The server's hostname.
     * @param port     The server's port.
     * @param isServer if False it means peer has acted as client true otherwise.
     * @return True if peer was configured to perform server authentication,
     * false otherwise.
     */
    @Override
    public boolean isServerAuthEnabled(String hostname, int port, boolean isServer) {

        // Method Entry trace event, in case return point is not code end point
        if (trc.isCallEnabled()) {
            trc.call("isServerAuthEnabled", new Object[]{"hostname", hostname, "port", Integer.valueOf(port), "isServer", Boolean.valueOf(isServer)});
        }

        boolean result = false;

        try {

            String authMethod = getProperty("SSH", "serverAuth", hostname, port, isServer);
            List authMethods = getSSHAuthMethods(authMethod);
            // Same rule as isClientAuthEnabled, applied to the serverAuth key.
            if (authMethods.size() == 1 && authMethods.contains(new Integer(0))) {
                result = false;
            } else {
                result = true;
            }

        } finally {
            // Method Exit trace event, in case return point is not code end point.
            if (trc.isCallEnabled()) {
                trc.ret("isServerAuthEnabled", Boolean.valueOf(result));
            }
        }

        return result;
    }

    /**
     * Checks if peer was configured to enable host match control
     *
     * @param hostname The server's hostname.
     * @param port     The server's port.
     * @param isServer if False it means peer has acted as client true otherwise.
     * @return True if peer was configured to to enable host match control,
     * false otherwise.
     */
    @Override
    public boolean isServerHostMatchEnabled(String hostname, int port, boolean isServer) {
        // Method Entry trace event, in case return point is not code end point
        if (trc.isCallEnabled()) {
            trc.call("isServerHostMatchEnabled", new Object[]{"hostname", hostname, "port", Integer.valueOf(port), "isServer", Boolean.valueOf(isServer)});
        }

        boolean result = false;
        try {
            // Boolean.valueOf(String) is true only for "true" in any case. A null or any other
            // value gives false.
            result = Boolean.valueOf(getProperty("SSH", "ServerHostMatch", hostname, port, isServer)).booleanValue();
        } finally {
            // Method Exit trace event, in case return point is not code end point.
            if (trc.isCallEnabled()) {
                trc.ret("isServerHostMatchEnabled", Boolean.valueOf(result));
            }
        }

        return result;
    }

    /**
     * Returns the crypto system filename, if entry is available.
     *
     * @param hostname The server's hostname.
     * @param port     The server's port.
     * @param isServer if False it means peer has acted as client true otherwise.
     * @return The crypto system file name, which contains crypto system paramters, to be
     * used when doing SSH handshakes.
     */
    @Override
    public String getCryptosystem(String hostname, int port, boolean isServer) {
        // Method Entry trace event, in case return point is not code end point
        if (trc.isCallEnabled()) {
            trc.call("getCryptosystem", new Object[]{"hostname", hostname, "port", Integer.valueOf(port), "isServer", Boolean.valueOf(isServer)});
        }

        String result = null;

        try {
            // The value is returned exactly as read, with no default supplied here.
            result = getProperty("SSH", "CryptoSystem", hostname, port, isServer);
        } finally {
            // Method Exit trace event, in case return point is not code end point.
            if (trc.isCallEnabled()) {
                trc.ret("getCryptosystem", result);
            }
        }

        return result;
    }

    /**
     * Returns the token name represented by the key id passed, if entry is
     * available.
     *
     * @param hostname The server's hostname.
     * @param port     The server's port.
     * @param isServer if False it means peer has acted as client true otherwise.
     * @return The token name, to be tied with the key id.
     */
    @Override
    public String getTokenName(String hostname, int port, boolean isServer) {
        // Method Entry trace event, in case return point is not code end point
        if (trc.isCallEnabled()) {
            trc.call("getTokenName", new Object[]{"hostname", hostname, "port", Integer.valueOf(port), "isServer", Boolean.valueOf(isServer)});
        }

        String result = null;

        try {
            result = getProperty("SSH", "TokenName", hostname, port, isServer);
        } finally {
            // Method Exit trace event, in case return point is not code end point.
            if (trc.isCallEnabled()) {
                trc.ret("getTokenName", result);
            }
        }

        return result;
    }

    /**
     * Returns the key id configured for SSH, if entry is available.
     *
     * @param hostname The server's hostname.
     * @param port     The server's port.
     * @param isServer if False it means peer has acted as client true otherwise.
     * @return The key id.
     */
    @Override
    public String getKeyID(String hostname, int port, boolean isServer) {

        // Method Entry trace event, in case return point is not code end point
        if (trc.isCallEnabled()) {
            trc.call("getKeyID", new Object[]{"hostname", hostname, "port", Integer.valueOf(port), "isServer", Boolean.valueOf(isServer)});
        }

        String result = null;

        try {
            // Delegates to the shared lookup with the SSH section name.
            result = super.getKeyID("SSH", hostname, port, isServer);
        } finally {
            // Method Exit trace event, in case return point is not code end point.
            if (trc.isCallEnabled()) {
                trc.ret("getKeyID", result);
            }
        }

        return result;
    }

    /**
     * Returns the list of configured client authentication methods.
     */
    public List getSSHClientAuthMethods(String hostname, int port, boolean isServer) {
        // Reads through the current singleton, not through this instance. After resetInstance(),
        // an older instance therefore gets values from the new one.
        String sshClientAuth = getInstance().getProperty("SSH", "clientAuth", hostname, port, isServer);
        return getSSHAuthMethods(sshClientAuth);

    }

    /**
     * Returns the list of configured server authentication methods.
     */
    public List getSSHServerAuthMethods(String hostname, int port, boolean isServer) {
        // Same lookup through the singleton, on the serverAuth key.
        String sshClientAuth = getInstance().getProperty("SSH", "serverAuth", hostname, port, isServer);
        return getSSHAuthMethods(sshClientAuth);
    }

    /**
     * Check whether multiple client authentication is enabled.
     *
     * @param hostname The client's hostname.
     * @param port     The server's port.
     * @param isServer if True it means peer has acted as server false otherwise.
     * @return True if multiple client authentication is enabled.
     */
    public boolean isMultipleClientAuthenticationEnabled(String hostname, int port, boolean isServer) {

        // Method Entry trace event, in case return point is not code end point
        if (trc.isCallEnabled()) {
            trc.call("isMultipleClientAuthenticationEnabled", new Object[]{"hostname", hostname, "port", Integer.valueOf(port), "isServer", Boolean.valueOf(isServer)});
        }

        boolean result = false;

        try {

            String authMethod = getProperty("SSH", "clientAuth", hostname, port, isServer);
            // Unlike isClientAuthEnabled, the whole lowercased clientAuth value goes to
            // getBooleanProperty without being matched against method names. A null value throws
            // NullPointerException at toLowerCase().
            result = getBooleanProperty(authMethod.toLowerCase(), ',', 0);
        } finally {
            // Method Exit trace event, in case return point is not code end point.
            if (trc.isCallEnabled()) {
                trc.ret("isMultipleClientAuthenticationEnabled", Boolean.valueOf(result));
            }
        }

        return result;
    }

    /**
     * Not supported: always throws DSUnsupportedMethodException.
     *
     * @param hostname The hostname of the server.
     * @param port     The IP port of the server.
     * @param isServer if False it means peer has acted as client true otherwise.
     * @return Never returns.
     */
    public int getSSHClientAuthMethod(String hostname, int port, boolean isServer) {
        if (trc.isErrorEnabled()) {
            trc.error("An unsupported method has been used: this happens when dssp.jar is not up to date.");
        }
        // Always throws, after the error trace. The configured client methods are available from
        // getSSHClientAuthMethods.
        throw new DSUnsupportedMethodException(-530513920, this.getClass(), "getSSHClientAuthMethod");
    }

    /**
     * Not supported: always throws DSUnsupportedMethodException.
     *
     * @param hostname The hostname of the server.
     * @param port     The IP port of the server.
     * @param isServer if False it means peer has acted as client true otherwise.
     * @return Never returns.
     */
    public int getSSHServerAuthMethod(String hostname, int port, boolean isServer) {
        if (trc.isErrorEnabled()) {
            trc.error("An unsupported method has been used: this happens when dssp.jar is not up to date.");
        }
        // Always throws, after the error trace. The configured server methods are available from
        // getSSHServerAuthMethods.
        throw new DSUnsupportedMethodException(-530513920, this.getClass(), "getSSHServerAuthMethod");
    }

    // Maps the configured value to method ids: 2 = x509, 1 = publickey, 0 = passwd
    private List getSSHAuthMethods(String authMethod) {
        if (trc.isCallEnabled()) {
            trc.call("getSSHAuthMethod");
        }
        List list = new ArrayList();

        // Lowercased so method names match in any case. A null value throws NullPointerException
        // here, so every caller needs the key to be configured.
        authMethod = authMethod.toLowerCase();

        try {
            // These are substring tests run in a fixed order, so the list is always ordered x509,
            // publickey, passwd, whatever order the value uses. For example, "passwd, X509" gives
            // [2, 0]. Each name adds at most one entry.
            if (authMethod.indexOf("x509") >= 0) {
                list.add(new Integer(2));
            }
            if (authMethod.indexOf("publickey") >= 0) {
                list.add(new Integer(1));
            }
            if (authMethod.indexOf("passwd") >= 0) {
                list.add(new Integer(0));
            }
            // When no known name is present, the value is read as a boolean: true maps to
            // publickey [1], anything else to passwd [0]. This is why the list is never empty.
            if (list.size() == 0) {
                if (getBooleanProperty(authMethod, ',', 0)) {
                    list.add(new Integer(1));
                } else {
                    list.add(new Integer(0));
                }
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("getSSHAuthMethod", list);
            }
        }
        return list;
    }

}
