/*
 * Carries facility and reason codes for OpenPGP failures through DSGenericException; the
 * three-argument constructor reuses the cause's localized message, or an empty message when there
 * is no cause.
 */
package com.evvador.dstk;

/**
 * This exception contains an appropriate error-code for OpenPGP failures.
 */
public class DSPGPException extends DSGenericException {
    private static final long serialVersionUID = 20070203L;

    static final String _RCSID = "$Id$";

    public DSPGPException(Exception innerExc, int facility, int reason, String message) {
        super(innerExc, facility, reason, message);
    }

    public DSPGPException(Exception innerExc, int facility, int reason) {
        this(innerExc, facility, reason, (innerExc != null) ? innerExc.getLocalizedMessage() : "");
    }
}
