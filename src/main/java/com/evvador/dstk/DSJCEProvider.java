/*
 * Loads, caches and registers JCE providers by cryptosystem label. init sends a fixed set of
 * keystore-style labels to loadSWJCEProvider, which builds the configured provider class by
 * reflection. Every other label goes to loadPKCS11Provider, which builds an IAIKPkcs11 provider
 * from a properties file or defaults, picks a slot and sets the user PIN from the password
 * database. Both paths end in registerProvider, which records the provider, its class and its
 * argument in three static tables and places the provider in java.security.Security. After either
 * path, initSWProvider makes sure a BouncyCastle instance is registered and extended with the
 * toolkit's trust manager, key store and DPC2 cipher entries. Table and Security changes take the
 * DSConfig class lock; the getters call init first, and cleanUp undoes registration.
 */
package com.evvador.dstk;

import com.evvador.dstk.ids.keystore.IDSKeyStore;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.pwddb.DSPasswordDatabase;
import com.evvador.dstk.pwddb.impl.DSPasswordDatabaseManager;
import com.evvador.dstk.ssl.DSTrustManagerFactoryClientImpl;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.security.provider.IAIK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.security.Provider;
import java.security.Security;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 
 * This class helps to manage the loading of the various JCE providers
 * supported. Especially it takes care to deal with PKCS11 tokens.
 * 
 */
public class DSJCEProvider {

    /**
     * Value of a section's Type key that makes loadPKCS11Provider derive the slot from the section
     * name instead of from SLOT_ID or the first available slot.
     */
    private final static String NATIVE_CRYPTOSYSTEM_TYPE = "I.D.S.";

    /**
     * PKCS#11 properties key; when the config file does not set it, it is filled from the
     * section's Multithread setting, or with true when that is absent.
     */
    private final static String MULTI_THREAD_INIT = "MULTI_THREAD_INIT";

    /**
     * Classpath resource put under ALGORITHM_PROPERTIES when no provider argument names a PKCS#11
     * configuration file.
     */
    private final static String DEFAULT_ALGORITHM_PROPERTIES_FILE = "com/evvador/dstk/DSTKPkcs11Algorithm.properties";

    /**
     * Slot key in the PKCS#11 properties; it is read from the config file on the non-native path
     * and then overwritten with the slot finally chosen, before IAIKPkcs11 is built.
     */
    private final static String SLOT_ID = "SLOT_ID";

    /**
     * Native library key; looked up first in the config file, then in the section's PKCS11Library,
     * then, for the native type only, in the generic Cryptosystem section.
     */
    private final static String PKCS11_NATIVE_MODULE = "PKCS11_NATIVE_MODULE";

    private final static String ALGORITHM_PROPERTIES = "ALGORITHM_PROPERTIES";

    /**
     * Tracer shared by all static methods; each trace call is guarded by its level check.
     */
    private static DSTrc trc = DSLogFactory.getTrc("F_JCE", DSJCEProvider.class);

    /**
     * Maps a label to the Provider actually registered for it; a non-null entry is what init
     * treats as already loaded, and several labels can share one instance.
     */
    private static Hashtable providers = new Hashtable();

    /**
     * Maps a label to the provider class; read by getProviderClass and by the error messages of
     * the getters.
     */
    private static Hashtable providerClasses = new Hashtable();

    /**
     * Maps a label to its provider argument; this class only writes and removes entries.
     */
    private static Hashtable providerArgouments = new Hashtable();

    /**
     * Volatile because initSWProvider and getSWProviderName test it before taking the DSConfig
     * lock.
     */
    private static volatile Provider softwareProvider = null;

    /**
     * Name of softwareProvider; cleanUp(label) compares a removed provider's name with it to know
     * when to reset both fields.
     */
    private static String softwareProviderName = null;

