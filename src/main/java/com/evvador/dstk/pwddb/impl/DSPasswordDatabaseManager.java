package com.evvador.dstk.pwddb.impl;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.pwddb.DSDuplicatePasswordDBEntryException;
import com.evvador.dstk.pwddb.DSPasswordDBEntryNotFound;
import com.evvador.dstk.pwddb.DSPasswordDBException;
import com.evvador.dstk.pwddb.DSPasswordDBFormatException;
import com.evvador.dstk.pwddb.DSPasswordDBSecurityException;
import com.evvador.dstk.pwddb.DSPasswordDatabase;
import com.evvador.dstk.pwddb.DSPasswordDatabaseFile;

import java.io.File;
import java.util.HashMap;

/**
 * <p>An instance of this class handles the password database and the cache of the file contents
 * for password database manipulation.</p>
 * <p>
 */

public abstract class DSPasswordDatabaseManager implements DSPasswordDatabase 
{

	/**
	 * Protected so that only subclasses create instances; callers obtain one through getInstance.
	 */
	protected DSPasswordDatabaseManager(){
		
	}
	
    /**
     * Identifier string for RCS revision control system.
     */
    static final String _RCSID = "$Id $";

    /** Mapping between the absolute password database file name and its instance */
    private static HashMap map = new HashMap();

    /**
     * Trace object
     */
    private static DSTrc trc = 
        DSLogFactory.getTrc("F_DSPWD", DSPasswordDatabaseManager.class);

