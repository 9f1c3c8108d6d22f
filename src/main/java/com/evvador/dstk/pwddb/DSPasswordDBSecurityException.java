/*
 * Security exception for the password database; callers supply the reason code and the message
 * defaults to empty.
 */
package com.evvador.dstk.pwddb;

import com.evvador.dstk.DSException;

public class DSPasswordDBSecurityException extends DSException {

    private static final long serialVersionUID = -8007964507228167933L;
    static final String _RCSID = "$Id: DSPasswordDBSecurityException.java,v 1.1 2007-08-03 15:55:16 cu0139 Exp $";

    /**
     * Has the same value as DSPasswordDBException.facilityCode.
     */
    public static final int facilityCode = -532480000;


    public DSPasswordDBSecurityException(int reasonCode) {
        this(reasonCode, "");
    }

    public DSPasswordDBSecurityException(int reasonCode, String message) {
        this(null, reasonCode, message);
    }

    public DSPasswordDBSecurityException(Throwable cause, int reasonCode, String message) {
        super(cause, facilityCode, reasonCode, message);
    }

}
