package com.evvador.dstk;

/**
 * Wraps a JavaMail failure met while processing S/MIME; gets codes, message and cause handling
 * from DSException.
 */
public class DSMessagingException extends DSSMIMEException {
    private static final long serialVersionUID = 20070203L;

    static final String _RCSID = "$Id$";

    public DSMessagingException(Exception innerExc, int facility, int reason, String message) {
        super(innerExc, facility, reason, message);
    }

    public DSMessagingException(Exception innerExc, int facility, int reason) {
        this(innerExc, facility, reason, (innerExc != null) ? innerExc.getLocalizedMessage() : "");
    }
}
