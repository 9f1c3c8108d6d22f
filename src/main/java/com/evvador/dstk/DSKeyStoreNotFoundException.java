/*
 * DSKeyStoreException subtype whose constructors both use reason code 1601. The variant given a
 * keystore name formats message DSTK0028 with it and keeps the name for getKeyStoreName, which
 * otherwise returns null.
 */
package com.evvador.dstk;

import com.evvador.dstk.log.DSMessages;

public class DSKeyStoreNotFoundException extends DSKeyStoreException {
    private static final long serialVersionUID = 20070203L;

    private String keyStoreName;

    public DSKeyStoreNotFoundException(Exception innerExc, int facility) {
        super(innerExc, facility, 1601);
    }

    public DSKeyStoreNotFoundException(Exception innerExc, int facility, String keyStoreName) {
        super(innerExc, facility, 1601,
                DSMessages.format("DSTK0028", keyStoreName));
        this.keyStoreName = keyStoreName;

    }

    public String getKeyStoreName() {
        return keyStoreName;
    }
}
