/*
 * Keeps a per-user password store in memory and saves it as one binary file. The file holds
 * length-prefixed strings, fixed-size encrypted password blocks with their HMACs, and additive
 * checksums. The add, remove, update, verify and lookup operations first fill in a missing user,
 * type or path from the user.name property and configuration, then check authorization. Holding a
 * lock shared by all instances, they reload the cache when caching is off or the file changed,
 * work on the cache and, for changes, rewrite the whole file. loadCacheFromFile and
 * storeCacheToFile mirror each other: the reader detects the byte order from the first four bytes
 * and the writer reuses it, so a file is rewritten in the order it was read. The layout is a
 * version int and a user count; then, for each user, the name, an entry count, the entries and a
 * per-user checksum; and last a checksum over the count and the names.
 */
package com.evvador.dstk.pwddb.impl;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.pwddb.DSDuplicatePasswordDBEntryException;
import com.evvador.dstk.pwddb.DSPasswordDBEntryNotFound;
import com.evvador.dstk.pwddb.DSPasswordDBException;
import com.evvador.dstk.pwddb.DSPasswordDBFormatException;
import com.evvador.dstk.pwddb.DSPasswordDBSecurityException;
import com.evvador.dstk.pwddb.DSPasswordDatabaseFile;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.Iterator;

/**
 * DSTKPassDB Ver. 3 implementation
 *
 */
public final class DSPassDBV3Impl extends DSPasswordDatabaseManager {
   
   static final String _RCSID = "$Id $";
   /**
    * Width in bytes of every integer field in the file, fixed at four whatever the platform.
    */
   public static final int NATIVE_SIZE_OF_INT = 4;
   public static final String PASSWORD_DB_VERSION = "3";
   /**
    * The first int of the file must decode to this value; it is written as 00 00 FF FF in
    * big-endian order or FF FF 00 00 in little-endian order, which is how loadCacheFromFile tells
    * the two apart.
    */
   public static final int DB_VERSION_IDENTIFYER = 0xFFFF;
   /**
    * The big-endian encoding of the identifier; any other first four bytes make the reader assume
    * little-endian and rely on the version check to reject the file.
    */
   public static final byte [] BIG_ENDIAN_DB_VERSION_IDENTIFYER = { 0x00, 0x00, (byte)0xFF, (byte)0xFF };
   /**
    * Byte order used by intToByteArray, byteArrayToInt and finalizeCheckSum; it starts as the
    * platform order, so a database created from an empty file uses it, and each successful
    * byte-order test in a load overwrites it.
    */
   private ByteOrder storedDBEndianity = ByteOrder.nativeOrder();
   /**
    * Seed of every running checksum, both the file-wide one and each per-user one.
    */
   private static final long CHECKSUM_INITIAL_VALUE = 855296631;
   
   /**
    * Static, so one lock serializes cache loads, edits and file writes across all instances of
    * this class, not per file.
    */
   private static Object mutex = new Object();
   
   /**
    * Backing file; assigned only in the constructor, which rejects null.
    */
   private DSPasswordDatabaseFile passwordDatabaseFile = null;
   /**
    * When false, the default, every operation reloads from disk; when true the cache is reused
    * until the file reports a modification.
    */
   private boolean cacheEnabled = false;
   /**
    * In-memory copy of all users' entries; cleared and refilled by loadCacheFromFile and
    * serialized by storeCacheToFile, so it is only touched while holding mutex.
    */
   private DSPassDBV3Cache allUsersData = null;
   /**
    * Decides per user name whether an operation may proceed.
    */
   private DSPassDBV3Auth authManager = null;
   
   /**
    * Tracing is always guarded by a level check, so argument arrays and messages are only built
    * when that level is on.
    */
   private static DSTrc trc = DSLogFactory.getTrc("F_DSPWD",DSPassDBV3Impl.class);
      
   
   /*=================================================
      Constructor
    *=================================================*/
   protected DSPassDBV3Impl(DSPasswordDatabaseFile passwordDatabaseFile) {      
      
      if (trc.isCallEnabled()) {
         Object[] args = { "passwordDatabaseFile", passwordDatabaseFile };
         trc.call(args);
      }
      
      try {
         // A null file is rejected up front because every later operation dereferences it for
         // reads, writes and modification checks.
         if (passwordDatabaseFile == null) {
            if (trc.isErrorEnabled()) {
               trc.error("Illegal argument: password database file cannot be null");
            }
            throw new DSIllegalArgumentException(
                  new IllegalArgumentException(DSMessages.format("DSTK0114", "'file'")),
                  -532480000,
                  1632); 
         }
         
         this.passwordDatabaseFile = passwordDatabaseFile;
         
         // The cache starts empty; the first operation fills it because cacheEnabled starts false.
         allUsersData = new DSPassDBV3Cache();
         authManager = new DSPassDBV3Auth();
      }
      finally {
         
         if (trc.isCallEnabled()) {
            trc.ret(this);
         }
         
      }

   }
   

   /*=================================================
      Overriding from DSPasswordDatabaseManager   
    *=================================================*/
   
   public void addProfile(String userName, String resourceType, 
         String resourcePath, String password) throws DSDuplicatePasswordDBEntryException, 
                                                      DSPasswordDBException, 
                                                      DSPasswordDBFormatException,
                                                      DSIOException, 
                                                      DSPasswordDBSecurityException {
      
      // Null arguments fall back to the user.name system property and the token's configured
      // cryptosystem and name; every public entry point below applies the same defaults, so they
      // must stay in step for lookups to hit the same key.
      userName = (userName != null) ? userName : 
         System.getProperty("user.name");
      resourceType = (resourceType != null) ? resourceType : 
         DSConfig.getInstance().getProperty("MyToken","Cryptosystem");
      resourcePath = (resourcePath != null) ? resourcePath : 
         DSConfig.getInstance().getProperty("MyToken","Name");            
      
      // The password is replaced by a placeholder before tracing so it does not reach the trace
      // log.
      if (trc.isCallEnabled()) {
         Object[] args = { "userName", userName,
            "resourceType", resourceType,
            "resourcePath", resourcePath,
            "password", "< HIDDEN PASSWORD >" };
         trc.call("addProfile",args);
      }
      
      try {
         // The byte[] overload performs no empty or null check of its own; only this String form
         // rejects an empty password.
         if (password == null || password.length() == 0) {
            if (trc.isErrorEnabled()) {
               trc.error("Illegal argument: password cannot be null or empty");
            }
            throw new DSIllegalArgumentException(
                  new IllegalArgumentException(DSMessages.format("DSTK0114", "'password'")),
                  -532480000,
                  1632); 
         }
         // Conversion uses the platform default charset, so the stored bytes depend on the JVM's
         // encoding.
         addProfile(userName, resourceType, resourcePath, password.getBytes());
      }
      
      finally {
         
         if (trc.isCallEnabled()) {
            trc.ret("addProfile");
         }
         
      }

      
   }

