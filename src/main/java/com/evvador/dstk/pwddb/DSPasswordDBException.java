/*
 * Base password-database exception; callers supply the reason code, the facility is fixed and the
 * message defaults to empty.
 */
package com.evvador.dstk.pwddb;

import com.evvador.dstk.DSException;

public class DSPasswordDBException extends DSException {

    private static final long serialVersionUID = -8007964507228167933L;
    static final String _RCSID = "$Id: DSPasswordDBException.java,v 1.1 2007-08-03 15:55:15 cu0139 Exp $";

    /**
     * Facility code shared by the other password-database exceptions here.
     */
    public static final int facilityCode = -532480000;


    public DSPasswordDBException(int reasonCode) {
        this(reasonCode, "");
    }

    public DSPasswordDBException(int reasonCode, String message) {
        this(null, reasonCode, message);
    }

    public DSPasswordDBException(Throwable cause, int reasonCode, String message) {
        super(cause, facilityCode, reasonCode, message);
    }

}
