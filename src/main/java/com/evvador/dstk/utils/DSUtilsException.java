package com.evvador.dstk.utils;

import com.evvador.dstk.DSException;

/** 
 * Internal Utils Exception base class
 */
public class DSUtilsException extends DSException {

    private static final long serialVersionUID = 421065116780547700L;
    
    /**
     * Construct a {@link DSUtilsException}.
     * @param text the text of the message
     */
    public DSUtilsException(String text) {
        // Both codes are fixed for every utils exception; only the message text varies.
        super( -532480000, 268435455, text);
    }
    
}