   public void addProfile(String userName, String resourceType, 
                          String resourcePath, byte[] password) throws DSDuplicatePasswordDBEntryException, 
                                                                       DSPasswordDBException, 
                                                                       DSPasswordDBFormatException,
                                                                       DSIOException, 
                                                                       DSPasswordDBSecurityException { 
      
      userName = (userName != null) ? userName : 
         System.getProperty("user.name");
      resourceType = (resourceType != null) ? resourceType : 
         DSConfig.getInstance().getProperty("MyToken","Cryptosystem");
      resourcePath = (resourcePath != null) ? resourcePath : 
         DSConfig.getInstance().getProperty("MyToken","Name");
      
      if (trc.isCallEnabled()) {
         Object[] args = { "userName", userName,
            "resourceType", resourceType, "resourcePath", resourcePath,
            "password", "< HIDDEN PASSWORD >" };
         trc.call("addProfile", args);
      }
      
      try {
         // Authorization is checked before taking the lock, so a refused user never triggers a
         // file load or write.
         if (!authManager.isUserAuthorized(userName)) {
            if (trc.isErrorEnabled()) {
               trc.error("Authorization failed: user '" + userName + 
                            "' is not authorized to access password database");
            }
            throw new DSPasswordDBSecurityException(
                  309,
                  DSMessages.format("DSTK0112", userName));
         }
         // Reload, edit and write happen under one lock so no other thread can interleave between
         // reading the file and rewriting it.
         synchronized (mutex) {
            // Reloading discards the cache contents first, so the duplicate check below runs
            // against the current file contents.
            if (!cacheEnabled || passwordDatabaseFile.isModified()) {
               loadCacheFromFile();
            }
            // Throws DSDuplicatePasswordDBEntryException when the type and path already exist for
            // the user; in that case the file is not rewritten.
            addProfileToCache(userName, resourceType, resourcePath, password);
            // The whole database is serialized and written, not just the new entry.
            storeCacheToFile();            
            if (trc.isTraceEnabled()) {
               trc.trace("Entry added to password database file successfully");
            }
         }
      }
      
      finally {
         
         if (trc.isCallEnabled()) {
            trc.ret("addProfile");
         }
         
      }
      
   }

   public void removeProfile(String userName, String resourceType, String resourcePath) throws DSPasswordDBException, 
                                                                                               DSIOException, 
                                                                                               DSPasswordDBEntryNotFound, 
                                                                                               DSPasswordDBFormatException,
                                                                                               DSPasswordDBSecurityException {
      userName = (userName != null) ? userName : 
         System.getProperty("user.name");
      resourceType = (resourceType != null) ? resourceType : 
         DSConfig.getInstance().getProperty("MyToken","Cryptosystem");
      resourcePath = (resourcePath != null) ? resourcePath : 
         DSConfig.getInstance().getProperty("MyToken","Name");           
            
      if (trc.isCallEnabled()) {
         Object[] args = { "userName", userName,
            "resourceType", resourceType, "resourcePath", resourcePath };
         trc.call("removeProfile", args);
      }
      
      try {
         if (!authManager.isUserAuthorized(userName)) {
            if (trc.isErrorEnabled()) {
               trc.error("Authorization failed: user '" + userName + 
                            "' is not authorized to access password database");
            }
            throw new DSPasswordDBSecurityException(
                  309,
                  DSMessages.format("DSTK0112", userName));
         }
         // Same lock-and-reload pattern as addProfile, so removal works against the current file
         // contents.
         synchronized (mutex) {
            if (!cacheEnabled || passwordDatabaseFile.isModified()) {
               loadCacheFromFile();
            }
            // Throws DSPasswordDBEntryNotFound before anything is written when the user or entry
            // is absent; removing a user's last entry also drops the user record.
            removeProfileFromCache(userName, resourceType, resourcePath);
            storeCacheToFile();            
            if (trc.isTraceEnabled()) {
               trc.trace("Entry removed from password database file successfully");
            }
         }
      }
      
      finally {
         
         if (trc.isCallEnabled()) {
            trc.ret("removeProfile");
         }
         
      }
      
   }

   public void updatePassword(String userName, String resourceType, 
                              String resourcePath, String password, String oldPassword) throws DSPasswordDBEntryNotFound, 
                                                                                               DSPasswordDBException, 
                                                                                               DSPasswordDBFormatException,
                                                                                               DSIOException, 
                                                                                               DSPasswordDBSecurityException {
      
      userName = (userName != null) ? userName : 
         System.getProperty("user.name");
      resourceType = (resourceType != null) ? resourceType : 
         DSConfig.getInstance().getProperty("MyToken","Cryptosystem");
      resourcePath = (resourcePath != null) ? resourcePath : 
         DSConfig.getInstance().getProperty("MyToken","Name");            
      
      
      if (trc.isCallEnabled()) {
         Object[] args = { "userName", userName,
            "resourceType", resourceType, "resourcePath", resourcePath,
            "password", "< HIDDEN PASSWORD >", "oldPassword", 
            "< HIDDEN PASSWORD >" };
         trc.call("updatePassword",args);
      }

      try {
         // Both strings are converted with the default charset and must be non-null here;
         // authorization and old-password checking happen in the byte[] overload.
         updatePassword(userName, resourceType, resourcePath, password.getBytes(), 
               oldPassword.getBytes());
      }

      finally {

         if (trc.isCallEnabled()) {
            trc.ret("updatePassword");
         }

      }

   }

