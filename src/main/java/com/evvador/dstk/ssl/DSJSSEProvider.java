/*
 * Registers the IAIK JSSE provider with four DSPKIX key and trust manager factory entries,
 * installs a DSSSLSecurityProvider, initializes DSJCEProvider from the SSL section of DSConfig,
 * and then moves the IAIK software provider near the front of the JCA provider list. init does
 * this work once, guarded by the initialized flag and by three locks (this class,
 * DSJCEProvider.class, then DSConfig.class). remove, isInit and getProvider lock only
 * DSConfig.class and search the live provider list by name, so they reflect the current
 * registration rather than the flag.
 */
package com.evvador.dstk.ssl;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import iaik.security.jsse.provider.IAIKJSSEProvider;
import iaik.security.jsse.utils.Debug;
import iaik.security.provider.IAIK;
import iaik.security.ssl.SecurityProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.Provider;
import java.security.Security;

/**
 * Initializes the JSSE providers and the security providers for SSL.
 *
 */
public class DSJSSEProvider {

    /**
     * remove, isInit and getProvider match providers on exactly this string.
     */
    private static final String IAIK_JSSE_PROVIDER_NAME = "IAIK_JSSE";

    private static DSTrc trc = DSLogFactory.getTrc("F_SSL", DSJSSEProvider.class);

    /**
     * Set only after every step of init succeeds, so an exception part way through leaves it false
     * and the next call repeats the whole sequence; remove does not reset it, so a later init does
     * nothing.
     */
    private static boolean initialized = false;

