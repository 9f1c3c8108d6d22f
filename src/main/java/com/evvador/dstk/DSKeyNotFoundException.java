package com.evvador.dstk;

/**
 * 
 * This exception must be thrown when a key cannot be found within
 * a KeyStore.
 * 
 */

public class DSKeyNotFoundException extends DSKeyStoreException {
    /**
     * The cause, the codes and the message are passed unchanged to DSKeyStoreException.
     */
    public DSKeyNotFoundException(Exception innerExc, int facility, int reason, String message) {
        super(innerExc, facility, reason, message);
    }

    public DSKeyNotFoundException(Exception innerExc, int facility, int reason) {
        super(innerExc, facility, reason);
    }
}
