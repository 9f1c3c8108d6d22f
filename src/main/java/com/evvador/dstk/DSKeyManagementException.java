/*
 * Pairs a facility code and a reason code with a KeyManagementException, keeping the wrapped
 * exception as its cause. getBriefDescription resolves the pair to a short text through
 * DSErrorDescription.
 */
package com.evvador.dstk;

import java.security.KeyManagementException;

public class DSKeyManagementException extends KeyManagementException implements DSErrorCodeException {
    static final String _RCSID = "$Id $";

    private static final long serialVersionUID = 20070203L;

    private int facilityCode;

    private int reasonCode;

    public DSKeyManagementException(Exception innerExc, int facility, int reason) {
        // The message is taken from the cause, so a null cause throws NullPointerException here.
        this(innerExc, facility, reason, innerExc.getLocalizedMessage());

    }

    public DSKeyManagementException(Exception innerExc, int facility, int reason, String message) {
        super(message);
        initCause(innerExc);
        this.facilityCode = facility;
        this.reasonCode = reason;
    }

    public String getBriefDescription() {
        return DSErrorDescription.getBriefDescription(facilityCode, reasonCode);
    }

    public int getFacilityCode() {
        return facilityCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
