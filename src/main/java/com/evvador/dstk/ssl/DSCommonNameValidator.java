package com.evvador.dstk.ssl;

import com.evvador.dstk.datamanager.DSX509CertificateValidator;
import com.evvador.dstk.datamanager.DSX509CertificateValidatorException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * public class for hostname validation.
 *
 */
public class DSCommonNameValidator implements DSX509CertificateValidator, javax.net.ssl.HostnameVerifier {

    static final String _RCSID = "$Id $";

    private static DSTrc trc = DSLogFactory.getTrc("F_SSL", DSCommonNameValidator.class);

    private String allowedCommonName = null;

    /**
     * Constructor accepts a String with the allowed Common Name to check SSL connection with.
     * Object created this way validates only in case if host name matches provided Common Name.
     * @param allowedCommonName allowed hostName or pattern for hosts name verification.
     * @throws  IllegalArgumentException - if String with allowed name is {@code null} or is empty.
     */
    public DSCommonNameValidator(String allowedCommonName) {
        if (trc.isCallEnabled()) {
            trc.call(new Object[]{"allowedHostName", allowedCommonName});
        }
        try {
            
            // An empty pattern could only ever match an empty common name, so it is refused here.
            if (allowedCommonName == null || allowedCommonName.length() == 0) {
                throw new IllegalArgumentException(DSMessages.getString("DSTK0158"));
            }
            this.allowedCommonName = allowedCommonName;
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret(this);
            }
        }
    }

    /**
     * Throws if the certificate is null, if its subject DN has no "CN=" part, or if the CN does
     * not match the allowed name pattern.
     */
    @Override
    public void validate(X509Certificate certificate) throws DSX509CertificateValidatorException {
        if (trc.isCallEnabled()) {
            trc.call("check", new Object[]{"certificate", certificate});
        }
        try {
            if (certificate == null) {
                throw new DSX509CertificateValidatorException(DSMessages.getString("DSTK0159"));
            }
            if (!(certificate instanceof X509Certificate)) {
                throw new DSX509CertificateValidatorException(DSMessages.format("DSTK0160", certificate.getType()));
            }
            
            // get the subject dn from the peer certificate
            String dn = certificate.getSubjectDN().getName();
            
            if (trc.isTraceEnabled()) {
                trc.trace("Server certificate: ");
                trc.trace("Server X509Certificate=" + certificate);
            }
            
            // Null means the DN has no "CN=" at all.
            String cn = getCN(dn);
            if (cn == null) {
                throw new DSX509CertificateValidatorException(DSMessages.getString("DSTK0250"));
            }
            if (trc.isInfoEnabled()) {
                trc.info("Validation certificate Common Name against '" + allowedCommonName + "' hostname");
            }
            
            // Both sides are lower-cased so case never matters here. The allowed name is a regular
            // expression, so an unescaped "." matches any character: "a.b" accepts a CN of "axb".
            verifyCommonName(cn.toLowerCase(), allowedCommonName.toLowerCase());
            if (trc.isInfoEnabled()) {
                trc.info("Common Name successfully validated: '" + cn +  "' mathces '" + allowedCommonName +"' hostname.");
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("check");
            }
        }
    }

    /**
     * Verifies that the common name matches the allowed host name,
     * which is used as a regular expression.
     * @param cn X509Certificate common name  content to check.
     * @param allowedHostName provided host name or pattern.
     * @throws DSX509CertificateValidatorException if the common name does not match the allowed host name.
     */
    private void verifyCommonName(String cn, String allowedHostName) throws DSX509CertificateValidatorException {
        // String.matches requires the whole CN to match, not just part of it. An invalid pattern
        // throws the unchecked PatternSyntaxException rather than the declared exception.
        if (!cn.matches(allowedHostName)) {
            throw new DSX509CertificateValidatorException(DSMessages.format("DSTK0163", new Object[]{cn, allowedHostName}));
        }

    }

    // ---------------- private helper methods -------------------------------
    /**
     * Extracts the Common Name (CN) value from the subject DN (distinguished name).
     * @param dn - of subject certificate.
     * @return String with Common Name, or {@code null} if there is none.
     */
    private String getCN(String dn) {
        
        int i = 0;
        // The search is case-sensitive and takes the first "CN=" anywhere in the DN, so a DN with
        // only "cn=" yields null.
        i = dn.indexOf("CN=");
        if (i == -1) {
            return null;
        }
        
        dn = dn.substring(i + 3);
        char[] dncs = dn.toCharArray();
        // stop at the first unescaped ','
        for (i = 0; i < dncs.length && (dncs[i] != ',' || i <= 0 || dncs[i - 1] == '\\'); i++);
        
        // Escapes are kept: "CN=a\,b,O=x" gives "a\,b". A comma at position 0 is never a stop, so
        // "CN=,O=x" gives ",O=x".
        return dn.substring(0, i);
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            // Only the hostname string is checked, and the session is not used. Unlike validate,
            // neither side is lower-cased here.
            verifyCommonName(hostname, allowedCommonName);
            return true;
        } catch (DSX509CertificateValidatorException e) {
            if (trc.isErrorEnabled()) {
                trc.error("Unable to validate hostname: <" + hostname + ">\n" +
                        e.getBriefDescription() + "\nAdditionalHints:\n " + e.getMessage());
            }
            // A mismatch is reported as false rather than thrown, as HostnameVerifier requires.
            return false;
        }
    }

 

}
