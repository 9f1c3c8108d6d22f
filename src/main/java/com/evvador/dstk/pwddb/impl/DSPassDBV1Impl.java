package com.evvador.dstk.pwddb.impl;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.DSUnsupportedMethodException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.pwddb.DSDuplicatePasswordDBEntryException;
import com.evvador.dstk.pwddb.DSPasswordDBEntryNotFound;
import com.evvador.dstk.pwddb.DSPasswordDBException;
import com.evvador.dstk.pwddb.DSPasswordDBFormatException;
import com.evvador.dstk.pwddb.DSPasswordDBSecurityException;
import com.evvador.dstk.pwddb.DSPasswordDatabaseFile;
import com.evvador.dstk.utils.DSByteUtils;

/**
 *    Version 1 implementation of the PassWord DataBase (PWDB) manager.
 * <p>
 *    Entries are kept in an in-memory cache which is loaded from the associated password database file.
 *    Each entry on file is 72 bytes long: 32 bytes of normalized user name, 32 bytes of encrypted
 *    password and 8 bytes of MAC. Entries are looked up by user name only.
 * 
 * @see com.evvador.dstk.pwddb.impl.DSPassDBV1Entry
 * @see com.evvador.dstk.pwddb.impl.DSPassDBV1Cache
 * @see com.evvador.dstk.pwddb.DSPasswordDatabaseFile
 */ 
public final class DSPassDBV1Impl extends DSPasswordDatabaseManager {
	static final String _RCSID = "$Id $";

	public static final String PASSWORD_DB_VERSION = "1";
	
    private DSPasswordDatabaseFile passwordDatabaseFile;
	/**
	 * Static, so one lock serialises cache reloads, lookups and file writes across every instance
	 * in the JVM, even instances bound to different files.
	 */
	private static Object mutex = new Object();

	
	protected DSPassDBV1Cache cache = null;          
    private static DSTrc trc = DSLogFactory.getTrc("F_DSPWD",DSPassDBV1Impl.class); 
    
    //
    //  The cache can be disabled: in that case it is reloaded from the file on every access.
    //  When enabled, it is reloaded only if the file has been modified.
    //
    private boolean cacheEnabled = false;
    
    /**
     * Constructs a DSPasswordDatabase manager with an associated password database file object.
     * <p>The cache is filled from the file; errors while loading are only traced.
     * In case of a null passwordDatabaseFile a DSIllegalArgumentException is issued. 
     * 
     * @param passwordDatabaseFile is the file object used to access to the Password Database file. 
     * 
     */
    protected DSPassDBV1Impl(final DSPasswordDatabaseFile passwordDatabaseFile) {
    	if (trc.isCallEnabled()) {
    		 trc.call(new Object[] { "passwordDatabaseFile", passwordDatabaseFile });
    	}
    	
    	// A null file throws here, before any field is set, so no manager exists without a file.
    	try {                
	        if (passwordDatabaseFile == null) {        	
        	if (trc.isErrorEnabled()) {
				trc.error("Illegal argument: password database file cannot be null"); 
			}
        			throw new DSIllegalArgumentException(
        				     new IllegalArgumentException(DSMessages.format("DSTK0114","'file'")),
        				     -532480000,
        					 1632);
        }

    	        
        this.passwordDatabaseFile = passwordDatabaseFile;
           
        cache = new DSPassDBV1Cache();
           
		// fill the password database cache
		synchronized (mutex) {
			// Load failures are only traced, so construction succeeds even with an unreadable or
			// malformed file. The cache then keeps whatever entries were put before the failure.
			try {
				loadCacheFromFile();
			} catch (Exception e) {
				if (trc.isErrorEnabled()) {
					 trc.error(e.getMessage());
				}
			}
		}
		}
		 finally {
                  if (trc.isCallEnabled()) {
                         trc.ret(this);
                  }            
           }	  
    }
	