    public static synchronized void init() throws DSNoSuchProviderException {
        if (trc.isCallEnabled()) {
            trc.call("init");
        }
        try {
            if (!initialized) {
                // DSJCEProvider's class lock comes first, the order its synchronized getters use.
                synchronized (DSJCEProvider.class) {
                synchronized (DSConfig.class) {
                    String debugFileName = System.getProperty("iaik.jsse.debug.file");
                    // The debug redirection is optional: a missing or empty system property skips
                    // it entirely.
                    if (debugFileName != null && debugFileName.length() > 0) {
                        File debugFile = new File(debugFileName);
                        try {
                            // createNewFile returns false for an existing file without throwing,
                            // so canWrite decides whether the file is used; any failure here is
                            // only traced, so provider setup continues.
                            debugFile.createNewFile();
                            if (debugFile.canWrite()) {
                                Debug debug = Debug.getInstance();
                                // always write to file, never use stdout.
                                debug.setDebugStream(new PrintStream(new FileOutputStream(debugFile)));
                                debug.setDebugMode(0);
                                debug.setHeader("IAIK-JSSE: ");
                            }
                        } catch (Exception e) {
                            if (trc.isDebugEnabled()) {
                                trc.debug("Unable to initialize IAIK JSSE debug file", e);
                            }
                        }
                    }

                    // Reusing an already registered instance puts the factory entries on the
                    // provider the JCA will actually consult.
                    Provider p = Security.getProvider(IAIK_JSSE_PROVIDER_NAME);
                    if (p == null) {
                        p = new IAIKJSSEProvider();
                    }

                    // Any provider registered under this name must be an IAIKJSSEProvider,
                    // otherwise the cast throws ClassCastException.
                    IAIKJSSEProvider provider = (IAIKJSSEProvider) p;
                    // Keys follow the JCA "Type.Algorithm" form, so
                    // KeyManagerFactory.getInstance("DSPKIX_SERVER") resolves to the class name
                    // stored here.
                    String key = "KeyManagerFactory.DSPKIX_SERVER";
                    provider.put(key, DSKeyManagerFactoryServerImpl.class.getName());
                    key = "KeyManagerFactory.DSPKIX_CLIENT";
                    provider.put(key, DSKeyManagerFactoryClientImpl.class.getName());
                    key = "TrustManagerFactory.DSPKIX_SERVER";
                    provider.put(key, DSTrustManagerFactoryServerImpl.class.getName());
                    key = "TrustManagerFactory.DSPKIX_CLIENT";
                    provider.put(key, DSTrustManagerFactoryClientImpl.class.getName());

                    // Security.addProvider does nothing and returns -1 when a provider with the
                    // same name is already installed, which is fine for a reused instance since
                    // the entries above were put on it directly.
                    Security.addProvider(provider);

                    // now register our SSLSecurityProvider with SecurityProvider
                    iaik.security.ssl.SecurityProvider.setSecurityProvider(new DSSSLSecurityProvider());

                    DSConfig config = DSConfig.getInstance();
                    // initialize the configured crypto system and token name
                    String type = config.getProperty("SSL", "CryptoSystem");
                    String tokenName = config.getProperty("SSL", "TokenName");

                    // Runs while this method still holds the DSJCEProvider and DSConfig locks.
                    DSJCEProvider.init(type, tokenName);
                    // using IAIK security provider (i.e. just software/pure java) regardless of selected crypto system
                    Provider iaikSoftwareProvider_ = Security.getProvider("IAIK");
                    if (iaikSoftwareProvider_ == null) {
                        iaikSoftwareProvider_ = new IAIK();
                    } else {
                        // Removed first because insertProviderAt ignores a provider whose name is
                        // already present, so it could not otherwise be moved.
                        Security.removeProvider("IAIK");
                    }

                    // Add the IAIK security provider at position 2 if the first
                    // registered provider is the IAIK PKCS#11 one, otherwise at 1.
                    Provider providers[] = Security.getProviders();
                    int position = 1;
                    // Example: with a list of [IAIK PKCS#11 ..., SUN, ...] position becomes 2 and
                    // the software provider follows the token provider; with [SUN, ...] it becomes
                    // 1. The list cannot be empty here because the JSSE provider was added above.
                    if (providers[0].getName().indexOf("IAIK PKCS#11") >= 0) {
                        position = 2;
                    }

                    if (trc.isDebugEnabled()) {
                        // Position is 1-based while the array is 0-based, so this logs the
                        // provider currently in the slot about to be taken.
                        trc.debug("Provider at position " + position + " = " + providers[position - 1].getName());
                    }

                    // Providers at and after this position shift down by one.
                    Security.insertProviderAt(iaikSoftwareProvider_, position);

                    if (trc.isInfoEnabled()) {
                        trc.info("SSL initialization completed, using cryptosystem [" + type + "] and token name " + tokenName);
                    }
                    initialized = true;
                    if (trc.isDebugEnabled()) {
                        Provider[] providers2 = Security.getProviders();
                        trc.debug("---- JCE Provider List ----");

                        for (int i = 0; i < providers2.length; i++) {
                            trc.debug("[" + i + "] " + providers2[i]);
                        }
                    }
                }
                }
            }

        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("init");
            }
        }
    }

    public static void remove() {
        if (trc.isCallEnabled()) {
            trc.call("remove");
        }
        try {
            synchronized (DSConfig.class) {
                // Only the JSSE provider is removed; the IAIK software provider, the SSL security
                // provider and the initialized flag stay as they are.
                Security.removeProvider(IAIK_JSSE_PROVIDER_NAME);
            }

            if (trc.isInfoEnabled()) {
                trc.info("JSSEProvider removed");
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("remove");
            }
        }
    }

    public static boolean isInit() {
        if (trc.isCallEnabled()) {
            trc.call("isInit");
        }
        try {
            synchronized (DSConfig.class) {
                Provider[] providers = Security.getProviders();

                // Linear scan by exact name, returning true at the first match.
                for (int i = 0; i != providers.length; i++) {
                    if (providers[i].getName().equals(IAIK_JSSE_PROVIDER_NAME)) {
                        return true;
                    }
                }
                return false;
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("isInit");
            }
        }

    }

    public static Provider getProvider() {
        if (trc.isCallEnabled()) {
            trc.call("getProvider");
        }
        try {
            synchronized (DSConfig.class) {
                Provider[] providers = Security.getProviders();

                for (int i = 0; i != providers.length; i++) {
                    if (providers[i].getName().equals(IAIK_JSSE_PROVIDER_NAME)) {
                        return providers[i];
                    }
                }

                return null;
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("getProvider");
            }
        }
    }

    /**
     * Returns null when no provider with the JSSE name is currently registered.
     */
    public static Class getProviderClass() {
        if (trc.isCallEnabled()) {
            trc.call("getProviderClass");
        }
        try {
            Provider provider = getProvider();
            return ((provider != null) ? provider.getClass() : null);
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("getProviderClass");
            }
        }
    }

    /**
     * Returns the constant even when the provider is not registered.
     */
    public static String getProviderName() {
        return IAIK_JSSE_PROVIDER_NAME;
    }
}
