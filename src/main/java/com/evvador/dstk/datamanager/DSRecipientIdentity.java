package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.log.DSLog;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.pwddb.DSPasswordDatabase;
import com.evvador.dstk.pwddb.impl.DSPasswordDatabaseManager;

/**
 * This class identifies a cipher recipient through the <i>keyStore</i> information
 * needed to access its key for a decryption operation:
 * <ul>
 * <li>the key password (<i>keyPassword</i>); when it is not set, it is looked up
 * in the password database by key alias;</li>
 * <li>the type and path location of the <i>keyStore</i>;</li>
 * <li>the <i>keyStore</i> password;</li>
 * <li>the JCE provider name.</li>
 * </ul>
 */
public class DSRecipientIdentity {
    static final String
        _RCSID = "$Id: DSRecipientIdentity.java,v 1.26 2007-09-17 08:41:03 user2 Exp $";

    private static DSTrc trc = DSLogFactory.getTrc("F_CMS", DSRecipientIdentity.class);
    private static DSLog log = DSLogFactory.getLog(DSRecipientIdentity.class);

    private String keyPassword;
    private String storeType;
    private String storePath;
    private String storePassword;
    private String providerName;
    private DSPasswordDatabase pswDB;
    
    /**
     * The password database is fetched once per instance, at construction.
     */
    private void init() {
        pswDB = DSPasswordDatabaseManager.getInstance();
    }
    
    /**
     * Both passwords are masked in the trace. A null providerName falls back to
     * DSJCEProvider.getProviderName().
     */
    public DSRecipientIdentity(String keyPwd, String chType, String chPath, String chPwd, String providerName) {
        if (trc.isCallEnabled()) {
            trc.call("DSRecipientIdentity",
                     new Object[] {"keyPassword", "********", "storeType", chType, "storePath", chPath, "storePassword", "********", "providerName", providerName});
        }
        this.keyPassword = keyPwd;
        this.storeType = chType;
        this.storePath = chPath;
        this.storePassword = chPwd; 
        if (providerName == null) {
            this.providerName = DSJCEProvider.getProviderName();
        } else {
            this.providerName = providerName;
        }
        // The finally block records the trace return even if init throws.
        try {
            init();
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret(this);
            }
        }
    }

    /**
     * The store password also serves as the key password.
     */
    public DSRecipientIdentity(String chType, String chPath, String chPwd, String providerName) {
        this(chPwd, chType, chPath, chPwd, providerName);
    }
    /**
     * Construct a DSRecipientIdentity object using a KeyStore to identify a cipher recipient
     * capable of accessing a (symmetrically/asymmetrically) encrypted message.
     *
     * @param chType keyStore type, e.g. <b>JKS</b> for Java KeyStore
     * @param chPath keyStore source path, e.g. <b>/jserver/jdk1.3.1/keystore/myJKS</b> for JKS file "myJKS"
     * @param chPwd keyStore access password
     */
    public DSRecipientIdentity(String chType, String chPath, String chPwd) {
        // The key password equals the store password, and the provider is fixed to "BC".
        this(chPwd, chType, chPath, chPwd, "BC");
    }
    
    /**
     * Construct a DSRecipientIdentity object using a KeyStore to identify a cipher recipient
     * capable of accessing a (symmetrically/asymmetrically) encrypted message.
     *
     * @param chPath keyStore source path, e.g. <b>/jserver/jdk1.3.1/keystore/myJKS</b> for JKS file "myJKS"
     * @param chPwd keyStore access password
     */
    public DSRecipientIdentity(String chPath, String chPwd) {
        // The store type comes from the MyToken Cryptosystem setting; the store password doubles
        // as the key password.
        this(chPwd, (String)DSConfig.getInstance().getProperty("MyToken", "Cryptosystem"), chPath, chPwd, "BC");
    }

    /**
     * Gets the key password.
     * @param alias The key alias
     * @return The key password
     */
    protected String getKeyPassword(String alias) {
        // An explicit key password wins. Without one, the password is looked up by alias, store
        // type and store path. Any lookup failure is traced and turned into "" rather than an
        // exception.
        if (keyPassword!= null)
            return keyPassword;
        try {
            return new String(pswDB.getPassword(alias, storeType, storePath));
        } catch (Exception ex) {
            if (trc.isErrorEnabled()) trc.error( ex.getMessage(), ex );
            return "";
        }
    }
    
    /**
     * Returns the key password.
     * @return The key password
     */
    protected String getKeyPassword() {
        // Unlike the alias form, this never consults the password database; a missing key password
        // becomes "".
        if (keyPassword!= null)
            return keyPassword;
        else return "";            
    }

    /**
     * Returns the keyStore type of this recipient, e.g. <b>JKS</b>, <b>JCEKS</b>.
     *
     * @return keyStore type of this recipient.
     */
    protected String getStoreType() {
        return storeType;
    }

    /**
     * Returns the keyStore path.
     * @return keyStore path.
     */
    protected String getStorePath() {
        return storePath;
    }

    /**
     * Returns the keyStore password.
     * @return keyStore password.
     */
    protected String getStorePassword() {
        // May be null.
        if (storePassword != null) {
            return storePassword;
        }
        else return null;
    }
    
    protected String getProviderName() {
        return providerName;
    }
}