    /**
     * Adds a new profile to the password database.
     * <p>
     * Null arguments are replaced with defaults: the current system user name and the
     * "MyToken" configuration values for resource type and path.
     * 
     * @param userName is the username that requested the entry access.
     * @param resourceType is the resource type per se.
     * @param resourcePath is the token name or file path.
     * @param ptPassword is the password for the entry.
     * @throws DSIllegalArgumentException
     * @throws DSIOException
     * @throws DSDuplicatePasswordDBEntryException
     * @throws DSPasswordDBException
     * @throws DSPasswordDBFormatException
     * @throws DSPasswordDBSecurityException
     * 
     */         
    @Override
    public void addProfile(String     userName, 
	            	 String     resourceType, 
	            	 String     resourcePath, 
	            	 byte[]     ptPassword) 
    					throws DSIllegalArgumentException, 
    						   DSIOException, 
							   DSDuplicatePasswordDBEntryException, 
							   DSPasswordDBException, 
							   DSPasswordDBFormatException, 
							   DSPasswordDBSecurityException {
		
		DSPassDBV1Entry entry = null;		
		// fill with default values
		userName     = (userName!=null)     ? userName     : System.getProperty("user.name");
		// Resource type and path feed only tracing and exceptions. Lookups and duplicate checks
		// use the user name alone, so two resources of one user collide.
		resourceType = (resourceType!=null) ? resourceType : DSConfig.getInstance().getProperty("MyToken", "Cryptosystem");
		resourcePath = (resourcePath!=null) ? resourcePath : DSConfig.getInstance().getProperty("MyToken", "Name");
		
		if ( trc.isCallEnabled() ) {
			trc.call("addProfile", new Object [] { "userName", userName,
													   "resourceType", resourceType,
													   "resourcePath", resourcePath,
													   "password", "< HIDDEN PASSWORD >"});
		}
	
		try {
							   		
							   		
		// The reload, the duplicate check and the append all run under the shared lock. This stops
		// two callers in this JVM from both passing the check and appending the same user.
		synchronized (mutex) {			
			// reload the cache if it is disabled or if the
			// corresponding file has been modified in the meanwhile
			if (!cacheEnabled || passwordDatabaseFile.isModified()) {
				loadCacheFromFile();	
			}
			
			entry = new DSPassDBV1Entry(userName, ptPassword);
			
			//	verify if an entry with same username exists into the cache
			try {
				// The entry reaches the cache before the file. If the append below throws, the
				// cache is reloaded from the file.
				cache.putEntry(entry);
			} catch (DSDuplicatePasswordDBEntryException e) {		
				// The entry is rewrapped so the exception carries the resource type and path,
				// which the cache does not know.
				throw new DSDuplicatePasswordDBEntryException(e, 
								   userName, resourceType, resourcePath, ""); 
			
			}
		
			// at this point everything is OK to write the file	
			boolean written = false;
			try {
				this.appendUserEntryToFile(entry);
				written = true;
			} finally {
				if (!written) {
					reloadCacheAfterFailedWrite();
				}
			}
			
		}
			
		} finally {
			if (trc.isCallEnabled()) {
				trc.ret("addProfile");
			}	
		}
		
	}

