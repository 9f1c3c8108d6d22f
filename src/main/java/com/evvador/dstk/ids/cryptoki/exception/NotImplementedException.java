package com.evvador.dstk.ids.cryptoki.exception;

/**
 * <p>
 * IDS exception. Thrown when a method is not implemented in the
 * engine.
 * </p>
 */
public class NotImplementedException extends RuntimeException {
    /**
     * Unchecked. IDSKeyStore throws it from operations it does not support instead of a declared
     * KeyStoreException.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Constructor
     */
    public NotImplementedException(final String msg) {
        super(msg);
    }

    /** Constructor */
    public NotImplementedException() {
        super();
    }

}
