package com.evvador.dstk;

import java.security.NoSuchAlgorithmException;

/**
 * As a subclass of NoSuchAlgorithmException it is caught by existing handlers for that type. The
 * wrapped cause must be of that type too.
 */
public class DSNoSuchAlgorithmException extends NoSuchAlgorithmException implements DSErrorCodeException {
    private static final long serialVersionUID = 20070203L;

    static final String _RCSID = "$Id$";

    private int facilityCode;

    private int reasonCode;

    public DSNoSuchAlgorithmException(NoSuchAlgorithmException innerExc, int facility, int reason, String message) {
        super(message);
        initCause(innerExc);
        this.reasonCode = reason;
        this.facilityCode = facility;
    }

    public DSNoSuchAlgorithmException(NoSuchAlgorithmException innerExc, int facility, int reason) {
        this(innerExc, facility, reason, (innerExc != null) ? innerExc.getLocalizedMessage() : "");
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public int getFacilityCode() {
        return facilityCode;
    }

    public String getBriefDescription() {
        return DSErrorDescription.getBriefDescription(facilityCode, reasonCode);
    }
}