    /**
     * Adds a new profile to the password database, using the bytes of the given password string.
     *   
     * @param userName is the username that requested the entry access.
     * @param resourceType is the resource type per se.
     * @param resourcePath is the token name or file path.
     * @param password is the password for the entry.
     * @throws DSIllegalArgumentException
     * @throws DSIOException
     * @throws DSDuplicatePasswordDBEntryException
     * @throws DSPasswordDBException
     * @throws DSPasswordDBFormatException
     * @throws DSPasswordDBSecurityException
     */
    @Override
    public void addProfile (String userName, 
            			    String resourceType,
            			    String resourcePath, 
            			    String password)
    	throws DSIllegalArgumentException, 
    		   DSIOException, 			   
			   DSDuplicatePasswordDBEntryException, 
			   DSPasswordDBException, 
			   DSPasswordDBFormatException, 
			   DSPasswordDBSecurityException {
	
		userName     = (userName!=null) ? userName : System.getProperty("user.name");
		resourceType = (resourceType!=null) ? resourceType : DSConfig.getInstance().getProperty("MyToken", "Cryptosystem");
		resourcePath = (resourcePath!=null) ? resourcePath : DSConfig.getInstance().getProperty("MyToken", "Name");

		if ( trc.isCallEnabled() ) {
			trc.call("addProfile", new Object [] { "userName", userName,
													"resourceType", resourceType,
													"resourcePath", resourcePath,
													"password", "< HIDDEN PASSWORD >"});
		}
		try {
			if (password == null) {
				if (trc.isErrorEnabled()) {
				    trc.error("Illegal argument: password cannot be null"); 
				}
				throw new DSIllegalArgumentException(
   			            new IllegalArgumentException(DSMessages.format("DSTK0114","'password'")),
   		                -532480000,
   			            1632);
			} // if
			// getBytes uses the platform default charset, so the stored bytes of a non-ASCII
			// password depend on the JVM's locale.
			this.addProfile(userName, resourceType, resourcePath, password.getBytes());
	    } finally {
				if (trc.isCallEnabled()) {
					trc.ret("addProfile");
				}	
	    } //finally			
	} //addProfile

   /**
     * Returns the password stored for the given user.
     * 
     * @param userName is the username that requested the entry access.
     * @param resourceType is the resource type per se.
     * @param resourcePath is the token name or file path.
     * 
     * @return an array of bytes containing the password
     * 
     * @throws DSPasswordDBException
     * @throws DSPasswordDBFormatException
     * @throws DSIOException
     * @throws DSPasswordDBEntryNotFound
     * @throws DSPasswordDBSecurityException
     */      
	@Override
	public byte[] getPassword(String userName,
						  String resourceType,
						  String resourcePath) 
												throws DSPasswordDBException, 
												DSPasswordDBFormatException, 
												DSIOException, 
												DSPasswordDBEntryNotFound, 
												DSPasswordDBSecurityException			
	{
		DSPassDBV1Entry entry = null;

		// fill with default values
		userName     = (userName!=null)     ? userName     : System.getProperty("user.name");
		resourceType = (resourceType!=null) ? resourceType : DSConfig.getInstance().getProperty("MyToken", "Cryptosystem");
		resourcePath = (resourcePath!=null) ? resourcePath : DSConfig.getInstance().getProperty("MyToken", "Name");

		if ( trc.isCallEnabled() ) {
			trc.call("getPassword", new Object [] { "userName", userName,
													   "resourceType", resourceType,
													   "resourcePath", resourcePath });
		}
		try {	

			synchronized (mutex) {			
	
				if (!cacheEnabled || passwordDatabaseFile.isModified()) {
					loadCacheFromFile();
				}
				
				// Only the lookup is locked. The null check and the password read happen after the
				// lock is released.
				entry = cache.getEntry(userName);
				
			}
	
			if (entry == null) {
				if (trc.isErrorEnabled()) {
					trc.error("Entry has not been found on DB for [" + resourceType + "]" + resourcePath + " for user="
							+ ((userName == null) ? "<current>" : userName)); 
				}			
				throw new DSPasswordDBEntryNotFound(userName, resourceType, resourcePath);
			}
				
			return entry.getPassword();
		} finally {	
				if (trc.isCallEnabled()) {
					trc.ret("getPassword", "< HIDDEN PASSWORD >");
				}	
		} // end finally	
	} // end of getPassword
	
