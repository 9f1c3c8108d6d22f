/*
 * Signals that a password-database entry for a user, store type and store name already exists.
 * Every constructor funnels into the last one, which builds the message and uses reason code 264
 * with the shared facility code from DSPasswordDBException.
 */
package com.evvador.dstk.pwddb;

import com.evvador.dstk.DSException;

public class DSDuplicatePasswordDBEntryException extends DSException {
    
    private static final long serialVersionUID = 6851868393640842042L;
    static final String _RCSID = "$Id: DSDuplicatePasswordDBEntryException.java,v 1.1 2007-08-03 15:55:16 cu0139 Exp $";


    public DSDuplicatePasswordDBEntryException(String userName, String storeType, String storeName) {
        this(userName, storeType, storeName, "");
    }

    public DSDuplicatePasswordDBEntryException(String userName, String storeType, String storeName, String message) {
        this(null, userName, storeType, storeName, message);
    }

    public DSDuplicatePasswordDBEntryException(Throwable cause, String userName, String storeType, String storeName, String message) {
        super(cause, 
                DSPasswordDBException.facilityCode, 
                264, 
                "Entry has already been found on DB " 
                + "for [" + storeType + "]" + storeName + " for user=" + (userName != null ? userName : "<current>") + "\n"
                + message);
    }
}
