/*
 * Checked DS exception whose reason code is always 1840, with the caller supplying the facility
 * code and, optionally, the message passed to DSException.
 */
package com.evvador.dstk;

public class DSUnsupportedEncodingException extends DSException {
    private static final long serialVersionUID = 20070203L;
    static final String _RCSID = "$Id$";

    public DSUnsupportedEncodingException(String encoding, int facilityCode) {
        super(facilityCode, 1840);
    }
    
    public DSUnsupportedEncodingException(String encoding, int facilityCode, String message) {
        super(facilityCode, 1840, message);
    }


}