	 /**
     * Returns the PWDB API version.
     * 
     * @return a string containing the version of PWDB API implemented.
     */
    @Override
    public String getVersion() {
    	return PASSWORD_DB_VERSION;
    }
    
    
    /**
     * Removes a profile from the password database. Not supported by this version.
     *
     * @param userName is the username that requested the entry access.
     * @param resourceType is the resource type per se.
     * @param resourcePath is the token name or file path.
     *
	   * @throws DSIllegalArgumentException
	   * @throws DSIOException
	   * @throws DSPasswordDBException always, since the method is unsupported.
	   * @throws DSPasswordDBEntryNotFound
	   * @throws DSPasswordDBFormatException
	   * @throws DSPasswordDBSecurityException
     *
     */
	@Override
	public void removeProfile(String userName,
							String resourceType,
							String resourcePath) 
											  throws DSIllegalArgumentException,
													 DSIOException,
													 DSPasswordDBException, 
													 DSPasswordDBEntryNotFound,
													 DSPasswordDBFormatException, 
													 DSPasswordDBSecurityException {
		// Always throws. This version has no way to remove a record, because the file is only
		// appended to or overwritten in place.
		throw new DSPasswordDBException(new DSUnsupportedMethodException(
											   -532480000,
	                                                 this.getClass(),"removeProfile"),
	                                                 1862,
		  										 DSMessages.format("DSTK0115",
		  										 new Object[] { this.passwordDatabaseFile.getFileName(),
		  										 	  this.getVersion() }));
	}
    
    /**
     * Get the number of entries into the PWDB. Not supported by this version.
     *
     * @throws DSPasswordDBException always, since the method is unsupported.
     * @throws DSPasswordDBFormatException
     * @throws DSIOException
     *
     */
    @Override
    public int getNumEntries() throws DSPasswordDBException, 
    									 DSPasswordDBFormatException, 
										 DSIOException {
		// Always throws, even though the cache holds every entry after a load.
		throw new DSPasswordDBException(new DSUnsupportedMethodException(
											   -532480000,
	                                                 this.getClass(),"getNumEntries"),
	                                                 1862,
		  										 DSMessages.format("DSTK0115",
		  										 new Object[] { this.passwordDatabaseFile.getFileName(),
		  										 	  this.getVersion() }));
    }
  	
/**
     * Updates the password into the PWDB. 
     * 
     * @param userName is the username that requested the entry access.
     * @param resourceType is the resource type per se.
     * @param resourcePath is the token name or file path.     
     * @param password is the password to be associated to the entry.
     * @param oldPassword is the old password for the entry.
     * 
     * @throws DSIllegalArgumentException
     * @throws DSIOException
     * @throws DSPasswordDBException
     * @throws DSPasswordDBEntryNotFound
     * @throws DSPasswordDBFormatException
     * @throws DSPasswordDBSecurityException if the old password is invalid.
     */       
    @Override
    public void updatePassword(String userName,
                               String resourceType,
                               String resourcePath,
                               byte[] password, 
                               byte[] oldPassword) 
    			throws DSIllegalArgumentException, 
    				   DSIOException, 
					   DSPasswordDBException, 
					   DSPasswordDBEntryNotFound,
					   DSPasswordDBFormatException, 
					   DSPasswordDBSecurityException {
        // fill with default values
        userName     = (userName!=null)     ? userName     : System.getProperty("user.name");
        resourceType = (resourceType!=null) ? resourceType : DSConfig.getInstance().getProperty("MyToken", "Cryptosystem");
        resourcePath = (resourcePath!=null) ? resourcePath : DSConfig.getInstance().getProperty("MyToken", "Name");
        DSPassDBV1Entry entry = null;
	
		if ( trc.isCallEnabled() ) {
			trc.call("updatePassword", new Object [] { "userName", userName,
													   "resourceType", resourceType,
													   "resourcePath", resourcePath,
													   "password", "< HIDDEN PASSWORD >",
													   "oldPassword", "< HIDDEN PASSWORD >"});
		}
		try {	
			
			synchronized (mutex) {			

				// reload the cache if it is disabled or if the
				// corresponding file has been modified in the meanwhile
				if (!cacheEnabled || passwordDatabaseFile.isModified()) {
					loadCacheFromFile();	
				}
				
				entry = cache.getEntry(userName);			
				if (entry == null) {
	   				if (trc.isErrorEnabled()) {
						trc.error("Entry has not been found on DB for user=" 
								+ ((userName == null) ? "<current>" : userName)); 
					}				
   					throw new DSPasswordDBEntryNotFound(userName, 
   														resourceType,
   														resourcePath);
				} //if
				
				// The old password must match before anything changes. A mismatch leaves both the
				// cache and the file untouched.
				if (!entry.verifyPassword(oldPassword)) {
   					if (trc.isErrorEnabled()) {
						trc.error("Provided old password is invalid!"); 
					}
   					throw new DSPasswordDBSecurityException(
   										274,
	   									DSMessages.getString("DSTK0116")); 
				} //if
							
				// The new password is set on the entry object before the cache update and the file
				// rewrite, which both take that object as input.
				entry.updatePassword(password);
				
				try {
					cache.updateEntry(entry);
				} catch (DSPasswordDBEntryNotFound e) {		
	   					throw new DSPasswordDBEntryNotFound(e,
   									userName, resourceType, resourcePath, "");  
	   			} //catch
				
				// The file is written last. A missing record on file surfaces here after the cache
				// has been updated, so a failure reloads the cache from the file.
				boolean written = false;
				try {
					this.updateEntryOnFile(entry);
					written = true;
				} finally {
					if (!written) {
						reloadCacheAfterFailedWrite();
					}
				}
			
				if (trc.isTraceEnabled()) {
					trc.trace("Entry updated successfully"); 
				}
				
			} //synch
			
	    } finally {
							
				if (trc.isCallEnabled()) {
					trc.ret("updatePassword");
				}	
				
	    } //finally	
    	
    }
    