   public void updatePassword(String userName, String resourceType, 
                              String resourcePath, byte[] password, byte[] oldPassword) throws DSPasswordDBEntryNotFound, 
                                                                                               DSPasswordDBException, 
                                                                                               DSPasswordDBFormatException,
                                                                                               DSIOException, 
                                                                                               DSPasswordDBSecurityException  { 
      userName = (userName != null) ? userName : 
         System.getProperty("user.name");
      resourceType = (resourceType != null) ? resourceType : 
         DSConfig.getInstance().getProperty("MyToken","Cryptosystem");
      resourcePath = (resourcePath != null) ? resourcePath : 
         DSConfig.getInstance().getProperty("MyToken","Name");            
      
      
      if (trc.isCallEnabled()) {
         Object[] args = { "userName", userName,
            "resourceType", resourceType, "resourcePath", resourcePath,
            "password", "< HIDDEN PASSWORD >", "oldPassword", 
            "< HIDDEN PASSWORD >" };
         trc.call("updatePassword",args);
      }
      
      try {
         if (!authManager.isUserAuthorized(userName)) {
            if (trc.isErrorEnabled()) {
               trc.error("Authorization failed: user '" + userName + 
                            "' is not authorized to access password database");
            }
            throw new DSPasswordDBSecurityException(
                  309,
                  DSMessages.format("DSTK0112", userName));
         }
         
         synchronized (mutex) {
            if (!cacheEnabled || passwordDatabaseFile.isModified()) {
               loadCacheFromFile();
            } 
            // Calls the public verifyPassword, which repeats the authorization check and re-enters
            // mutex; Java monitors are reentrant so this does not deadlock, and with caching off
            // it reloads the file a second time. A wrong old password leaves cache and file
            // untouched.
            if (!verifyPassword(userName, resourceType, resourcePath, oldPassword)) {
               if (trc.isErrorEnabled()) {
                  trc.error("Provided old password is invalid!");
               }
               throw new DSPasswordDBSecurityException(274,
                     DSMessages.getString("DSTK0116"));
            }

            // An update is remove-then-add of a fresh entry under the same key; the file is
            // written only after both steps succeed.
            removeProfileFromCache(userName, resourceType, resourcePath);
            try {
               addProfileToCache(userName, resourceType, resourcePath, password);
            }
            catch (DSDuplicatePasswordDBEntryException e) {
               // A duplicate is not expected right after the removal; should one occur it is
               // reported as a general database exception rather than a duplicate.
               throw new DSPasswordDBException(e, 268435455, DSMessages.getString("DSTK0119"));
            }
            storeCacheToFile();

            if (trc.isTraceEnabled()) {
               trc.trace("Entry updated successfully");
            }
         }
      }
      
      finally {
         
         if (trc.isCallEnabled()) {
            trc.ret("updatePassword");
         }
         
      }
      
   }

   public boolean verifyPassword(String userName, String resourceType, 
                                 String resourcePath, byte[] password) throws DSPasswordDBEntryNotFound, 
                                                                              DSPasswordDBException, 
                                                                              DSPasswordDBSecurityException, 
                                                                              DSPasswordDBFormatException, 
                                                                              DSIOException  {
      
      userName = (userName != null) ? userName : 
         System.getProperty("user.name");
      resourceType = (resourceType != null) ? resourceType : 
         DSConfig.getInstance().getProperty("MyToken","Cryptosystem");
      resourcePath = (resourcePath != null) ? resourcePath : 
         DSConfig.getInstance().getProperty("MyToken","Name");            
            
      if (trc.isCallEnabled()) {
         Object[] args = { "userName", userName,
            "resourceType", resourceType,
            "resourcePath", resourcePath,
            "password", "< HIDDEN PASSWORD >",};
         trc.call("verifyPassword",args);
      }

      // Stays false when an exception escapes, so the trace in the finally block reports false for
      // failures.
      boolean result = false;
      try {
         if (!authManager.isUserAuthorized(userName)) {
            if (trc.isErrorEnabled()) {
               trc.error("Authorization failed: user '" + userName + 
                            "' is not authorized to access password database");
            }
            throw new DSPasswordDBSecurityException(
                  309,
                  DSMessages.format("DSTK0112", userName));
         }
         
         synchronized (mutex) {
            if (!cacheEnabled || passwordDatabaseFile.isModified()) {
               loadCacheFromFile();
            } 
            
            // With false the call may return null, which is treated as an unknown user.
            DSPassDBV3EntryHolder singleUserData = allUsersData.getUserEntries(userName, false);
            
            if (singleUserData == null) {
               if (trc.isErrorEnabled()) {
                  trc.error("Entry has not been found on DB for "
                        + "[" + resourceType + "]" + resourcePath + " for user="
                        + ((userName == null) ? "<current>" : userName));
               }
               throw new DSPasswordDBEntryNotFound(userName, resourceType, resourcePath);
            }
            
            // The key constructor takes the path before the type, the reverse of this method's
            // parameter order.
            DSPassDBV3Entry.DSEntryKey key = new DSPassDBV3Entry.DSEntryKey(resourcePath, resourceType, true);
            DSPassDBV3Entry entry = singleUserData.getEntry(key);
            
            if (entry == null) {
               if (trc.isErrorEnabled()) {
                  trc.error("Entry has not been found on DB for "
                        + "[" + resourceType + "]" + resourcePath + " for user="
                        + ((userName == null) ? "<current>" : userName));
               }
               throw new DSPasswordDBEntryNotFound(userName, resourceType, resourcePath);
            }
            
            
            // The stored entry does the comparison; a mismatch is reported through the boolean
            // result, not an exception.
            result = entry.verifyPassword(password);
            if (trc.isTraceEnabled()) {
               trc.trace("Password verified successfully");
            }
            return result;
         }
      }
      
      finally {
         
         if (trc.isCallEnabled()) {
            // Runs after result has been assigned, so the traced boolean equals the returned one.
            trc.ret("verifyPassword", new Boolean(result));
         }
         
      }

   }

   public String getVersion() {
      return PASSWORD_DB_VERSION;
   }

   public int getNumEntries() throws DSPasswordDBException, 
                                     DSPasswordDBFormatException, 
                                     DSIOException  {
      
      // No authorization check and no user filter: every user's entries are counted.
      synchronized (mutex) {
         if (!cacheEnabled || passwordDatabaseFile.isModified()) {
            loadCacheFromFile();
         }
         Iterator iterator = allUsersData.iterator();
         DSPassDBV3EntryHolder userEntries = null;
         int total = 0;
         // Sums the entry counts of all user holders; a user dropped when emptied contributes
         // nothing.
         while (iterator.hasNext()) {
            userEntries = (DSPassDBV3EntryHolder) iterator.next();
            total += userEntries.getNumEntries();
         }
         return total;
      }
   
   }

