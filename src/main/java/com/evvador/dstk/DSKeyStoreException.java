/*
 * Adds a facility code and reason code pair and a wrapped cause to KeyStoreException. It is the
 * base of the keystore exceptions here, some of which pass fixed reason codes or formatted
 * messages through these constructors. getBriefDescription resolves the pair through
 * DSErrorDescription.
 */
package com.evvador.dstk;

import java.security.KeyStoreException;

public class DSKeyStoreException extends KeyStoreException implements DSErrorCodeException {
    private static final long serialVersionUID = 20070203L;

    static final String _RCSID = "$Id: DSKeyStoreException.java,v 1.7 2007-02-07 11:10:12 devuser Exp $";

    private int facilityCode;

    private int reasonCode;

    public DSKeyStoreException(Exception innerExc, int facility, int reason, String message) {
        super(message);
        initCause(innerExc);
        this.reasonCode = reason;
        this.facilityCode = facility;
    }

    public DSKeyStoreException(Exception innerExc, int facility, int reason) {
        // A null cause is accepted and produces an empty message.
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