    /**
     * Updates the password into the PWDB, using the bytes of the given password strings.
     * 
     * @param userName is the username that requested the entry access.
     * @param resourceType is the resource type per se.
     * @param resourcePath is the token name or file path.     
     * @param password is the password to be associated to the entry.
     * @param oldPassword is the old password for the entry.
     * 
     * @throws DSIllegalArgumentException if password or oldPassword is null.
     * @throws DSIOException
     * @throws DSPasswordDBException
     * @throws DSPasswordDBEntryNotFound
     * @throws DSPasswordDBFormatException
     * @throws DSPasswordDBSecurityException
     */    
    @Override
    public void updatePassword (String userName,
                             String resourceType, 
                             String resourcePath, 
                             String password, 
                             String oldPassword)
    	throws DSIllegalArgumentException, 
    		  DSIOException, 
			  DSPasswordDBException, 
			  DSPasswordDBEntryNotFound, 
			  DSPasswordDBFormatException, 
			  DSPasswordDBSecurityException {
        // fill with default values
        userName     = (userName!=null)     ? userName     : System.getProperty("user.name");
        resourceType = (resourceType!=null) ? resourceType : DSConfig.getInstance().getProperty("MyToken", "Cryptosystem");
        resourcePath = (resourcePath!=null) ? resourcePath : DSConfig.getInstance().getProperty("MyToken", "Name");

		if ( trc.isCallEnabled() ) {
			trc.call("updatePassword", new Object [] { "userName", userName,
													   "resourceType", resourceType,
													   "resourcePath", resourcePath,
													   "password", "< HIDDEN PASSWORD >",
													   "oldPassword", "< HIDDEN OLDPASSWORD >"});
		}
		try {
			if (password == null) {
				if (trc.isErrorEnabled()) {
				    trc.error("Illegal argument: password cannot be null"); 
				}
				throw new DSIllegalArgumentException(
			           				new IllegalArgumentException(DSMessages.format("DSTK0114","'password'")),
			                        -532480000,
			           				1632);
	   		} // if
			if (oldPassword == null) {
				if (trc.isErrorEnabled()) {
				    trc.error("Illegal argument: oldPassword cannot be null"); 
				}
				throw new DSIllegalArgumentException(
		       				new IllegalArgumentException(DSMessages.format("DSTK0114","'oldPassword'")),
		                    -532480000,
		       				1632);
	   		} // if
		    // Both strings are turned into bytes with the platform default charset, as in the
		    // String addProfile.
		    this.updatePassword(userName, 
			    		            resourceType, 
			    		            resourcePath, 
			    		            password.getBytes(), 
			    		            oldPassword.getBytes());
	    } finally {
		    if (trc.isCallEnabled()) {
	            trc.ret("updatePassword");
		       }
		} // finally	
    }
    
    
    /**
     * Verify if the specified password matches the one stored into the PWDB.
     * 
     * @param userName is the username that requested the entry access.
     * @param resourceType is the resource type per se.
     * @param resourcePath is the token name or file path.     
     * @param password is the password to be verified
     * 
     * @return true if the password is correct
     * 
     * @throws DSPasswordDBEntryNotFound
     * @throws DSPasswordDBException
     * @throws DSPasswordDBSecurityException
     * @throws DSIOException
     * @throws DSPasswordDBFormatException 
     */       
    @Override
    public boolean verifyPassword(String userName,
                               String resourceType,
                               String resourcePath,
                               byte[] password )
    					throws DSPasswordDBEntryNotFound,
							   DSPasswordDBException, 
							   DSPasswordDBSecurityException, 
							   DSIOException, 
							   DSPasswordDBFormatException {
        // fill with default values
        userName     = (userName!=null)     ? userName     : System.getProperty("user.name");
        resourceType = (resourceType!=null) ? resourceType : DSConfig.getInstance().getProperty("MyToken", "Cryptosystem");
        resourcePath = (resourcePath!=null) ? resourcePath : DSConfig.getInstance().getProperty("MyToken", "Name");
        DSPassDBV1Entry entry = null;
		
		if ( trc.isCallEnabled() ) {
			trc.call("verifyPassword", new Object [] { "userName", userName,
													   "resourceType", resourceType,
													   "resourcePath", resourcePath });
		}
		
		
		// This null check runs before the try, so this path traces the call but never its return.
		if (password == null) {
			if (trc.isErrorEnabled()) {
			    trc.error("Illegal argument: password cannot be null"); 
			}
			throw new DSIllegalArgumentException(
		           				new IllegalArgumentException(DSMessages.format("DSTK0114","'password'")),
		                        -532480000,
		           				1632);
	   		} // if
		try {
			synchronized (mutex) {			
	
				if (!cacheEnabled || passwordDatabaseFile.isModified()) {
					loadCacheFromFile();
				}
				
				entry = cache.getEntry(userName);
				
			}
	
			if (entry == null) {
				if (trc.isErrorEnabled()) {
					trc.error("Entry has not been found on DB for [" + resourceType + "]" + resourcePath + " for user="
							+ ((userName == null) ? "<current>" : userName)); 
				}			
				throw new DSPasswordDBEntryNotFound(userName, resourceType, resourcePath);
			}
				
			// The whole stored password must match: same length and same bytes.
			return entry.verifyPassword(password);
		} finally {			
					
			if (trc.isCallEnabled()) {
				trc.ret("getPassword", "< HIDDEN PASSWORD >");
			}			
	    }
    	
    }
    
   
    /**
     * Returns a printable description of the entries. Not supported by this version.
     *
     * @throws DSPasswordDBException always, since the method is unsupported.
     * @throws DSPasswordDBFormatException
     * @throws DSIOException
     * @throws DSPasswordDBSecurityException
     */    
    @Override
    public String toPrintableString(String userName, 
                                    String resourceType)
  					throws DSPasswordDBException, 
                           DSPasswordDBFormatException, 
						   DSIOException, 
						   DSPasswordDBSecurityException {
		throw new DSPasswordDBException(new DSUnsupportedMethodException(
											   -532480000,
	                                                 this.getClass(),"toPrintableString"),
	                                                 1862,
		  										 DSMessages.format("DSTK0115",
		  										 new Object[] { this.passwordDatabaseFile.getFileName(),
		  										 	  this.getVersion() }));    	
    }
    
    
    /**
     * Get PassWord DataBase (PWDB) file name.
     * 
     * @return a string with the file name.
     */
    @Override
    public String getFileName() {
    	return this.passwordDatabaseFile.getFileName();
	}

	
	/**
	 * 
	 * Checks if cache is enabled.
	 * @return true if cache is enabled, false otherwise.
	 */
	public boolean isCacheEnabled() {
		return cacheEnabled;
	}
	
