/*
 * DSKeyStoreException subtype whose constructors pass through to the parent. One of them fixes the
 * reason code at 1681 and formats its message from template DSTK0029 with the keystore name.
 */
package com.evvador.dstk;

import com.evvador.dstk.log.DSMessages;

public class DSKeyStoreIOException extends DSKeyStoreException {
    private static final long serialVersionUID = 20070203L;

    public DSKeyStoreIOException(Exception innerExc, int facility, int reason) {
        super(innerExc, facility, reason);
    }

    public DSKeyStoreIOException(Exception innerExc, int facility, int reason, String message) {
        super(innerExc, facility, reason, message);
    }

    public DSKeyStoreIOException(Exception e1, int facility, String keystoreName) {
        super(e1, facility, 1681,
                DSMessages.format("DSTK0029", new Object[] { keystoreName }));
    }
}
