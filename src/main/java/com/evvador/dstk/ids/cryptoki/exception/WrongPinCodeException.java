package com.evvador.dstk.ids.cryptoki.exception;

import java.security.GeneralSecurityException;

/**
 * <p>
 * Wrong pin exception. Thrown when the provided pin is wrong.
 * </p>
 */
public class WrongPinCodeException extends GeneralSecurityException {
    /**
     * Checked as a GeneralSecurityException, so any handler that catches GeneralSecurityException
     * also catches a wrong pin.
     */
    private static final long serialVersionUID = 1L;

}