	/**
	 * 
	 * Enables/disables cache.
	 * 
	 * @param cacheEnabled if set to true enables the cache.
	 */
	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	
	/**
	 * Loads the password database cache from a password database file.
	 * 
	 * @throws DSPasswordDBFormatException
	 * @throws DSIOException
	 * @throws DSPasswordDBException
	 */
	private void loadCacheFromFile() 
					throws DSPasswordDBFormatException, 
						   DSIOException, 
						   DSPasswordDBException {

		DSPassDBV1Entry entry;
		
		byte[] fileInput = null;
		// A single 72-byte buffer is refilled for every record: 32 bytes of name, 32 of password,
		// 8 of MAC.
		byte[] entryCandidate = new byte[72]; 
			
			
		try {
		
		// The cache is cleared before the read. A read or parse failure therefore leaves it empty
		// or holding only the records read before the failure.
		cache.clear();
		fileInput = passwordDatabaseFile.read();
		
		// reads all entries
		for (int i = 0; i<fileInput.length; i+=72) {					
			// copies next entry in the memory
			System.arraycopy(fileInput, i, entryCandidate, 0, 72);	
			entry = new DSPassDBV1Entry(entryCandidate);
			cache.putEntry(entry);	  				
	  	} //for

		return;
		
		} catch (DSDuplicatePasswordDBEntryException e) {
			// A user name appearing twice on file is reported as a format error of the whole file.
			throw new DSPasswordDBFormatException(e, DSPassDBV1Impl.this.passwordDatabaseFile.getFileName(), "");
		} catch (IndexOutOfBoundsException e) {
			// A trailing partial record is reported as a format error rather than an index error.
			throw new DSPasswordDBFormatException(e, DSPassDBV1Impl.this.passwordDatabaseFile.getFileName(), "");
		} catch (DSPasswordDBFormatException e) {	
			// The format exception is rewrapped to add the file name and a message.
			throw new DSPasswordDBFormatException(e, 
												  passwordDatabaseFile.getFileName(),
												  DSMessages.getString("DSTK0109"));
		}
	}
	