   public String toPrintableString(String userName, String resourceType) throws DSPasswordDBException, 
                                                                                DSPasswordDBFormatException, 
                                                                                DSIOException, 
                                                                                DSPasswordDBSecurityException { 


      if (trc.isCallEnabled()) {
         Object[] args = { "userName", userName,
            "resoureType", resourceType };
         trc.call("toPrintableString",args);
      }
      
      try {
         // Only rows count as output; the header and footer alone do not.
         boolean hasSomethingToPrint = false;
         synchronized (mutex) {
            if (!cacheEnabled || passwordDatabaseFile.isModified()) {
               loadCacheFromFile();
            }
            StringBuffer buffer = new StringBuffer();
            
            buffer.append(getPrintableListHeader());
            
            DSPassDBV3EntryHolder userEntries = null;
            
            // Unlike the other lookups, a null userName is not replaced by the current user; it
            // means every user the auth manager allows.
            if (userName == null) {
               Iterator allUserIterator = allUsersData.iterator();
               while (allUserIterator.hasNext()) {
                  userEntries = (DSPassDBV3EntryHolder) allUserIterator.next();
                  // Unauthorized owners are skipped silently rather than failing the whole
                  // listing.
                  if (authManager.isUserAuthorized(userEntries.getOwner())) {
                     StringBuffer userList = getPrintableList(userEntries, resourceType);
                     if (userList.length() > 0) {
                        buffer.append(userList);
                        hasSomethingToPrint = true;
                     }
                  }
               }
            }
            else {
               // A named user, by contrast, must be authorized or the call fails.
               if (!authManager.isUserAuthorized(userName)) {
                  if (trc.isErrorEnabled()) {
                     trc.error("Authorization failed: user '" + userName + 
                                  "' is not authorized to access password database");
                  }
                  throw new DSPasswordDBSecurityException(
                        309,
                        DSMessages.format("DSTK0112", userName));
               }
               // An unknown named user is not an error; it just produces no rows.
               userEntries = allUsersData.getUserEntries(userName, false);
               if (userEntries != null) {
                  StringBuffer userList = getPrintableList(userEntries, resourceType);
                  if (userList.length() > 0) {
                     buffer.append(userList);
                     hasSomethingToPrint = true;
                  }
               }
            }            
            
            buffer.append(getPrintableListFooter());
            
            // When no row matched, null is returned instead of a header-only table; for example a
            // resourceType that no entry has yields null.
            if (hasSomethingToPrint) {
               return buffer.toString();
            }
            else {
               return null;
            }
         }
      }
      finally {
         
         if (trc.isCallEnabled()) {
            trc.ret("toPrintableString");
         }
         
      }
      

   }

   public byte[] getPassword(String userName, String resourceType, 
         String resourcePath) throws DSPasswordDBException, 
                                     DSPasswordDBFormatException, 
                                     DSIOException, 
                                     DSPasswordDBEntryNotFound, 
                                     DSPasswordDBSecurityException  {
      
      userName = (userName != null) ? userName : 
         System.getProperty("user.name");
      resourceType = (resourceType != null) ? resourceType : 
         DSConfig.getInstance().getProperty("MyToken","Cryptosystem");
      resourcePath = (resourcePath != null) ? resourcePath : 
         DSConfig.getInstance().getProperty("MyToken","Name");            

      
      if (trc.isCallEnabled()) {
         Object[] args = { "userName", userName,
            "resourceType", resourceType,
            "resourcePath", resourcePath};
         trc.call("getPassword",args);
      }
      
      try {
         // The info trace names the file from configuration, which need not be the file this
         // instance was built with; userName is already defaulted, so "<current>" shows only when
         // user.name itself is unset.
         if (trc.isInfoEnabled()) {
            trc.info("Searching password on DB "+
                          DSConfig.getInstance().getProperty("PWDDB", "PWDFile")+
                          "\n"
                        + "for [" + resourceType + "]" + resourcePath + " for user="
                        + ((userName == null) ? "<current>" : userName));
         }
         
         if (!authManager.isUserAuthorized(userName)) {
            if (trc.isErrorEnabled()) {
               trc.error("Authorization failed: user '" + userName + 
                            "' is not authorized to access password database");
            }
            throw new DSPasswordDBSecurityException(
                  309,
                  DSMessages.format("DSTK0112", userName));
         }
         
         synchronized (mutex) {
            if (!cacheEnabled || passwordDatabaseFile.isModified()) {
               loadCacheFromFile();
            } 
            // Throws DSPasswordDBEntryNotFound for an unknown user or key; the lock is held until
            // the bytes are returned.
            byte[] password = getPasswordFromCache(userName, resourceType, 
                  resourcePath);
            if (trc.isInfoEnabled()) {
               trc.info("Searched password has been found!");
            }
            return password;
         }
      }
      
      finally {
         
         if (trc.isCallEnabled()) {
            // The password is masked in the return trace as well.
            trc.ret("getPassword", "< HIDDEN PASSWORD >");
         }
         
      }
      

   }
   
   public String getFileName() {
      return passwordDatabaseFile.getFileName();
   }

   /*=================================================
      Public methods just for this class
    *=================================================*/
   
   /**
    * Method used to know if cache construct is enabled
    * @return the presence of cache
    */
   public boolean isCacheEnabled() {
      return cacheEnabled;
   }

   /**
    * Method used for enabling cache
    * @param cacheEnabled the cache enabling
    */
   public void setCacheEnabled(boolean cacheEnabled) {
      // Changing the flag loads or flushes nothing; it only affects the reload decision of the
      // next operation.
      this.cacheEnabled = cacheEnabled;
   }

   /*=================================================
      Private method   
    *=================================================*/
   
   private void removeProfileFromCache(String userName, 
                                       String resourceType, 
                                       String resourcePath) throws DSPasswordDBEntryNotFound {
      
      DSPassDBV3EntryHolder singleUserData = allUsersData.getUserEntries(userName, false);
      
      if (singleUserData == null) {
         if (trc.isErrorEnabled()) {
            trc.error("Entry has not been found on DB for "
                  + "[" + resourceType + "]" + resourcePath + " for user="
                  + ((userName == null) ? "<current>" : userName));
         }
         throw new DSPasswordDBEntryNotFound(userName, resourceType, resourcePath);
      }
      
      try {
         DSPassDBV3Entry.DSEntryKey key = new DSPassDBV3Entry.DSEntryKey(resourcePath, resourceType, true);
         // A null result from removeEntry is treated as the key not being present.
         if (singleUserData.removeEntry(key) == null) {
            if (trc.isErrorEnabled()) {
               trc.error("Entry has not been found on DB for "
                     + "[" + resourceType + "]" + resourcePath + " for user="
                     + ((userName == null) ? "<current>" : userName));
            }
            throw new DSPasswordDBEntryNotFound(userName, resourceType, resourcePath);
         }
      }
      finally {
         // Runs even when the key was missing, so a user left with no entries by this method is
         // dropped rather than written with an entry count of zero.
         if (singleUserData.getNumEntries() == 0) {
            allUsersData.removeUserEntries(userName);
         }
      }
      
   }
   
