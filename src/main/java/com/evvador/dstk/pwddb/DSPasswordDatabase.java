package com.evvador.dstk.pwddb;

import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSIllegalArgumentException;

/**
 * Password store where each entry is identified by userName, storeType and storeName. A null
 * userName always means the current logged-in user. addProfile declares
 * DSDuplicatePasswordDBEntryException for an entry that already exists. updatePassword,
 * removeProfile, verifyPassword and getPassword declare DSPasswordDBEntryNotFound for an entry
 * that does not. DSPasswordDBFormatException reports a database file that cannot be decrypted.
 * addProfile and updatePassword come in String and byte[] forms for the password. getNumEntries
 * counts all entries, not just those of one user. toPrintableString lists the content for a given
 * user and storeType.
 */
public interface DSPasswordDatabase {
  static final String _RCSID = "$Id $";
  
  /**
   * @param userName - the username of the logged in user, can be a UPN or DN.
   * If userName is null, the current logged in user is used.
   * 
   * @param storeType - a key identifying the given user profile in the
   * passwords DB - usually it is the name of the token, but can be any other
   * name.
   * 
   * @param password - the password associated with the user profile identified
   * by storeType.
   * 
   */
  public void addProfile(String userName, String storeType, String storeName, String password) throws 
      DSIllegalArgumentException, DSIOException,
      DSDuplicatePasswordDBEntryException, DSPasswordDBException,
      DSPasswordDBFormatException, DSPasswordDBSecurityException;

  /**
   * @param userName - the username of the logged in user, can be a UPN or DN.
   * If userName is null, the current logged in user is used.
   * 
   * @param storeType - a key identifying the given user profile in the
   * passwords DB - usually it is the name of the token, but can be any other
   * name.
   * 
   * @param password - the password associated with the user profile identified
   * by storeType.
   * 
   */
  public void addProfile(String userName, String storeType, String storeName, byte[] password) throws 
      DSIllegalArgumentException, DSIOException,
      DSDuplicatePasswordDBEntryException, DSPasswordDBException,
      DSPasswordDBFormatException, DSPasswordDBSecurityException;

  /**
   * @param userName - the username of the logged in user, can be a UPN or DN.
   * If userName is null, the current logged in user is used.
   * 
   * @param storeType - a key identifying the given user profile in the
   * passwords DB - usually it is the name of the token, but can be any other
   * name.
   * 
   * @param oldPassword - the current password associated with the user profile
   * identified by storeType.
   * 
   * @param newPassword - the new password to be associated with the user profile
   * identified by storeType.
   * 
   */
  public void updatePassword(String userName, String storeType, String storeName, String oldPassword,
      String newPassword) throws DSIllegalArgumentException,
      DSIOException, DSPasswordDBException, DSPasswordDBEntryNotFound, 
      DSPasswordDBFormatException, DSPasswordDBSecurityException;
  /**
   * @param userName - the username of the logged in user, can be a UPN or DN.
   * If userName is null, the current logged in user is used.
   * 
   * @param storeType - a key identifying the given user profile in the
   * passwords DB - usually it is the name of the token, but can be any other
   * name.
   * 
   * @param oldPassword - the current password associated with the user profile
   * identified by storeType.
   * 
   * @param newPassword - the new password to be associated with the user profile
   * identified by storeType.
   * 
   */
  public void updatePassword(String userName, String storeType, String storeName, byte[] oldPassword,
      byte[] newPassword) throws DSIllegalArgumentException,
      DSIOException, DSPasswordDBException, DSPasswordDBEntryNotFound, 
      DSPasswordDBFormatException, DSPasswordDBSecurityException;

  /**
   * @param userName - the username of the logged in user, can be a UPN or DN.
   * If userName is null, the current logged in user is used.
   * 
   * @param storeType - a key identifying the given user profile in the
   * passwords DB - usually it is the name of the token, but can be any other
   * name.
   * 
   */
  public void removeProfile(String userName, String storeType, String storeName) 
      throws DSIllegalArgumentException, DSIOException,
      DSPasswordDBException, DSPasswordDBEntryNotFound, DSPasswordDBFormatException, 
      DSPasswordDBSecurityException;

  /** 
   * @param userName - the username of the logged in user, can be a UPN or DN.
   * If userName is null, the current logged in user is used.
   * 
   * @param storeType - a key identifying the given user profile in the
   * passwords DB - usually it is the name of the token, but can be any other
   * name.
   * 
   * @param password - the password associated with the user profile identified
   * by storeType.
   * 
   * @return true if the given (storeType, password) pair is found in the
   * Password DB, otherwise - false.
   * 
   */
  public boolean verifyPassword(String userName, String storeType, String storeName, byte[] password) throws
      DSPasswordDBEntryNotFound, DSPasswordDBException, DSPasswordDBSecurityException, 
      DSIllegalArgumentException, DSPasswordDBFormatException, DSIOException;
  /**
   * @param userName - the username of the logged in user, can be a UPN or DN.
   * If userName is null, the current logged in user is used.
   * 
   * @param storeType - a key identifying the given user profile in the
   * passwords DB - usually it is the name of the token, but can be any other
   * name.
   * 
   * @return the password stored as a byte[] associated with the user profile
   * identified by storeType.
   * 
   */

  public byte[] getPassword(String userName, String storeType, String storeName) 
      throws DSPasswordDBException, DSPasswordDBFormatException, 
      DSIOException, DSPasswordDBEntryNotFound, DSPasswordDBSecurityException,
      DSIllegalArgumentException;
  
  /**
   * @return the number of the entries in the Password DB
   */

  public int getNumEntries() throws DSPasswordDBException, DSPasswordDBFormatException, DSIOException;
  
  /**
   *@return the version of the password database
   */
  
  public String getVersion();
 
  /**
   *  Lists readable the content of the password database
   * @throws DSPasswordDBSecurityException  
   */
  
  public String toPrintableString(String userName, String storeType) throws DSPasswordDBException, DSPasswordDBFormatException, 
  DSIOException, DSPasswordDBSecurityException;
  
  /**
   * Name of the file that holds the database.
   */
  public String getFileName();
}
