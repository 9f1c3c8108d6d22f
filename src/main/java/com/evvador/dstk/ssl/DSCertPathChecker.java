package com.evvador.dstk.ssl;

import java.security.cert.PKIXCertPathChecker;

/**
 * the basis for class to check (validate) a certificate chain,
 * used in SSL/TLS connections.
 *
 */
public abstract class DSCertPathChecker extends PKIXCertPathChecker {
    /**
     * Version identification string; nothing in this class reads it.
     */
    static final String _RCSID = "$Id $";
}