    /**
     * Double-checked setup: the cheap null test runs under this class's monitor, and the test is
     * repeated inside the DSConfig lock that init and cleanUp also use for the shared state.
     */
    public synchronized static void initSWProvider() throws DSNoSuchProviderException {
        Provider prov;
        String prefix;
        if (softwareProvider == null) {
            synchronized (DSConfig.class) {
                // IAIK is appended to the end of the provider list whenever the outer check finds
                // no software provider, even if another thread set one in the meantime.
                if (Security.getProvider("IAIK") == null)
                    Security.addProvider(new IAIK());

                if (softwareProvider == null) {
                    if (trc.isCallEnabled())
                        trc.call("initSWProvider");

                    try {
                        if (trc.isTraceEnabled())
                            trc.trace("Retrieving BouncyCastle provider if there is one installed");
                        // An already registered BouncyCastle instance is reused, so the entries
                        // below go onto the instance that Security actually consults.
                        prov = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);

                        if (prov == null) {
                            if (trc.isTraceEnabled())
                                trc.trace("Creating new BouncyCastleProvider instance");
                            softwareProvider = new BouncyCastleProvider();
                        } else {
                            if (trc.isTraceEnabled())
                                trc.trace("Using BouncyCastle registered ");
                            softwareProvider = prov;
                        }
                        // Saved so that cleanUp(label) can recognise the software provider by name
                        // when a label that maps to it is removed.
                        softwareProviderName = softwareProvider.getName();

                        // Each entry is added only when its key is missing, so repeated calls and
                        // mappings made elsewhere are left untouched.
                        prefix = "TrustManagerFactory.DSPKIX_CLIENT";
                        if (softwareProvider.get(prefix) == null)
                            softwareProvider.put(prefix, DSTrustManagerFactoryClientImpl.class
                                    .getName());

                        // add DSTK key store.
                        prefix = "KeyStore.I.D.S";
                        if (softwareProvider.get(prefix) == null)
                            softwareProvider.put(prefix, IDSKeyStore.class.getName());
                        // The lower-case keystore variants and the TOKSOFT type are mapped to the
                        // same IDSKeyStore class as KeyStore.I.D.S.
                        prefix = "keystore.I.D.S";
                        if (softwareProvider.get(prefix) == null)
                            softwareProvider.put(prefix, IDSKeyStore.class.getName());
                        prefix = "KeyStore.TOKSOFT";
                        if (softwareProvider.get(prefix) == null)
                            softwareProvider.put(prefix, IDSKeyStore.class.getName());
                        prefix = "keystore.TOKSOFT";
                        if (softwareProvider.get(prefix) == null)
                            softwareProvider.put(prefix, IDSKeyStore.class.getName());

                        // Add DPC2 JCE
                        prefix = "Cipher.DPC2CBC";
                        // The aliases are written only together with a missing DPC2CBC entry;
                        // DPC2, DPC2/CBC and DPC2/CBC/NOPADDING all resolve to DPC2CBC.
                        if (softwareProvider.get(prefix) == null) {
                            softwareProvider.put(prefix,
                                    "com.evvador.dstk.crypto.fpe.DPC2$DPC2CBC");
                            softwareProvider.put(
                                    "Alg.Alias.Cipher.DPC2/CBC/NOPADDING", "DPC2CBC");
                            softwareProvider.put(
                                    "Alg.Alias.Cipher.DPC2/CBC", "DPC2CBC");
                            softwareProvider.put(
                                    "Alg.Alias.Cipher.DPC2", "DPC2CBC");
                            softwareProvider.put("AlgorithmParameters.DPC2CBCParameterSpec", 
                                        "com.evvador.dstk.crypto.fpe.DPC2CBCParameterSpec");
                        }

                        // bcPosition from the Cryptosystem section; 0 or less appends, for example
                        // 3 inserts at the third place. For a reused, already installed instance
                        // both Security calls return -1 and leave its position unchanged.
                        int providerPosition = DSConfig.getInstance().getIntProperty(
                                "Cryptosystem", "bcPosition");
                        if (providerPosition <= 0) {
                            Security.addProvider(softwareProvider);
                        } else {
                            Security.insertProviderAt(softwareProvider, providerPosition);
                        }
                    } catch (Exception e) {
                        if (trc.isErrorEnabled())
                            trc.error(e); 

                    } finally {
                        if (trc.isCallEnabled())
                            trc.ret("initSWProvider");
                    }
                }
            }
        } 
    }

    /**
     * Wrapper for {@link #init(String, String) init(String, String)}. Gets the
     * cryptosystem label and token name to use from the current configuration..
     * 
     * @see #init(String, String)
     */

    public static void init() throws DSNoSuchProviderException {
        // Both values come from the MyToken section: Cryptosystem gives the label and Name gives
        // the token.
        init(DSConfig.getInstance().getProperty("MyToken",
                "Cryptosystem"), DSConfig.getInstance().getProperty("MyToken",
                "Name"));
    }

    /**
     * Wrapper for {@link #init(String, String) init(String, null)}.
     * 
     * @see #init(String, String)
     */

    public static void init(String cryptosystemLabel) throws DSNoSuchProviderException {
        // With a null token name the PKCS#11 path sets no PIN, except on the native type, where
        // loadPKCS11Provider fills the token name from configuration.
        init(cryptosystemLabel, null);
    }

    /**
     * Init is done with DSConfig class locked.
     * 
     * @param cryptosystemLabel
     *            A string representing a cryptosystem label as configured.
     * 
     */
    public static synchronized void init(String cryptosystemLabel, String tokenName)
            throws DSNoSuchProviderException {

        // A null label or an already loaded label returns at once. The check is repeated under the
        // DSConfig lock below.
        if (cryptosystemLabel == null || providers.get(cryptosystemLabel) != null) {
            return;
        }

        try {
            if (trc.isCallEnabled()) {
                trc.call("init", new Object[] { "cryptosystemLabel",
                        cryptosystemLabel, "tokenName", tokenName });
            }
            // All checks and changes of the tables and the Security list below happen under the
            // DSConfig lock, which cleanUp also takes.
            synchronized (DSConfig.class) {
                // providers must not have changed since init() begins
                if (providers.get(cryptosystemLabel) == null) {

                    // Labels are matched case-insensitively. Any other label is treated as
                    // PKCS#11, but loadPKCS11Provider still falls back to the software loader when
                    // its section names a non-default provider class.
                    if ("JKS".equalsIgnoreCase(cryptosystemLabel)
                            || "JCEKS".equalsIgnoreCase(cryptosystemLabel)
                            || "PKCS12".equalsIgnoreCase(cryptosystemLabel)
                            || "TOKSOFT".equalsIgnoreCase(cryptosystemLabel)
                            || "I.D.S".equalsIgnoreCase(cryptosystemLabel)
                            || "PGP".equalsIgnoreCase(cryptosystemLabel)
                            || "PKCS11KeyStore".equalsIgnoreCase(cryptosystemLabel)) {
                        loadSWJCEProvider(cryptosystemLabel);
                    } else {
                        loadPKCS11Provider(cryptosystemLabel, tokenName);
                    }

                    // Runs after either path, so BouncyCastle and its extra entries are present
                    // whatever the label's provider is; once softwareProvider is set, this call
                    // does nothing.
                    initSWProvider();
                }

                if (trc.isDebugEnabled()) {
                    // This local array hides the static providers table inside the debug block.
                    Provider[] providers = Security.getProviders();
                    trc.debug("---- JCE Provider List ----");
                    for (int i = 0; i < providers.length; i++) {
                        trc.debug("[" + i + "] " + providers[i]);
                    }
                }
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("init");
            }
        }
    }

    public static void cleanUp() {
        try {
            if (trc.isCallEnabled()) {
                trc.call("cleanUp");
            }

            // Takes the same lock as init, so no provider is added while the tables are emptied.
            synchronized (DSConfig.class) {
                Set pSet = providers.entrySet();

                // restart iteration each time, since cleanUp(label) removes the entry
                for (Iterator iter = pSet.iterator(); iter.hasNext(); iter = pSet.iterator()) {
                    // Each pass takes the first remaining entry; cleanUp(label) removes it, so the
                    // loop ends when the table is empty.
                    Map.Entry entry = (Map.Entry) iter.next();
                    String label = (String) entry.getKey();
                    cleanUp(label);
                    pSet = providers.entrySet();
                }
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("cleanUp");
            }
        }
    }

    public static void cleanUp(String label) {
        try {
            if (trc.isCallEnabled()) {
                trc.call("cleanUp", new Object[] { "label", label });
            }

            // Returns without locking when there is nothing to remove; the entry is read again
            // under the lock.
            if ((label == null) || (providers.get(label) == null)) {
                return;
            }

            synchronized (DSConfig.class) {
                Provider p = (Provider) providers.get(label);

                String name = null;
                // Several labels can map to the same provider, because registerProvider reuses a
                // registered one with the same name; removing it by name takes it out of Security
                // for all of them, while their table entries stay.
                if (p != null) {
                    // save provider name
                    name = p.getName();

                    // Remove provider
                    Security.removeProvider(name);
                }

                // remove software provider
                if ((softwareProviderName != null) && softwareProviderName.equals(name)) {
                    // Resetting both fields makes the next initSWProvider fetch or create the
                    // BouncyCastle provider and add its entries again.
                    softwareProvider = null;
                    softwareProviderName = null;
                }

                // All three tables drop the label, so a later init for it loads the provider
                // again.
                providers.remove(label);
                providerArgouments.remove(label);
                providerClasses.remove(label);
            }

        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("cleanUp");
            }
        }
    }

    /**
     * This function is a utility wrappers for
     * {@link #getProvider(String, String) getProvider(String, String)}. Gets
     * cryptosystem label and token name identifiers from current
     * {@link com.evvador.dstk.DSConfig DSConfig} configuration.
     * 
     * @return Provider
     * @throws com.evvador.dstk.DSNoSuchProviderException
     * 
     * @see com.evvador.dstk.DSJCEProvider#getProvider(String, String)
     * @see #getProvider(String, String)
     */
    public static Provider getProvider() throws DSNoSuchProviderException {
        // Reads the MyToken section, as init() does, then delegates.
        String label = DSConfig.getInstance().getProperty("MyToken", "Cryptosystem");
        String tokenName = DSConfig.getInstance().getProperty("MyToken", "Name");
        return getProvider(label, tokenName);
    }

    /**
     * 
     * This function is a utility wrapper for
     * {@link #getProvider(String, String) getProvider(String, null)}
     * 
     * @param label
     *            A string representing a cryptosystem label as configured.
     * @return Provider
     * @throws com.evvador.dstk.DSNoSuchProviderException
     * 
     * @see com.evvador.dstk.DSJCEProvider#getProviderName(String)
     * @see #getProvider(String, String)
     */
    public static synchronized Provider getProvider(String label)
            throws DSNoSuchProviderException {
        // A null label returns null without init. Otherwise a failed load raises
        // DSNoSuchProviderException before the table is read.
        if (label != null) {
            init(label);
            return (Provider) providers.get(label);
        }
        return null;
    }

    /**
     * Inits the provider for the given label, if needed, and returns it.
     * 
     * @param label
     *            A string representing a cryptosystem label as configured.
     * @param tokenName
     *            tokenName (PKCS#11 only)
     * @return Provider
     * @throws com.evvador.dstk.DSNoSuchProviderException
     */
    public static synchronized Provider getProvider(String label, String tokenName)
            throws DSNoSuchProviderException {
        if (label != null) {
            init(label, tokenName);
            return (Provider) providers.get(label);
        }
        return null;
    }

    /**
     * 
     * This function is a utility wrappers for
     * {@link #getProviderClass(String, String) getProviderClass(String, String)}.
     * Gets cryptoystem label and token name identifiers from current
     * {@link com.evvador.dstk.DSConfig DSConfig} configuration.
     * 
     * @see com.evvador.dstk.DSJCEProvider#getProviderClass(String, String)
     * @see #getProviderClass(String, String)
     */
    public static synchronized Class getProviderClass() {
        String label = DSConfig.getInstance().getProperty("MyToken", "Cryptosystem");

        String tokenName = DSConfig.getInstance().getProperty("MyToken", "Name");
        return getProviderClass(label, tokenName);
    }

    /**
     * 
     * @param label
     *            A string representing a cryptosystem label as configured.
     * @param tokenName
     *            tokenName (PKCS#11 only)
     */
    public static synchronized Class getProviderClass(String label, String tokenName) {

        Class providerClass = null;

        // Load failures are logged as fatal and swallowed, so the caller receives whatever class
        // was recorded, or null.
        if (label != null) {
            // In case we did not already use the PKCS11
            // provider.
            try {
                init(label, tokenName);
            } catch (DSNoSuchProviderException e) {
                // The class is usually absent here, because it is recorded only in
                // registerProvider; the message then names the label instead.
                Class failedClass = (Class) providerClasses.get(label);
                trc.fatal("JCE Provider '" + (failedClass != null ? failedClass.getName() : label)
                        + "' cannot be loaded", e);
            }

            // For a PKCS#11 label loaded through IAIK this is IAIKPkcs11; for a software label it
            // is the class configured in its section.
            providerClass = (Class) providerClasses.get(label);
        }
        return providerClass;
    }

    /**
     * This function is a utility wrappers for
     * {@link #getProviderName(String, String) getProviderName(tring, String)}.
     * Gets cryptoystem label and token name identifiers from current
     * {@link com.evvador.dstk.DSConfig DSConfig} configuration.
     * 
     * 
     * @return Provider Name
     * 
     * @see com.evvador.dstk.DSJCEProvider#getProviderName(String, String)
     * @see #getProviderName(String)
     */
    public static synchronized String getProviderName() {
        // Same MyToken lookup as getProvider().
        String label = DSConfig.getInstance().getProperty("MyToken", "Cryptosystem");

        String tokenName = DSConfig.getInstance().getProperty("MyToken", "Name");
        return getProviderName(label, tokenName);
    }

    public static synchronized String getSWProviderName() {
        // Unlike init, this sets up only the software provider; a failure is logged and the name
        // stays null.
        if (softwareProvider == null) {
          try {
            initSWProvider();
          } catch (DSNoSuchProviderException e) {
            trc.fatal("Software JCE Provider cannot be initialized", e);
          }
        }
        return softwareProviderName;
    }
    /**
     * This function is a utility wrapper for
     * {@link #getProviderName(String, String) getProviderName(String, null)}.
     * 
     * @param label
     *            A string representing a cryptosystem label as configured.
     * @return Provider name
     * 
     * 
     * @see com.evvador.dstk.DSJCEProvider#getProviderName(String, String)
     * @see #getProviderName(String, String)
     */
    public static synchronized String getProviderName(String label) {
        return getProviderName(label, null);
    }

    /**
     * 
     * @param label
     *            A string representing a cryptosystem label as configured.
     * @param tokenName
     *            tokenName (PKCS#11 only)
     * @return Provider name
     */
    public static synchronized String getProviderName(String label, String tokenName) {

        // Returns null for a null label, or when loading failed and no provider was stored for the
        // label.
        String providerName = null;

        if (label != null) {
            // In case we did not already init the provider.
            try {
                init(label, tokenName);
            } catch (DSNoSuchProviderException e) {
                Class failedClass = (Class) providerClasses.get(label);
                trc.fatal("JCE Provider '" + (failedClass != null ? failedClass.getName() : label)
                        + "' cannot be loaded", e);
            }

            Provider p = (Provider) providers.get(label);

            if (p != null) {
                providerName = p.getName();
            }
        } 
        return providerName;
    }

    private static void loadPKCS11Provider(String cryptosystemLabel, String tokenName)
            throws DSNoSuchProviderException {
        if (trc.isCallEnabled()) {
            trc.call("loadPKCS11Provider", 
                    new Object[] { "cryptosystemLabel",cryptosystemLabel, "tokenName", tokenName });
        }

        try {
            long slot = -1;

            DSConfig conf = DSConfig.getInstance();

            Properties cfgProps = new Properties();

            Class providerClass;
            
            // The label is mapped to its configuration section, and that section supplies both the
            // provider class and its argument.
            String customCryptosystemSection = conf.getCustomCryptosystemSection(cryptosystemLabel);

            providerClass = conf.getJCEProviderClass(customCryptosystemSection);
            String providerArgument = conf.getJCEProviderArgument(customCryptosystemSection);
            
            if (trc.isDebugEnabled()) {
                trc.debug("JCE Provider Class: " + providerClass);
                trc.debug("JCE Provider Argument: " + providerArgument);
            }
            
            // get default provider class
            String defProviderClass = DSConfig.getInstance().getJCEProviderClass().getName();
            
            // check if custom provider
            if (!(providerClass.getName().equals(defProviderClass))) {
                if (trc.isInfoEnabled()) {
                    trc.info("Custome JCE provider class detected: proceeding with custom provider loading");
                }
                loadSWJCEProvider(cryptosystemLabel);
                return;
            }
            
            if (trc.isInfoEnabled()) {
                trc.info("Default JCE provider class detected: proceeding with IAIK PKCS11 provider loading");
            }

            // A non-empty argument is read as the path of an IAIK PKCS#11 properties file.
            if ((providerArgument != null) && (providerArgument.length() != 0)) // use the argument in
                                                           // the configuration file
            {

                File p11ConfigFile = new File(providerArgument);
                if (!p11ConfigFile.exists()) {
                    if (trc.isErrorEnabled())
                        trc.error(providerArgument + " configuration file not found.");
                    // This exception is thrown inside the try, so the catch below wraps it again:
                    // the caller gets a DSNoSuchProviderException whose cause is this one.
                    throw new DSNoSuchProviderException(new FileNotFoundException(providerArgument + 
                                                        " configuration file not found."),
                                                        -532676608, 0x06D0);
                }

                if (trc.isDebugEnabled()) {
                    trc.debug("Get PKCS11 Provider configuration properties from file: "
                              + p11ConfigFile.getAbsolutePath());
                }

                // The stream is closed in the finally block even when loading the properties
                // fails.
                FileInputStream p11ConfigStream = new FileInputStream(p11ConfigFile);
                try {
                    cfgProps.load(p11ConfigStream);
                } finally {
                    p11ConfigStream.close();
                }

            } else {
                // Without a file only the algorithm resource is set; threading, library and slot
                // are filled in below.
                cfgProps.put(ALGORITHM_PROPERTIES, DEFAULT_ALGORITHM_PROPERTIES_FILE); 
            }

            // look for threads imposed by a configuration file.
            if ( null == cfgProps.get(MULTI_THREAD_INIT)) {
                // Boolean parses only "true", ignoring case, as true; any other text, such as
                // "yes", gives "false".
                String mThread = DSConfig.getInstance().getProperty(customCryptosystemSection, "Multithread");
                if(mThread!=null)
                    cfgProps.put(MULTI_THREAD_INIT, (new Boolean(mThread)).toString());
                else
                    cfgProps.put(MULTI_THREAD_INIT, Boolean.TRUE.toString());
            }

            // look to the pkcs11 library imposed by a configuration file.
            // If null, retrieve it in the current configuration file section.
            if ( null == cfgProps.getProperty(PKCS11_NATIVE_MODULE)) {
                // Used only when the config file names no library; if the section has none either,
                // the key may stay unset until the native-type branch.
                String libName = conf.getProperty(customCryptosystemSection, "PKCS11Library");
                if (libName != null) {
                    if (trc.isDebugEnabled())
                        trc.debug("No native module found in PKCS11 provider configuration, using one define in [" + customCryptosystemSection + "] : " + libName);
                    cfgProps.put(PKCS11_NATIVE_MODULE, libName);
                }
            }

            // look to type to use case by case slot and token.
            if (NATIVE_CRYPTOSYSTEM_TYPE.equals(
                         DSConfig.getInstance().getProperty(customCryptosystemSection, "Type"))) {
                // For IDSToken, slot ID depend on cryptosystem label.
                String cryptoId = customCryptosystemSection.substring("Cryptosystem".length());
                if(!"".equals(cryptoId)) {
                    slot = Integer.parseInt(cryptoId);
                    tokenName = DSConfig.getInstance().getProperty(customCryptosystemSection,
                            "DefaultToken");
                    
                } else {
                    // The plain Cryptosystem section uses slot 0 and the MyToken Name.
                    slot = 0;
                    tokenName = DSConfig.getInstance().getProperty("MyToken",
                            "Name");
                }

                // Check if using an other library than DEFAULT value.
                if ( null == cfgProps.getProperty(PKCS11_NATIVE_MODULE)) {
                    // Properties rejects null values, so a missing PKCS11Library here raises
                    // NullPointerException, which the catch below wraps.
                    String libName = conf.getProperty("Cryptosystem", "PKCS11Library");
                    cfgProps.put(PKCS11_NATIVE_MODULE, libName);
                    if (trc.isDebugEnabled())
                        trc.debug("No native module found in PKCS11 provider configuration, using default value : " + libName);
                }
            } else {
                // look for slot imposed by a configuration file.
                // If null get the first available one.
                String slotId = cfgProps.getProperty(SLOT_ID);
                if (slotId != null) {
                    // A non-numeric SLOT_ID makes Long.valueOf throw; without one, the first slot
                    // that has a token is taken.
                    slot = Long.valueOf(slotId).longValue();
                } else {
                    slot = getFirstSlot(cfgProps);
                }
            }

            // set the slotID ID
            cfgProps.put(SLOT_ID, Long.toString(slot));

            if (trc.isDebugEnabled()) {
                trc.debug("Using token on slot " + slot);
            }

            // The provider reads its library, threading, algorithm file and slot from cfgProps.
            IAIKPkcs11 newProvider = new IAIKPkcs11(cfgProps);
            // The recorded class is IAIKPkcs11, which is the path taken when the section names the
            // default provider class.
            providerClass = IAIKPkcs11.class;

            if (null != tokenName) {
                // set the token PIN user id.
                DSPasswordDatabase db = DSPasswordDatabaseManager.getInstance();

                // The PIN is looked up by OS user name (the user.name system property), label and
                // token, and is decoded with the platform default charset.
                byte[] pin = db.getPassword(System.getProperty("user.name"),
                                    cryptosystemLabel, tokenName);
                newProvider.setUserPIN(new String(pin).toCharArray());
            }

            // Position 1 puts the PKCS#11 provider first in the Security list, after any provider
            // with the same name has been removed.
            registerProvider(cryptosystemLabel, providerClass, providerArgument,
                        newProvider, 1);

            // register new IAIK provider.
            Provider iaikSoftwareProvider_ = Security.getProvider("IAIK");
            // IAIK is removed first because insertProviderAt ignores a provider that is already
            // installed; the reinsert puts it second, right after the token provider.
            if (iaikSoftwareProvider_ == null) {
                iaikSoftwareProvider_ = new IAIK();
            } else {
                Security.removeProvider("IAIK");
            }

            Security.insertProviderAt(iaikSoftwareProvider_, 2);

        } catch (Exception e) {
            if (trc.isErrorEnabled()) {
                trc.error(e.getMessage(), e);
            }
            throw new DSNoSuchProviderException(e, -532676608,
                    0x06D0, e.getMessage());
        } catch (UnsatisfiedLinkError e) {
            if (trc.isErrorEnabled()) {
                trc.error(e.getMessage(), e);
            }
            throw new DSNoSuchProviderException(new Exception(e), -532676608,
                    0x06D0, e.getMessage());
        }
    }

    private static void loadSWJCEProvider(String cryptosystemLabel) throws DSNoSuchProviderException {
        if (trc.isCallEnabled()) {
            trc.call("loadJCEProvider",
                    new Object[] { "cryptosystemLabel", cryptosystemLabel });
        }

        Class providerClass = null;
        try {
            // Get JCE providerName from user configuration files.
            DSConfig conf = DSConfig.getInstance();
            // Same section lookup as the PKCS#11 path, so the class and argument come from the
            // label's own section.
            String cryptosystemSection = conf.getCustomCryptosystemSection(cryptosystemLabel);
            providerClass = conf.getJCEProviderClass(cryptosystemSection);
            String providerArgument = conf.getJCEProviderArgument(cryptosystemSection);

            if (trc.isDebugEnabled()) {
                trc.debug("JCE Provider Class: " + providerClass);
                trc.debug("JCE Provider Argument: " + providerArgument);
            }

            Provider provider = null;

            // Without an argument the public no-argument constructor is used; otherwise the
            // provider class needs a public constructor that takes one String.
            if (providerArgument == null) {
                provider = (Provider) providerClass.newInstance();
            } else {
                Constructor constr = providerClass.getConstructor(new Class[] { String.class });
                provider = (Provider) constr.newInstance(new Object[] { providerArgument });
            }

            // add DSTK trust manager factory client implementation if
            // BouncyCastle provider is used
            if (BouncyCastleProvider.PROVIDER_NAME.equals(provider.getName())) {
                String prefix = "TrustManagerFactory.DSPKIX_CLIENT";
                if (provider.get(prefix) == null) {                     
                    provider.put(prefix, DSTrustManagerFactoryClientImpl.class.getName());
                }
            }

            if (trc.isDebugEnabled()) {
                trc.debug("JCE Provider Instance: " + provider);
            }

            // bcPosition in the label's section gives the list position of whatever provider this
            // is; 0 or less appends it.
            int position = conf.getIntProperty(cryptosystemSection, "bcPosition");

            registerProvider(cryptosystemLabel, providerClass, providerArgument,
                            provider, position);
        } catch (Exception e) {
            // Reflection errors and a class that is not a Provider all end here; the message names
            // the class, which is null if the section lookup failed.
            throw new DSNoSuchProviderException(e, -532676608, 0x06D0,
                    DSMessages.format("DSTK0040", providerClass));
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("loadJCEProvider");
            }
        }
    }

    private static void registerProvider(String label, Class providerClass, 
            String providerArgument, Provider newProvider, int position) {
        synchronized (DSConfig.class) {
            // check if provider is already registered
            Provider existingProvider = Security.getProvider(newProvider.getName());
            if (existingProvider != null) {
                providers.put(label, existingProvider);
            } else {
                providers.put(label, newProvider);
            }

            // Null class or argument values are skipped because Hashtable rejects null values.
            if (providerClass != null) {
                providerClasses.put(label, providerClass);
            }

            if (providerArgument != null) {
                providerArgouments.put(label, providerArgument);
            }

            // addProvider does nothing for a provider that is already installed, so a reused
            // provider keeps its place; a positive position first removes it by name and then
            // inserts it, moving it there.
            if (position <= 0) {
                Security.addProvider((Provider) providers.get(label));
            } else {
                Provider p = (Provider) providers.get(label);
                if (p != null) {
                    Security.removeProvider(p.getName());
                    Security.insertProviderAt(p, position);
                }
            }

        }

    }

    private static long getFirstSlot(Properties configurationProperties) throws TokenException {
        // The module is opened from the same properties, so it uses the native library already
        // configured.
        Module module = IAIKPkcs11.getModule(configurationProperties);

        // The true argument asks only for slots that have a token present.
        Slot slots[] = module.getSlotList(true);

        // Token details are gathered only for debug tracing.
        if (trc.isDebugEnabled()) {
            TokenInfo infos[] = new TokenInfo[slots.length];
            for (int i = 0; i < slots.length; i++) {
                infos[i] = slots[i].getToken().getTokenInfo();
            }

            for (int i = 0; i < infos.length; i++) {
                trc.debug("\nToken [" + i + "]\n" + infos[i].toString());
            }
        }

        long slot = -1;
        
        // The first listed slot is chosen. With no token present a TokenException is thrown, which
        // loadPKCS11Provider wraps as DSNoSuchProviderException.
        if (slots.length > 0) {
            Slot selectedSlot = slots[0];
            slot = selectedSlot.getSlotID();
        } else {
            throw new TokenException("No token available.");
        }

        return slot;
    }

}
