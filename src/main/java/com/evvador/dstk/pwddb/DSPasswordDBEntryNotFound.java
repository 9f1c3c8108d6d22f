/*
 * Reports that no password-database entry exists for a user, store type and store name. All
 * constructors reach the last one, which uses reason code 147 with the shared facility code.
 */
package com.evvador.dstk.pwddb;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSException;

public class DSPasswordDBEntryNotFound extends DSException {
    
    private static final long serialVersionUID = 6851868393640842042L;
    static final String _RCSID = "$Id: DSPasswordDBEntryNotFound.java,v 1.2 2007-09-07 16:17:36 cu0139 Exp $";


    public DSPasswordDBEntryNotFound(String userName, String storeType, String storeName) {
        this(userName, storeType, storeName, "");
    }

    public DSPasswordDBEntryNotFound(String userName, String storeType, String storeName, String message) {
        this(null, userName, storeType, storeName, message);
    }

    public DSPasswordDBEntryNotFound(Throwable cause, String userName, String storeType, String storeName, String message) {
        super(cause, 
                DSPasswordDBException.facilityCode, 
                147, 
                "Entry has not been found on DB " 
                + DSConfig.getInstance().getProperty("PWDDB", "PWDFile")
                + "\nfor [" + storeType + "]" + storeName + " for user=" + (userName != null ? userName : "<current>") + "\n"
                + message);
    }
}
