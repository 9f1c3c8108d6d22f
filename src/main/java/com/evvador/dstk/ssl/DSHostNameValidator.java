/*
 * Checks that the peer of an SSL session is the host its certificate names. validate takes the
 * first certificate of the peer chain, pulls the CN value out of its subject DN with getCN, and
 * passes it to verifyHostname, which compares it with the session's peer host. Each failure
 * reaches the caller as SSLPeerUnverifiedException, including a peer host that does not resolve.
 */
package com.evvador.dstk.ssl;

import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * public class for hostname validation.
 *
 */
public class DSHostNameValidator implements DSSessionValidator {
    static final String _RCSID = "$Id $";

    private static DSTrc trc = DSLogFactory.getTrc("F_SSL", DSHostNameValidator.class);

    public DSHostNameValidator() {
        if (trc.isCallEnabled()) {
            trc.callRet(this);
        }
    }

    /**
     * The peer host must resolve through InetAddress.getByName before it is compared. The
     * comparison is an exact, case-insensitive match, so a CN of "Host.Example.com" accepts peer
     * host "host.example.com", while any pattern characters in the CN are compared literally.
     */
    private void verifyHostname(String cn, SSLSession session) throws SSLPeerUnverifiedException, UnknownHostException {
        // compare the peer host of the session with the CN of the peer certificate
        String hostname = session.getPeerHost();

        try {
            InetAddress.getByName(hostname);
        } catch (UnknownHostException uhe) {
            // The resolution failure is replaced by one carrying the formatted message; validate
            // turns it into an SSLPeerUnverifiedException.
            throw new UnknownHostException(DSMessages.format("DSTK0161", hostname));
        }

        if (hostname == null) {
            throw new SSLPeerUnverifiedException(DSMessages.getString("DSTK0164"));
        }
        else if (hostname.equalsIgnoreCase(cn)) {
            if (trc.isDebugEnabled()) {
                trc.debug("Target hostname valid: " + cn);
            }
        } else {
            throw new SSLPeerUnverifiedException(DSMessages.format("DSTK0162", new Object[]{hostname, cn}));
        }
    }

    // ---------------- private helper methods -------------------------------
    /**
     * Extracts the common name (CN) from the subject dn.
     *
     * @return The common name (if present)
     */
    private String getCN(String dn) {
        // the DN can contain more than one RDN separated by a ','

        int i = 0;
        // Only the first "CN=" in the DN is used.
        i = dn.indexOf("CN=");
        if (i == -1) {
            return null;
        }
        // get the remaining DN without CN=
        dn = dn.substring(i + 3);
        char[] dncs = dn.toCharArray();
        // Scans to the first comma not preceded by a backslash, and a comma at position 0 never
        // ends the scan. For "host.a.com,O=X" the loop stops at i = 10 and returns "host.a.com";
        // for "a\,b,O=X" the escaped comma is skipped and "a\,b" is returned with the backslash
        // kept.
        for (i = 0; i < dncs.length && (dncs[i] != ',' || i <= 0 || dncs[i - 1] == '\\'); i++);

        return dn.substring(0, i);
    }

    @Override
    public void validate(SSLSession session) throws SSLPeerUnverifiedException {
        if (trc.isCallEnabled()) {
            trc.call("check", new Object[]{"session", session});
        }
        try {

            // getPeerCertificates throws SSLPeerUnverifiedException itself when the peer was not
            // authenticated; a null or empty chain passes without any check.
            Certificate[] chain = session.getPeerCertificates();
            if (chain != null && chain.length > 0) {

                // check if cert is X509 certificate

                if (!(chain[0] instanceof X509Certificate)) {
                    throw new SSLPeerUnverifiedException(DSMessages.format("DSTK0160", chain[0].getType()));
                }
                // Only the first element, the peer's own certificate, is examined.
                X509Certificate certificate = (X509Certificate) chain[0];
                if (certificate == null) {
                    throw new SSLPeerUnverifiedException(DSMessages.getString("DSTK0159"));
                }
                // get the subject dn from the peer certificate
                String dn = certificate.getSubjectDN().getName();

                if (trc.isTraceEnabled()) {
                    trc.trace("Server certificate: ");
                    trc.trace("Server X509Certificate=" + certificate);
                }

                String cn = getCN(dn);
                if (cn == null) {
                    throw new SSLPeerUnverifiedException(DSMessages.getString("DSTK0250"));
                } else {
                    try {
                        verifyHostname(cn, session);
                    } catch (UnknownHostException e) {
                        // Only the message of the resolution failure is carried over.
                        throw new SSLPeerUnverifiedException(e.getMessage());
                    }
                }
            }

        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("check");
            }
        }

    }
}