   private void addProfileToCache(String userName, 
                                  String resourceType, 
                                  String resourcePath,
                                  byte[] password) throws DSDuplicatePasswordDBEntryException, 
                                                          DSPasswordDBException {
      
      // With true the holder is used without a null check; a new user's first entry is stored
      // through it.
      DSPassDBV3EntryHolder singleUserData = allUsersData.getUserEntries(userName, true);
      // Built from the caller's password with the flags false, true, whereas loadCacheFromFile
      // builds entries from the stored encrypted block with true, false.
      DSPassDBV3Entry entry = new DSPassDBV3Entry(
            resourceType, 
            resourcePath, 
            password,
            false,
            true);
      
      // Duplicates are detected by key alone, so the same type and path with a different password
      // is still rejected.
      if (singleUserData.getEntry(entry.getKey()) != null) {
         if (trc.isErrorEnabled()) {
            trc.error("Entry has already been found on DB for "
                  + "[" + resourceType + "]" + resourcePath + " for user="
                  + ((userName == null) ? "<current>" : userName));
         }
         throw new DSDuplicatePasswordDBEntryException(userName, resourceType, resourcePath);
      }
      
      singleUserData.putEntry(entry);
      
   }
   
   
   private byte[] getPasswordFromCache(String userName, String resourceType, 
         String resourcePath) throws DSPasswordDBEntryNotFound,
                                     DSPasswordDBException {
      
      DSPassDBV3EntryHolder singleUserData = allUsersData.getUserEntries(userName, false);
      
      if (singleUserData == null) {
         if (trc.isErrorEnabled()) {
            trc.error("Entry has not been found on DB for "
                  + "[" + resourceType + "]" + resourcePath + " for user="
                  + ((userName == null) ? "<current>" : userName));
         }
         throw new DSPasswordDBEntryNotFound(userName, resourceType, resourcePath);
      }
      
      DSPassDBV3Entry.DSEntryKey key = new DSPassDBV3Entry.DSEntryKey(resourcePath, resourceType, true);
      DSPassDBV3Entry entry = singleUserData.getEntry(key);
      
      if (entry == null) {
         if (trc.isErrorEnabled()) {
            trc.error("Entry has not been found on DB for "
                  + "[" + resourceType + "]" + resourcePath + " for user="
                  + ((userName == null) ? "<current>" : userName));
         }
         throw new DSPasswordDBEntryNotFound(userName, resourceType, resourcePath);
      }
      
      // Callers get the entry's password bytes, not a String.
      return entry.getPassword();
      
   }
   
