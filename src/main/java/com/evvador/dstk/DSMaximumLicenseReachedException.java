/*
 * Signals that one licence has reached its maximum count; the exception keeps that licence and a
 * message naming its file.
 */
package com.evvador.dstk;

import com.evvador.dstk.license.DSLicense;
import com.evvador.dstk.log.DSMessages;

public class DSMaximumLicenseReachedException extends DSLicenseException {
    private static final long serialVersionUID = 20070203L;

    /**
     * The facility is always F_LICENSE and the reason ERR_MAX_LICENSE_COUNT_REACHED.
     */
    public DSMaximumLicenseReachedException(DSLicense license) {
        super(null, DSFacility.F_LICENSE, 0x757,
                DSMessages.format("DSTK0102", new Object[] { license.getFileName() }));
        // The parent constructor takes no licence, so the field is set here for getLicense.
        this.license = license;
    }
}
