package com.evvador.dstk;

/**
 * No password for the given label and store in the password database. The facility is always
 * F_DSPWD and the reason ERR_PWD_NOTFOUND; the label and store names are told by the message.
 */
public class DSPasswordNotFoundException extends DSGenericException {
    private static final long serialVersionUID = 20070203L;

    static final String _RCSID = "$Id$";

    public DSPasswordNotFoundException(Exception innerExc, String label, String storeType,
            String storeName, String passwordDbFile, String message) {
        super(innerExc, DSFacility.F_DSPWD, 0x300, message);
    }
}