   private void storeCacheToFile() throws DSPasswordDBFormatException,
                                          DSIOException {
      
      int writtenData = 0;
      int userStartPoint = 0;
      // File-wide running checksum; it covers the user count and each user's name length and name,
      // but not the entries, which get their own per-user checksum.
      long userChk = CHECKSUM_INITIAL_VALUE;
      
      if (trc.isCallEnabled()) {
         trc.call("storeCacheToFile");
      }
      
      // The buffer is sized in advance and filled at absolute offsets; getCacheSize must match the
      // layout written below, or arraycopy runs past the end, or unused zero bytes are written at
      // the tail.
      byte [] fileOutput = new byte[allUsersData.getCacheSize()];
      
      try {
         // First field: the version identifier in the stored byte order, e.g. FF FF 00 00 for
         // little-endian.
         System.arraycopy(this.intToByteArray(DB_VERSION_IDENTIFYER), 
               0, 
               fileOutput, 
               writtenData, 
               NATIVE_SIZE_OF_INT);
         writtenData += NATIVE_SIZE_OF_INT;
         // Second field: the user count, whose four bytes are the first ones added to the
         // file-wide checksum.
         System.arraycopy(this.intToByteArray(allUsersData.getNumUsers()), 
               0, 
               fileOutput, 
               writtenData, 
               NATIVE_SIZE_OF_INT);
         // The range is taken before writtenData advances, so it covers exactly the user-count
         // bytes; e.g. a little-endian count of 1 (01 00 00 00) adds 1 to the seed, giving
         // 855296632.
         userChk = this.updateCheckSum(fileOutput, writtenData, writtenData+NATIVE_SIZE_OF_INT, userChk);
         writtenData += NATIVE_SIZE_OF_INT;
         
         Iterator userIterator = allUsersData.iterator();
         DSPassDBV3EntryHolder userEntries = null;
         DSPassDBV3Entry entry = null;
         Iterator entriesIterator = null;
         
         while (userIterator.hasNext()) {
            userEntries = (DSPassDBV3EntryHolder) userIterator.next();
            // Names are written as a byte length plus default-charset bytes, so the prefix counts
            // bytes, not characters.
            byte [] userName = userEntries.getOwner().getBytes();
            System.arraycopy(this.intToByteArray(userName.length), 
                  0, 
                  fileOutput, 
                  writtenData, 
                  NATIVE_SIZE_OF_INT);
            writtenData += NATIVE_SIZE_OF_INT;
            System.arraycopy(userName, 
                  0, 
                  fileOutput, 
                  writtenData, 
                  userName.length);
            writtenData += userName.length;
            // userStartPoint marks where this user's entry count begins; from here to the last
            // entry byte goes into the per-user checksum.
            userStartPoint = writtenData;
            // Steps back over the name and its four-byte length so the file-wide sum takes both;
            // e.g. a first user "bob" has its length at offsets 8 to 11 and name at 12 to 14,
            // userStartPoint is 15, and the range is 15-3-4 = 8 up to 15.
            userChk = this.updateCheckSum(fileOutput, userStartPoint - userName.length - NATIVE_SIZE_OF_INT, userStartPoint, userChk);
            // The entry count is covered only by the per-user checksum started at userStartPoint.
            System.arraycopy(this.intToByteArray(userEntries.getNumEntries()), 
                  0, 
                  fileOutput, 
                  writtenData, 
                  NATIVE_SIZE_OF_INT);
            writtenData += NATIVE_SIZE_OF_INT;
            
            entriesIterator = userEntries.iterator();
            
            while (entriesIterator.hasNext()) {
               entry = (DSPassDBV3Entry) entriesIterator.next();
               // Each entry is type length, type bytes, path length, path bytes, then the
               // encrypted block and HMAC with no length prefix; the reader relies on their fixed
               // sizes.
               byte [] resourceType = entry.getResourceType().getBytes();
               System.arraycopy(this.intToByteArray(resourceType.length), 
                     0, 
                     fileOutput, 
                     writtenData, 
                     NATIVE_SIZE_OF_INT);
               writtenData += NATIVE_SIZE_OF_INT;
               System.arraycopy(resourceType, 
                     0, 
                     fileOutput, 
                     writtenData, 
                     resourceType.length);
               writtenData += resourceType.length;
               byte [] resourcePath = entry.getResourcePath().getBytes();
               System.arraycopy(this.intToByteArray(resourcePath.length), 
                     0, 
                     fileOutput, 
                     writtenData, 
                     NATIVE_SIZE_OF_INT);
               writtenData += NATIVE_SIZE_OF_INT;
               System.arraycopy(resourcePath, 
                     0, 
                     fileOutput, 
                     writtenData, 
                     resourcePath.length);
               writtenData += resourcePath.length;
               // The copy lengths come from the arrays themselves, so getXPassword and getHmac
               // must return exactly the fixed sizes loadCacheFromFile reads.
               System.arraycopy(entry.getXPassword(), 
                     0, 
                     fileOutput, 
                     writtenData, 
                     entry.getXPassword().length);
               writtenData += entry.getXPassword().length;
               System.arraycopy(entry.getHmac(), 
                     0, 
                     fileOutput, 
                     writtenData, 
                     entry.getHmac().length);
               writtenData += entry.getHmac().length;
            }
            
            // The per-user checksum restarts from the seed and runs from the entry count through
            // the last entry byte.
            long entriesChk = this.updateCheckSum(fileOutput, userStartPoint, writtenData, CHECKSUM_INITIAL_VALUE);
            
            if (entriesChk < 0) {
               if (trc.isErrorEnabled()) {
                  trc.error("Error decrypting password database [" + this.passwordDatabaseFile.getFileName() + "]! "
                     + "Probably it is corrupted.");
               }
               throw new DSPasswordDBFormatException(this.passwordDatabaseFile.getFileName());               
            }
            
            // Only the low four bytes of the sum are stored, in the file's byte order.
            System.arraycopy(this.finalizeCheckSum(entriesChk), 
                  0, 
                  fileOutput, 
                  writtenData, 
                  NATIVE_SIZE_OF_INT);
            writtenData += NATIVE_SIZE_OF_INT;                        
         }
         
         // The file-wide checksum comes last, after every user's block.
         System.arraycopy(this.finalizeCheckSum(userChk), 
               0, 
               fileOutput, 
               writtenData, 
               NATIVE_SIZE_OF_INT);
         writtenData += NATIVE_SIZE_OF_INT;            
         
         // The file is written once with the complete buffer; an exception before this point
         // leaves the file as it was.
         passwordDatabaseFile.write(fileOutput);
         
      }
      catch (BufferUnderflowException e) {
         if (trc.isErrorEnabled()) {
            trc.error("Error decrypting password database [" + this.passwordDatabaseFile.getFileName() + "]! "
                  + "Probably it is corrupted.");
         }
         throw new DSPasswordDBFormatException(e, passwordDatabaseFile.getFileName(), "");
      }
      finally {
         
         if (trc.isCallEnabled()) {
            trc.ret("storeCacheToFile");
         }
         
      }
      
   }
   
