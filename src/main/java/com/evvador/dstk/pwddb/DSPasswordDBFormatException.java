/*
 * Raised when a password-database file cannot be decrypted; uses reason code 312 with the shared
 * facility code and keeps the file name for callers.
 */
package com.evvador.dstk.pwddb;

import com.evvador.dstk.DSException;

public class DSPasswordDBFormatException extends DSException {
    
    private static final long serialVersionUID = 4653626392954520401L;
    static final String _RCSID = "$Id: DSPasswordDBFormatException.java,v 1.2 2007-09-11 15:32:40 cu0139 Exp $";
    private String fileName;


    public DSPasswordDBFormatException(String fileName) {
        this(fileName, "");
    }

    public DSPasswordDBFormatException(String fileName, String message) {
        this(null, fileName, message);
    }

    public DSPasswordDBFormatException(Throwable cause, String fileName, String message) {
        super(cause, 
                DSPasswordDBException.facilityCode, 
                312, 
                "Error decrypting password database [" + fileName + "]! Probably it is corrupted.\n"
                + message);
        this.fileName = fileName;
    }
    
    /**
     * Returns the file name given to the constructor, possibly null.
     */
    public String getStoreName() {
        return fileName;
    }
}