	/**
	 * Reloads the cache from the file after a failed write; reload errors are only traced.
	 */
	private void reloadCacheAfterFailedWrite() {
		try {
			loadCacheFromFile();
		} catch (Exception e) {
			if (trc.isErrorEnabled()) {
				trc.error(e.getMessage());
			}
		}
	}

	/**
	 * Appends a user entry to the the password database file.<br>
	 * The entry is written as 32 bytes of user name, 32 bytes of encrypted password and 8 bytes of MAC.
	 * 
	 * @param entry is the entry object to be added. 
	 * @throws DSPasswordDBFormatException is issued in case of bad format of the Password DataBase.
	 * @throws DSIOException thrown in case of non recoverable I/O failure. 
	 * @throws DSPasswordDBException in case of non recoverable generic error. 
	 */	
	private void appendUserEntryToFile(DSPassDBV1Entry entry) 
					throws DSIOException, 
						   DSPasswordDBFormatException,
						   DSPasswordDBException {
		// Record layout: bytes 0 to 31 hold the normalized user name, 32 to 63 the encrypted
		// password, and 64 to 71 the MAC. Record N starts at byte N*72.
		byte[] entryData = new byte[72]; 
		
		if (trc.isCallEnabled()) {
			 trc.call("writeUserEntry", new Object[] { "entry", entry});
		}
			
		try {		
			//
			//Since we already pass a good entry we won't issue an error 
			//

			System.arraycopy(entry.getNormalizedUserName(), 0, entryData, 0, DSPassDBV1Entry.NAME_LENGTH);
			System.arraycopy(entry.getEncryptePassword(), 0, entryData, 32, DSPassDBV1Entry.ENCRYPTED_PASSWORD_LENGTH);
			System.arraycopy(entry.getMac(), 0, entryData, 64, DSPassDBV1Entry.MAC_LENGTH);
					
			// Appending adds records in order without checking the file for duplicates; the cache
			// check in addProfile is the only duplicate guard.
			passwordDatabaseFile.append(entryData);
			
		} finally {
		
			if (trc.isCallEnabled()) {
				 trc.ret("writeUserEntry");
			}			
					
		}	
	}
	
