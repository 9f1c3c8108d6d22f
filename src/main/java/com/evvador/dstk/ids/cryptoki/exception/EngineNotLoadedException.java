package com.evvador.dstk.ids.cryptoki.exception;

/**
 * <p>
 * IDS exception. Signals that the engine has not been loaded.
 * </p>
 */
public class EngineNotLoadedException extends RuntimeException {
    /**
     * Unchecked and without a message, like the other token runtime exceptions in this package.
     */
    private static final long serialVersionUID = 1L;

}