    /**
     * Retrieves a singleton reference of a instance from the default file name.
     * <p>
     * If it does not already exists the instance is created.
     * <p>
     * The name of the password database file is read from the
     * <code>PWDFile</code> property of the <code>PWDDB</code> section
     * in the configuration.
     * 
     * @return
     * The persistent implementation of the DSPasswordDatabase.
     */
    public static DSPasswordDatabase getInstance() {
    	
        if (trc.isCallEnabled()) {
            trc.call("getInstance");
        }
        DSPasswordDatabase passDB = null;
        try {
            // The configured name is passed on unchanged; a null or empty value makes the
            // three-argument overload throw DSIllegalArgumentException.
            String fileName = DSConfig.getInstance().getProperty(
                        "PWDDB",
            			"PWDFile");
            
    		passDB = getInstance(fileName);
            return passDB;
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("getInstance", passDB);
            }
        }
    }

    /**
     * Retrieves a singleton reference of an instance from the given file name.
     * <p>
     * If it does not already exists the instance is created.
     * <p>
     * A format error of the password database is traced and results in
     * <code>null</code> being returned.
     * 
     * @param fileName
     * The file name to use for the password database
     * 
     * @return
     * The persistent implementation of the DSPasswordDatabase.
     */
    public static DSPasswordDatabase getInstance(String fileName) {
    	
    	DSPasswordDatabase dbpwd = null;
    	try {
    		// The encoding type is ignored by the overload, so null is passed.
    		dbpwd = getInstance(fileName,null);
    	}
    	catch(DSPasswordDBFormatException fe) {
           // A format error is only traced here, so callers get null and must check for it.
           if (trc.isErrorEnabled()) {
                trc.error("Password database format exception", fe);
            }
    	}
    	
        return dbpwd;
    }    
    
    /**
     * <p>Removes the cached instance for the given password file from the static map<p>
     * 
     */
    public static void resetInstance(String fileName){
    	
    	// Instances are cached under the absolute path of the file
    	synchronized (map){
    		// The key is made absolute the same way as in getInstance, so a relative and an
    		// absolute name for the same file remove the same entry.
    		map.remove(fileName == null ? null : new File(fileName).getAbsolutePath());
    	}
    	
    }

    /**
     * Retrieves a singleton reference of an instance from the given file name.
     * <p>
     * If it does not already exists the instance is created, its type is chosen
     * from the <code>Type</code> property of the <code>PWDDB</code> section
     * in the configuration.
     * 
     * @param fileName
     * The file name to use for the password database
     * 
     * @param pwdEncodingType
     * Not used
     * 
     * @return
     * The persistent implementation of the DSPasswordDatabase.
     */
    public static DSPasswordDatabase getInstance(String fileName, String pwdEncodingType) 
    													throws DSPasswordDBFormatException {
    	
        if (trc.isCallEnabled()) {
            trc.call("getInstance", new Object[] { "fileName", fileName });
        }
        DSPasswordDatabase singleton = null;
        try {
            // makes sure that the internal SW provider is enable.
            DSJCEProvider.initSWProvider();

            // Checked before building the File, because new File(null) throws
            // NullPointerException.
            if (fileName == null || fileName.length() == 0) {
                if (trc.isErrorEnabled()) {
                    trc.error ("Illegal argument: fileName cannot be "
                            + "null or empty");
                }
                // This exception is not caught below (only DSNoSuchProviderException is), so it
                // reaches the caller.
                throw new DSIllegalArgumentException(
                    new IllegalArgumentException(DSMessages.format("DSTK0114",
                        "'fileName'")), -532480000, 1632);
            }

            // The absolute path is used as the cache key
            File f = new File(fileName);
            // A relative name is resolved against the working directory, so different spellings of
            // one file share one cached instance.
            fileName = f.getAbsolutePath();
            
            // Lookup, creation and insertion happen under one lock, so concurrent callers for the
            // same path get the same instance; construction for any file blocks all other lookups.
            synchronized (map) {
                singleton = (DSPasswordDatabase) map.get(fileName);
                if (singleton == null) {
                    if (trc.isDebugEnabled()) {
                        trc.debug("Instance for password database file ["
                                + fileName
                                + "] does not exist, a new one is created.");
                    }
                    
                    //Check the Password Database Type.
                    if("Legacy".compareToIgnoreCase(DSConfig.getInstance().getProperty(
                            "PWDDB",
                			"Type"))==0){
                    	if (trc.isDebugEnabled()) {
                            trc.debug("Legacy password database instance is requested, " +
                            		"a new one is created");
                        }
                        try{
                        	// Assigned before the probe, so if the probe throws and the V3 attempt
                        	// also fails, the V1 instance is still the one cached.
                        	singleton = new DSPassDBV1Impl(
                    				new DSPasswordDatabaseFile(fileName));
                        	// check if caching is enabled or not
                            if (DSConfig.getInstance().getBooleanProperty(
                                    "PWDDB",
                					"Cache")) {
                            	((DSPassDBV1Impl) singleton).setCacheEnabled(true);
                            }
                            else {
                            	((DSPassDBV1Impl) singleton).setCacheEnabled(false);
                            }
                            
                            //V1 singleton type check.
                            singleton.getPassword("dummy","dummy","dummy");
                        }
                        catch(Exception e){
                        	// Only a format error means the file is not V1; then, as in getVersion,
                        	// the V3 instance replaces the V1 one unless its probe also reports a
                        	// format error. Other files (an empty one too) are left to V1 untouched.
                        	DSPasswordDatabase v3singleton = null;
                        	if (e instanceof DSPasswordDBFormatException) {
                        	try{
                        		v3singleton = new DSPassDBV3Impl(
                        				new DSPasswordDatabaseFile(fileName));
                        	
                        		// check if caching is enabled or not
                        		if (DSConfig.getInstance().getBooleanProperty(
                        				"PWDDB",
                        				"Cache")) {
                        			((DSPassDBV3Impl) v3singleton).setCacheEnabled(true);
                                }
                                else {
                                	((DSPassDBV3Impl) v3singleton).setCacheEnabled(false);
                                }
                                
                                //V3 singleton type check.
                                v3singleton.getPassword("dummy","dummy","dummy");
                                singleton = v3singleton;
                        	}
                        	catch(Exception fe){
                        		if (v3singleton != null && !(fe instanceof DSPasswordDBFormatException)) {
                        			singleton = v3singleton;
                        		}
                        	}
                        	}
                        }
                    }else if("v3".compareToIgnoreCase(DSConfig.getInstance().getProperty(
                            "PWDDB",
                			"Type"))==0){
                    	if (trc.isDebugEnabled()) {
                            trc.debug("DSTK 3.x password database instance is requested, a new one is created");
                        }
                    	try{
                    		if (trc.isDebugEnabled()) {
                                trc.debug("Check if pwddb is v3 version");
                            }
                    		// Assigned before the probe, so a non-format exception from
                    		// getNumEntries leaves this V3 instance to be cached.
                    		singleton = new DSPassDBV3Impl(
                    				new DSPasswordDatabaseFile(fileName));
                        	
                        	// check if caching is enabled or not
                        	if (DSConfig.getInstance().getBooleanProperty(
                        				"PWDDB",
                        				"Cache")) {
                        			((DSPassDBV3Impl) singleton).setCacheEnabled(true);
                                }
                                else {
                                	((DSPassDBV3Impl) singleton).setCacheEnabled(false);
                                }
                        
                                //V3 singleton type check.
                                singleton.getNumEntries();
                        }
                        catch(Exception e){
                    		// Only a format error triggers the V1 fallback; any other exception
                    		// keeps the V3 instance.
                    		if (e instanceof DSPasswordDBFormatException) {
                    			
                    			if (trc.isDebugEnabled()) {
                    	            trc.debug("pwd db is not v3 version, so check if it's v1 version");
                    	        }
                    			
                    			// This constructor is outside the inner try, so an exception it
                    			// throws is not handled here and leaves the method.
                    			DSPasswordDatabase v1singleton = new DSPassDBV1Impl(
                        				new DSPasswordDatabaseFile(fileName));
                    			try{
                    				if (DSConfig.getInstance().getBooleanProperty(
                                            "PWDDB",
                        					"Cache")) {
                                    	((DSPassDBV1Impl) v1singleton).setCacheEnabled(true);
                                    }
                                    else {
                                    	((DSPassDBV1Impl) v1singleton).setCacheEnabled(false);
                                    }
                                    
                                	//V1 singleton type check.
                                    v1singleton.getPassword("dummy","dummy","dummy");
                                }
                                catch(Exception v1Excep){
                                	// When V1 also reports a format error, singleton still holds
                                	// the V3 instance and that is cached.
                                	if (v1Excep instanceof DSPasswordDBFormatException) {
	                                	if (trc.isDebugEnabled()) {
	                    	            trc.debug("pwddb is not v1 version and it is not v3 version");
	                                	}
                                	}
                                	else{
	                            		// Any exception other than a format error means the file
	                            		// was read as V1.
	                            		if (trc.isDebugEnabled()) {
	                    	            trc.debug("pwddb is v1 version");
	                                	}
                                		singleton = v1singleton;
                                		// Throwing here skips map.put, so nothing is cached;
                                		// getInstance(String) turns this into null, and only the
                                		// trace below sees the V1 instance.
                                		throw new DSPasswordDBFormatException(fileName,
                                                DSMessages.format("DSTK0246", null, false));
                                	}
                                }
                    		}
                    	}
                    }
                    // For a Type other than Legacy or v3 (case ignored), singleton is null;
                    // storing null makes the next get return null, so creation is retried.
                    map.put(fileName, singleton);
                }
                else {
                    if (trc.isTraceEnabled()) {
                        trc.trace("Instance for password database file ["
                                + fileName + "] already exists, "
                                + "it is not necessary to create a new one.");
                    }
                }
            }
        } 
        catch (DSNoSuchProviderException e) {
            // A provider failure is only traced; null is returned and nothing is cached.
            if (trc.isErrorEnabled()) {
                trc.error("Unable to initialize password manager", e);
            }
        } 
        finally {
            if (trc.isCallEnabled()) {
                trc.ret("getInstance", singleton);
            }
        }
        return singleton;
    }
    
    /**
     * Returns "3", "1" or null. V3 is probed first; no instance is cached.
     */
    public static String getVersion(String passwordDBFileName) {
        
        //v3 singleton type check.
        try{
        	DSPasswordDatabase v3singleton = new DSPassDBV3Impl(
    				new DSPasswordDatabaseFile(passwordDBFileName));
        	
        	// A probe exception other than a format error is read as a V3 file; a probe that
        	// returns normally falls through to the V1 check.
        	v3singleton.getPassword("dummy","dummy","dummy");
        }
        catch(Exception fe){
        	if (fe instanceof DSPasswordDBFormatException) {
        		// not a v3 version
        	}
        	else{
        		return "3";
        	}
        }
        
        //V1 singleton type check.
        try{
        	DSPasswordDatabase v1singleton = new DSPassDBV1Impl(
    				new DSPasswordDatabaseFile(passwordDBFileName));

            v1singleton.getPassword("dummy","dummy","dummy");
        }
        catch(Exception fe){
        	// A format error from both probes means neither version matched.
        	if (fe instanceof DSPasswordDBFormatException) {
        		// not a v1 version
        		return null;
        	}
        	else{
        		return "1";
        	}
        }        
        
        // Reached only when the V1 probe returns normally.
        return null;
    }
    
    public abstract void addProfile(String domain, String userName, String profileName,
            String password) throws DSIllegalArgumentException, DSIOException,
            DSDuplicatePasswordDBEntryException, DSPasswordDBException, 
            DSPasswordDBFormatException, DSPasswordDBSecurityException;

    
    public abstract void addProfile(String domain, String userName, String profileName,
            byte[] password) throws DSIllegalArgumentException, DSIOException,
            DSDuplicatePasswordDBEntryException, DSPasswordDBException, 
            DSPasswordDBFormatException, DSPasswordDBSecurityException;
    

    public abstract void updatePassword(String user, String userName, String profileName,
    		byte[] oldPassword, byte[] newPassword) 
    		throws DSIllegalArgumentException, DSIOException,
            DSPasswordDBException, DSPasswordDBEntryNotFound, 
            DSPasswordDBFormatException, DSPasswordDBSecurityException;

    public abstract String getVersion();
    
    public abstract int getNumEntries() throws DSPasswordDBException, 
    DSPasswordDBFormatException, DSIOException;

    public abstract String toPrintableString(String user, String profileName) 
    	throws DSPasswordDBException, DSPasswordDBFormatException, 
    	DSIOException, DSPasswordDBSecurityException;

   
    public abstract void removeProfile(String domain, String userName,
            String profileName) throws DSIllegalArgumentException,
            DSIOException, DSPasswordDBException, DSPasswordDBEntryNotFound, 
            DSPasswordDBFormatException, DSPasswordDBSecurityException;
    
    public abstract void updatePassword(String domain, String userName,
            String profileName,	String oldPassword, String newPassword) 
    	throws DSIllegalArgumentException, DSIOException, 
    	DSPasswordDBException, DSPasswordDBEntryNotFound, DSPasswordDBFormatException , DSPasswordDBSecurityException; 
  
    public abstract boolean verifyPassword(String domain, String userName,
            String profileName, byte[] verificationValue)
            throws DSPasswordDBEntryNotFound,
            DSPasswordDBException, DSPasswordDBSecurityException, DSPasswordDBFormatException,  
            DSIOException;

    public abstract byte[] getPassword(String domain, String userName,
            String profileName) throws DSPasswordDBException, 
            DSPasswordDBFormatException, 
            DSIOException, DSPasswordDBEntryNotFound, DSPasswordDBSecurityException;

    public abstract String getFileName();
}
