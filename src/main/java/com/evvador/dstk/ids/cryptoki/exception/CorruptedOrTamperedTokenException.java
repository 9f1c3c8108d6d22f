package com.evvador.dstk.ids.cryptoki.exception;

/**
 * <p>
 * IDS exception. Thrown when the token is corrupted or has been tampered with.
 * </p>
 */
public class CorruptedOrTamperedTokenException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it. It has only the default constructor, so it always
     * carries no message.
     */
    private static final long serialVersionUID = 1L;

}
