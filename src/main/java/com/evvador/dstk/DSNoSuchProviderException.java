package com.evvador.dstk;

import java.security.NoSuchProviderException;

import com.evvador.dstk.log.DSMessages;

/**
 * As a subclass of NoSuchProviderException it is caught by existing handlers for that type. The
 * cause may be any exception.
 */
public class DSNoSuchProviderException extends NoSuchProviderException implements DSErrorCodeException {
    private static final long serialVersionUID = 20070203L;

    static final String _RCSID = "$Id$";

    private int facilityCode;

    private int reasonCode;

    public DSNoSuchProviderException(Exception innerExc, int facility, int reason, String message) {
        super(message);
        initCause(innerExc);
        this.reasonCode = reason;
        this.facilityCode = facility;
    }

    public DSNoSuchProviderException(Exception innerExc, int facility, int reason) {
        this(innerExc, facility, reason, (innerExc != null) ? innerExc.getLocalizedMessage() : "");
    }

    /**
     * The reason code is fixed to 1744 (ERR_JCEBADPROVIDER). The message is the DSTK0041 text
     * formatted with the provider name.
     */
    public DSNoSuchProviderException(Exception innerExc, int facility, String provider) {
        this(innerExc, facility, 1744, DSMessages.format("DSTK0041", new Object[] { provider }));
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
