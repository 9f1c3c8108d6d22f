package com.evvador.dstk;

import com.evvador.dstk.license.DSLicense;

/**
 * A licence check failed; the licence concerned, when known, is kept with the codes.
 */
public class DSLicenseException extends DSException {
    private static final long serialVersionUID = 20070203L;

    static final String _RCSID = "$Id$";

    protected DSLicense license;

    public DSLicenseException(Exception innerExc, int facility, int reason, String message) {
        super(innerExc, facility, reason, message);
    }

    public DSLicense getLicense() {
        return license;
    }
}