	/**
	 * Updates an entry on the the password database file.<br>
	 * The entry on file is located by its normalized user name and overwritten.
	 * 
	 * @param entry is the entry object to be updated. 
	 * @throws DSIOException thrown in case of non recoverable I/O failure. 
	 * @throws DSPasswordDBEntryNotFound in case the password databased doesn't
	 *         contain the specified entrty.  
	 * @throws DSPasswordDBFormatException is issued in case of bad format of the Password DataBase.
	 * @throws DSPasswordDBException in case of non recoverable generic error. 
	 */	
	private void updateEntryOnFile(DSPassDBV1Entry entry) 
					throws DSIOException, 
						   DSPasswordDBFormatException,
						   DSPasswordDBEntryNotFound,
						   DSPasswordDBException {
		// The record is rebuilt in the same 72-byte layout used by appendUserEntryToFile, so the
		// overwrite matches what a load expects.
		byte[] entryData = new byte[72]; 
		
		if (trc.isCallEnabled()) {
			 trc.call("writeUserEntry", new Object[] { "entry", entry});
		}
			
		try {		

			byte[] fileInput = null;		
			int entryIndex = -1;	
				
			System.arraycopy(entry.getNormalizedUserName(), 0, entryData, 0, DSPassDBV1Entry.NAME_LENGTH);
			System.arraycopy(entry.getEncryptePassword(), 0, entryData, 32, DSPassDBV1Entry.ENCRYPTED_PASSWORD_LENGTH);
			System.arraycopy(entry.getMac(), 0, entryData, 64, DSPassDBV1Entry.MAC_LENGTH);
					
			
			fileInput = passwordDatabaseFile.read();		
	
			// reads all the entries
			int i = 0;
			// Only the first 32 bytes of each record are compared, and the first matching record
			// wins.
			for (i = 0; i<fileInput.length; i+=72) {					
		
				// verify if the chunk of actual entry matches with the userName of new entry.
				if (DSByteUtils.compareByteArray(fileInput,
										   i,
										   entry.getNormalizedUserName(),
										   0,
										   32)) {
					entryIndex = i;
					break;
				} // if
		  				
		  	} // for
	
			// The loop leaves i below the length only through the break, so reaching the length
			// means no match. An empty file always lands here.
			if (i >= fileInput.length) {
			
				if (trc.isErrorEnabled()) {
					trc.error("Entry has not been found on DB for user=" 
							+ ((entry.getUserName() == null) ? "<current>" : entry.getUserName())); 
				}				
				// The resource type and path are not available here, so they are passed as null.
				throw new DSPasswordDBEntryNotFound(entry.getUserName(), null, null);									
			} //if
		
			// entryIndex is the byte offset of the matching record, always a multiple of 72. For
			// the third record it is 144.
			passwordDatabaseFile.override(entryData,72,entryIndex);
		
		} finally {
		
			if (trc.isCallEnabled()) {
				 trc.ret("writeUserEntry");
			}			
					
		}	
	}

	/**
	 * This returns the live cache object, so callers see and can alter the same entries the
	 * manager uses.
	 */
	public DSPassDBV1Cache getCache() {
		return this.cache;
	}
}