   private void loadCacheFromFile() throws DSPasswordDBException,
                                           DSPasswordDBFormatException,
                                           DSIOException {
      
      
      int dataPointer = 0;
      int userStartPoint = 0;
      byte [] fileInput = null;
      long userChk = CHECKSUM_INITIAL_VALUE;
      
      if (trc.isCallEnabled()) {
         trc.call("loadCacheFromFile");
      }
      
      try {
         // Clearing first means a load that fails partway leaves only the users read so far, never
         // a mix with older data.
         allUsersData.clear();
         
         fileInput = passwordDatabaseFile.read();
         
         
         // A missing or empty file becomes an empty database on disk: the cleared cache is stored,
         // giving the version, a user count of 0 and the final checksum.
         if (fileInput == null || fileInput.length == 0) {
            this.storeCacheToFile();
            return;
         }
         
         // Byte order is chosen from the first four bytes alone: 00 00 FF FF means big-endian,
         // anything else is read as little-endian; a file shorter than four bytes fails here with
         // an index exception.
         if ((BIG_ENDIAN_DB_VERSION_IDENTIFYER[0] == fileInput[0]) &&
             (BIG_ENDIAN_DB_VERSION_IDENTIFYER[1] == fileInput[1]) &&
             (BIG_ENDIAN_DB_VERSION_IDENTIFYER[2] == fileInput[2]) &&
             (BIG_ENDIAN_DB_VERSION_IDENTIFYER[3] == fileInput[3])) {
            storedDBEndianity = ByteOrder.BIG_ENDIAN;
         }
         else {
            storedDBEndianity = ByteOrder.LITTLE_ENDIAN;
         }
      
         // The version check confirms the guess; in little-endian order only FF FF 00 00 decodes
         // to 0xFFFF, so a file matching neither form is rejected here.
         if (this.byteArrayToInt(fileInput, dataPointer, NATIVE_SIZE_OF_INT) != DB_VERSION_IDENTIFYER) {
            if (trc.isErrorEnabled()) {
               trc.error("Error decrypting password database [" + this.passwordDatabaseFile.getFileName() + "], "
                     + "database version verification failed!"
                     + " Probably it is corrupted.");
            }
            throw new DSPasswordDBFormatException(this.passwordDatabaseFile.getFileName());
         }
         
         dataPointer += NATIVE_SIZE_OF_INT;
         
         // The user-count bytes are summed before being decoded, mirroring the writer.
         userChk = this.updateCheckSum(fileInput, dataPointer, dataPointer+NATIVE_SIZE_OF_INT, userChk);
         int numUsers = this.byteArrayToInt(fileInput, dataPointer, NATIVE_SIZE_OF_INT);
         dataPointer += NATIVE_SIZE_OF_INT;
      
         // numUsers comes straight from the file; a count larger than the data makes a later read
         // run past the array and end in the IndexOutOfBoundsException handler.
         for (int i = 0; i < numUsers; i++) {
            int userNameLengh = this.byteArrayToInt(fileInput, dataPointer, NATIVE_SIZE_OF_INT);
            dataPointer += NATIVE_SIZE_OF_INT;
            // Decoded with the default charset to match getBytes in the writer; a negative or
            // oversized length throws IndexOutOfBoundsException.
            String userName = new String(fileInput, dataPointer, userNameLengh);
            dataPointer += userNameLengh;
            DSPassDBV3EntryHolder userEntries = allUsersData.getUserEntries(userName, true);
            // A holder that already has entries at this point means the same user name occurred
            // earlier in the file, which is rejected as corruption.
            if (userEntries.getNumEntries() != 0) {
               if (trc.isErrorEnabled()) {
                  trc.error("Error decrypting password database [" + this.passwordDatabaseFile.getFileName() + "], "
                        + "User with zero entries found!"
                        + " Probably it is corrupted.");
               }
               throw new DSPasswordDBFormatException(this.passwordDatabaseFile.getFileName(),
                     DSMessages.getString("DSTK0110"));
            }
            // Same offsets as the writer: userStartPoint is the entry-count field, and the
            // name-length field starts userNameLengh + 4 bytes before it.
            userStartPoint = dataPointer;
            userChk = this.updateCheckSum(fileInput, userStartPoint - userNameLengh - NATIVE_SIZE_OF_INT, userStartPoint, userChk);
            int numEntries = this.byteArrayToInt(fileInput, dataPointer, NATIVE_SIZE_OF_INT);
            dataPointer += NATIVE_SIZE_OF_INT;
            for (int j = 0; j < numEntries; j++) {
               int resourceTypeLen = this.byteArrayToInt(fileInput, dataPointer, NATIVE_SIZE_OF_INT);
               dataPointer += NATIVE_SIZE_OF_INT;
               String resourceType = new String(fileInput, dataPointer, resourceTypeLen);
               dataPointer += resourceTypeLen;
               
               int resourcePathLen = this.byteArrayToInt(fileInput, dataPointer, NATIVE_SIZE_OF_INT);
               dataPointer += NATIVE_SIZE_OF_INT;
               String resourcePath = new String(fileInput, dataPointer, resourcePathLen);
               dataPointer += resourcePathLen;
               
               // encrypted password block (64 bytes) followed by its HMAC (16 bytes)
               byte [] xPassword = new byte [DSPassDBV3Entry.ENCRYPTED_PASSWORD_LENGTH];
               // Fixed-size fields carry no length prefix; copying past the end of the file throws
               // IndexOutOfBoundsException, handled below.
               System.arraycopy(fileInput, dataPointer, xPassword, 0, DSPassDBV3Entry.ENCRYPTED_PASSWORD_LENGTH);
               dataPointer += DSPassDBV3Entry.ENCRYPTED_PASSWORD_LENGTH;
               
               byte [] hmac = new byte [DSPassDBV3Entry.HMAC_LEN];
               System.arraycopy(fileInput, dataPointer, hmac, 0, DSPassDBV3Entry.HMAC_LEN);
               dataPointer += DSPassDBV3Entry.HMAC_LEN;
               
               
               DSPassDBV3Entry entry = new DSPassDBV3Entry(
                     resourceType, 
                     resourcePath, 
                     xPassword,
                     true,
                     false);
      
               // Each entry's HMAC is checked as it is read, so one failing entry aborts the whole
               // load.
               if (!entry.verifyHmac(hmac)) {
                  if (trc.isErrorEnabled()) {
                     trc.error("Error decrypting password database [" + this.passwordDatabaseFile.getFileName() + "], "
                           + "HMAC verification failed! Probably it is corrupted.");
                  }
                  throw new DSPasswordDBFormatException(this.passwordDatabaseFile.getFileName(),
                        DSMessages.getString("DSTK0109"));
               }

               // A second entry with the same key for this user is reported as a format error, not
               // as a duplicate.
               try {
                  userEntries.putEntry(entry);
               }
               catch (DSDuplicatePasswordDBEntryException e) {
                  if (trc.isErrorEnabled()) {
                     trc.error("Error decrypting password database [" + this.passwordDatabaseFile.getFileName() + "], "
                           + "Duplicate entry found in password database!"
                           + " Probably it is corrupted.");
                  }
                  throw new DSPasswordDBFormatException(this.passwordDatabaseFile.getFileName(), 
                        DSMessages.getString("DSTK0110"));
               }
            }
            // Recomputes the per-user sum from the seed over the entry count through the last
            // entry, exactly as storeCacheToFile did.
            long entriesChk = this.updateCheckSum(fileInput, userStartPoint, dataPointer, CHECKSUM_INITIAL_VALUE);
            if (entriesChk < 0) {
               if (trc.isErrorEnabled()) {
                  trc.error("Error decrypting password database [" + this.passwordDatabaseFile.getFileName() + "], "
                        + "check sum verification failed! "
                        + "Probably it is corrupted.");
               }
               throw new DSPasswordDBFormatException(this.passwordDatabaseFile.getFileName(), 
                     DSMessages.getString("DSTK0111"));               
            }
            
            // The four bytes after the entries hold the stored per-user checksum; they are decoded
            // in the detected order and compared with the recomputed sum.
            if (this.byteArrayToInt(fileInput, dataPointer, NATIVE_SIZE_OF_INT) != entriesChk) {
               if (trc.isErrorEnabled()) {
                  trc.error("Error decrypting password database [" + this.passwordDatabaseFile.getFileName() + "], "
                        + "check sum verification failed! "
                        + "Probably it is corrupted.");
               }
               throw new DSPasswordDBFormatException(this.passwordDatabaseFile.getFileName(),
                     DSMessages.getString("DSTK0111"));               
            }
            // Skips the checksum so the pointer lands on the next user's name length.
            dataPointer += NATIVE_SIZE_OF_INT;
         }
         
         // The recomputed file-wide sum is encoded as the writer would store it and decoded again,
         // so both sides compare the same four-byte form.
         if (this.byteArrayToInt(fileInput, dataPointer, NATIVE_SIZE_OF_INT) != this.byteArrayToInt(this.finalizeCheckSum(userChk), 0, NATIVE_SIZE_OF_INT)) {
            if (trc.isErrorEnabled()) {
               trc.error("Error decrypting password database [" + this.passwordDatabaseFile.getFileName() + "], "
                     + "check sum verification failed! "
                     + "Probably it is corrupted.");
            }
            throw new DSPasswordDBFormatException(this.passwordDatabaseFile.getFileName(), 
                  DSMessages.getString("DSTK0111"));               
         }         
         // Any bytes after the final checksum are not inspected.
         dataPointer += NATIVE_SIZE_OF_INT;
      
         
      }
      catch (BufferUnderflowException e) {
         if (trc.isErrorEnabled()) {
            trc.error("Error decrypting password database [" + this.passwordDatabaseFile.getFileName() + "], "
                  + "bufer underflow! "
                  + "Probably it is corrupted.", e);
         }
         throw new DSPasswordDBFormatException(e, this.passwordDatabaseFile.getFileName(), "");
      }
      catch (IndexOutOfBoundsException e) {
         if (trc.isErrorEnabled()) {
            trc.error("Error decrypting password database [" + this.passwordDatabaseFile.getFileName() + "], "
                  + "data out of bounds! "
                  + "Probably it is corrupted.", e);
         }
         throw new DSPasswordDBFormatException(e, this.passwordDatabaseFile.getFileName(), "");
      }
      finally {
         
         if (trc.isCallEnabled()) {
            trc.ret("loadCacheFromFile");
         }
         
      }
   }
   
