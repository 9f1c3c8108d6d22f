package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSConfig;
import com.evvador.dstk.log.DSLog;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.pwddb.DSPasswordDBEntryNotFound;
import com.evvador.dstk.pwddb.DSPasswordDatabase;
import com.evvador.dstk.pwddb.impl.DSPasswordDatabaseManager;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * This class is used, together with an implementation of the CertStore class of
 * the JCE, to specify where some narrowly defined certificate stores can be found.
 * These are held simply to be used inside DSCertStore implementations, so this
 * class makes available all the info required by those DSCertStore classes.
 * <p>
 * Certificate stores can be found in several places, such as:
 *
 * <UL>
 * <LI>local filesystem
 * <LI>LDAP directory
 * <LI>Java Key Store
 * <LI>PGP key rings
 * <LI>an array of certificates
 * </UL>
 */
public class DSCertStoreParameters
{
    final static String _RCSID = "$Id: DSCertStoreParameters.java,v 1.34 2007-11-26 11:51:00 user02 Exp $";

    // private trace and log
    private static DSTrc trc=DSLogFactory.getTrc("F_CMS", DSCertStoreParameters.class);
    private static DSLog log=DSLogFactory.getLog(DSCertStoreParameters.class);

        

    // Constants for certificate stores types. If you add one, don't forget to put it into
    // the certStoreTypes array!
    protected final static int LOCAL_CERTSTORE = 0;
    protected final static int JKS_CERTSTORE = 0;
    protected final static int LDAP_CERTSTORE = 1;
    protected final static int HTTP_CERTSTORE = 2;
    protected final static int NATIVE_CERTSTORE = 3;
    protected final static int PGP_KEYRING = 4;
    protected final static int ARRAY_CERTSTORE = 5;

        

    /** Builds up an array with information  on the relative certificate store type.
     *  Use it with: certStoreTypes[<storeTypeNum>] when you need the correspondent
     *  name for that type.
     */
    static String[] certStoreTypes = {
        "JKS","ldap","http","native","PGP", "array"
    };
    
    private int storeType;

    private String LDAPHost;
    private int LDAPPort;
    private String HTTPHost;
    private int HTTPPort;
    private String HTTPProxy;
    private int HTTPProxyPort;

    private String storePath;   //this will be a filesystem path or a jks file path
    private String storePassword;

    private DSConfig config;
    private DSPasswordDatabase pwsDB;   //passwords database

    private X509Certificate[] certificates;

    /**
     * A Properties object describing the certificate path validation parameters of the store.
     */
    private Properties certPathValidationParameters;

        
    /** Initializes the object */
    private void init()
    {
        config = DSConfig.getInstance();    //get the default config
        pwsDB = DSPasswordDatabaseManager.getInstance();    //get the passwords DB
    }
    
    /**
     * Get the Default value for DSCertStoreParameters.
     * 
     * Gets the default value and returns a new DSCertStoreParameters object
     * Throws DSCertStoreException if the CDB type is not valid.
     *
     */
    public static DSCertStoreParameters getDefault() throws DSCertStoreException
    {
        DSConfig conf=DSConfig.getInstance();
        String cdbType=conf.getProperty("CDB","Type");
        DSCertStoreParameters params = null;
        
        DSCertValidationProperties valdiationProperties = new DSCertValidationProperties();
        
        if(cdbType != null)
        {
			if(cdbType.equalsIgnoreCase("Dir") || cdbType.equalsIgnoreCase("ossl-pem-dir"))
            	params = new DSCertStoreParameters(conf.getProperty("CDB","CDBName"), valdiationProperties);
            else if(cdbType.equalsIgnoreCase("JKS"))
                params = new DSCertStoreParameters(conf.getProperty("CDB","JKSName"), valdiationProperties);
            else if(cdbType.equalsIgnoreCase("PGP"))
			{
                params=new DSCertStoreParameters(conf.getProperty("CDB","PGPName"));
			}
            else
                throw (new DSCertStoreException(null,
												-535298048,
												1845,
												DSMessages.format("DSTK0033",cdbType)));
        }
        return params;
    }
    
    /**
     * Creates the DSStoreParameters object corresponding to the passed parameters.
     * Storetype will be LOCAL_CERTSTORE or NATIVE_CERTSTORE, as recognized by the provided
     * path (file or directory).
     * @param storePath String path to the local CertStore (native or JKS);
     * @param storePassword the password of the store
     * @param certPathValidationParameters a Properties object describing available certificate 
     * validation methods
     */
    public DSCertStoreParameters(String storePath, String storePassword, Properties certPathValidationParameters)
    {
        try {
            if(trc.isCallEnabled()) trc.call(new Object[]{"storePath", storePath, "storePassword", "********", "certPathValidationParameters", certPathValidationParameters});
            
            File store = new File(storePath);
            
            if (store.isDirectory())
            {
                this.storeType = NATIVE_CERTSTORE;
            }
            else
            {
                this.storeType = LOCAL_CERTSTORE;
            }
            this.storePassword = storePassword;
            this.storePath = storePath;
            this.certPathValidationParameters = certPathValidationParameters;
            
            this.init();
        }
        finally
        {
            if(trc.isCallEnabled()) trc.ret(this);
        }
    }
    