   /**
    * Adds each byte in the half-open range from startPoint to endPoint as an unsigned value to the
    * running sum and returns it; e.g. bytes 00 00 FF FF add 0+0+255+255 = 510. An empty range
    * returns chk unchanged.
    */
   private long updateCheckSum(byte [] dbBuffer, int startPoint, int endPoint, long chk) throws IndexOutOfBoundsException {
      for (int i = startPoint; i < endPoint; i++) {
         // The & 0xFF turns a signed byte such as -1 into 255 before it is added.
         int b = (dbBuffer[i] & 0xFF);         
         chk += b;
         chk = chk & 0xFFFFFFFF;
      }
      return chk;
   }
   
   /**
    * Returns the low 32 bits of chk as four bytes in the stored order.
    */
   private byte [] finalizeCheckSum(long chk) {
      byte [] bArray = new byte[NATIVE_SIZE_OF_INT*2];
      byte [] res = new byte[NATIVE_SIZE_OF_INT];
      ByteBuffer bBuffer = ByteBuffer.wrap(bArray);
      bBuffer.order(this.storedDBEndianity);
      // The long view takes the byte order in force when it is created, so the order call must
      // come first.
      LongBuffer lBuffer = bBuffer.asLongBuffer();
      lBuffer.put(0, chk);
      // The long fills eight bytes in the stored order, with its low half first when little-endian
      // and last when big-endian; e.g. 0x100000002 big-endian is 00 00 00 01 00 00 00 02, giving
      // 00 00 00 02, while little-endian gives 02 00 00 00.
      if (this.storedDBEndianity == ByteOrder.LITTLE_ENDIAN) {
         System.arraycopy(bBuffer.array(), 0, res, 0, NATIVE_SIZE_OF_INT);
      }
      else {
         System.arraycopy(bBuffer.array(), NATIVE_SIZE_OF_INT, res, 0, NATIVE_SIZE_OF_INT);
      }
      return res;
   }
   
   /**
    * Encodes one int as four bytes in storedDBEndianity; e.g. 0xFFFF becomes 00 00 FF FF
    * big-endian or FF FF 00 00 little-endian.
    */
   private byte [] intToByteArray(int value) {
      ByteBuffer out = ByteBuffer.allocate(NATIVE_SIZE_OF_INT);
      out.order(this.storedDBEndianity);
      // As in finalizeCheckSum, the order is set before the view is created so the view uses it.
      IntBuffer intb = out.asIntBuffer();
      intb.put(value);
      return out.array();
   }

   /**
    * Decodes the int starting at offset in storedDBEndianity; wrap throws
    * IndexOutOfBoundsException when offset plus length exceeds the array, which loadCacheFromFile
    * turns into a format error.
    */
   private int byteArrayToInt(byte [] array, int offset, int length) {
      ByteBuffer in = ByteBuffer.wrap(array,offset, length);
      in.order(this.storedDBEndianity);
      // The int view starts at the wrapped offset, so index 0 is the int at offset, not at the
      // start of the array.
      IntBuffer out = in.asIntBuffer();
      return out.get(0);
   }
   
   /**
    * Returns an empty footer; toPrintableString still appends it after the rows.
    */
   private StringBuffer getPrintableListFooter() {
      return new StringBuffer("");
   }
   
   /**
    * Builds one row per entry whose type equals resourceType, or per entry of any type when
    * resourceType is null; rows show an x marker, never the password.
    */
   private StringBuffer getPrintableList(DSPassDBV3EntryHolder userEntries, 
         String resourceType) {
      
      StringBuffer buffer = new StringBuffer();
      Iterator userIterator = userEntries.iterator();      
      DSPassDBV3Entry entry = null;
      
      while (userIterator.hasNext()) {
         entry = (DSPassDBV3Entry) userIterator.next();
         if ((resourceType == null)|| 
            ((resourceType != null) && (entry.getResourceType().compareTo(resourceType) == 0))) {
            buffer.append(" x  | ");
            String user = userEntries.getOwner();
            buffer.append(user);
            // Pads the owner with spaces up to 14 characters; e.g. "bob" gets 11 spaces. Longer
            // names are not cut, so they push the later columns right.
            for (int i = user.length(); i < 14; i++) {
               buffer.append(" ");
            }
            buffer.append(" | ");
            String type = entry.getResourceType();
            buffer.append(type);
            // The type is padded up to 10 characters the same way, again without cutting longer
            // values.
            for (int i = type.length(); i < 10; i++) {
               buffer.append(" ");
            }
            buffer.append(" | ");
            String path = entry.getResourcePath();
            buffer.append(path);
            buffer.append("\n");
         }
      }
      return buffer;      
   }
   
   /**
    * Column titles for the rows built by getPrintableList, followed by a dashed rule.
    */
   private StringBuffer getPrintableListHeader() {
      return new StringBuffer("Pwd | Owner          | Type       | Name\n"
            + "----|----------------|------------|"
            +"--------------------------------------------\n");
   }   
   

}