    /**
     * Creates the DSStoreParameters object corresponding to the passed parameters.
     * Storetype will be LOCAL_CERTSTORE or NATIVE_CERTSTORE, as recognized by the provided
     * path (file or directory).
     * @param storePath String path to the local CertStore (native or JKS);
     * @param certPathValidationParameters a Properties object describing available certificate 
     * validation methods
     */
    public DSCertStoreParameters(String storePath, Properties certPathValidationParameters)
    {
		this (storePath, null, certPathValidationParameters);
    }
    
    /**
     * Creates the DSStoreParameters object corresponding to the passed parameters.
     * StoreType will be PGP_KEYRING.
     * @param pubKeyRing String path of the PGP public keyring; null for [CDB] PGPName.
     */
    public DSCertStoreParameters(String pubKeyRing)
    {
        this.storeType=PGP_KEYRING;
        this.init();
        
        if (pubKeyRing==null)
            pubKeyRing=config.getProperty("CDB",DSConfig.NAME_PGP_CDB);
        this.storePath=pubKeyRing;
    }
        
    /**
     * Creates the DSStoreParameters object corresponding to the passed parameters.
     * StoreType will be LDAP_CERTSTORE.
     * @param LDAPHost the host the LDAP directory is hosted on;
     * @param LDAPPort the port the LDAP directory is listening on (389 is standard);
     * @param storePath the path of the store;
     * @param storePassword the password of the store;
     * @param certPathValidationParameters a Properties object describing avaliable certificate 
     * validation methods
     */
    public DSCertStoreParameters(String LDAPHost, 
                                 int LDAPPort,
                                 String storePath, 
                                 String storePassword, 
                                 Properties certPathValidationParameters)
    {
        if(trc.isCallEnabled()) 
            trc.call("DSCertStorePameters", new Object[]{"LDAPHost", LDAPHost, "LDAPPort", Integer.toString(LDAPPort), "storePath", storePath, "storePassword", "********", "certPathValidationParameters", certPathValidationParameters});
        try
        {
            this.storeType = LDAP_CERTSTORE;
            this.LDAPHost = LDAPHost;
            this.LDAPPort = LDAPPort;
            this.storePath = storePath;
            this.storePassword = storePassword;
            this.certPathValidationParameters = certPathValidationParameters;
            
            this.init();
        }
        finally
        {
            if(trc.isCallEnabled()) trc.ret(this);
        }
    }

	public DSCertStoreParameters(X509Certificate[] certificates)
	{
		this.certificates = certificates;
		this.storeType = ARRAY_CERTSTORE;
		this.certPathValidationParameters = new Properties();
	}

    // --------------------------------------------------------------
    //      GET methods for fields
    // --------------------------------------------------------------
    protected String getLDAPHost() { return this.LDAPHost; }
    protected int getLDAPPort() { return this.LDAPPort; }
    protected String getHTTPHost() { return this.HTTPHost; }
    protected int getHTTPPort() { return this.HTTPPort; }
    protected String getHTTPProxy() { return this.HTTPProxy; }
    protected int getHTTPProxyPort() { return this.HTTPProxyPort; }
    protected String getstorePath() { return this.storePath; }
    
    /**
     * Returned value:
     *   - null for an array cert store;
     *   - the password given to the constructor, if any;
     *   - otherwise the password read from the passwords database by store type and path
     *     (a local (JKS) cert store falls back to the "local" entry).
     *
     *  @return "" if the password could not be read
     */
	protected String getstorePassword(){
        if(storeType == ARRAY_CERTSTORE) return null;
        String storeTypeStr = getStoreTypeString();
        String storePath = getstorePath();
        if(storePassword != null && storePassword.length() > 0) 
            return storePassword;
        else try{
            return new String(pwsDB.getPassword(null, storeTypeStr, storePath));
        } catch(DSPasswordDBEntryNotFound e){
            if(trc.isDebugEnabled()) trc.debug(e.getLocalizedMessage(),e);
            if(storeType==LOCAL_CERTSTORE) try {
                return new String(pwsDB.getPassword(null, "local", storePath));
            } catch(Exception ee) {
                if(trc.isDebugEnabled()) trc.debug(ee.getLocalizedMessage(),ee);
                return "";
            }
        }catch(Exception e){
            if(trc.isErrorEnabled()) trc.error(e.getLocalizedMessage(),e);
        }
        return "";
    }
    
    /** Returns the string corresponding to the store type number */
    private String getStoreTypeString() {
        return certStoreTypes[storeType];
    }

    /**
     * Returns the Properties object describing the certificate path validation parameters of the store.
     */
    protected Properties getCertPathValidationParameters(){return certPathValidationParameters;}
    protected int getstoreType() { return this.storeType; }
    
    // --------------------------------------------------------------
    
    /**
     * Build up the following info:
     * <UL>
     * <LI>storeType (number and corresponding name);
     * <LI>storePath;
     * </UL>
     * @return a string containing the above described info
     */
    @Override
    public String toString() {
        
        StringBuilder s = new StringBuilder (
                                            this.getClass().getName()+":\n" +
                                            "storeType: " + certStoreTypes[storeType] + " ("+storeType+")\n" +
                                            "storePath: " + this.storePath
                                            );
        
        return s.toString();
    }

	public X509Certificate[] getCertificates()
	{
		return this.certificates;
	}
    
}
