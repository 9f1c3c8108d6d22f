// Stand-in for the JSSE provider of the IAIK TLS library (outside code that can't be had): the
// provider named "IAIK_JSSE". Its own services are the SSLContexts SSL, SSLv2, SSLv3, TLS, TLSv1
// and TLSv1.1 on the TLS engine (iaik.security.jsse.IAIKSSLContext*), asked for by name;
// DSJSSEProvider puts the DSPKIX_* key and trust manager factory entries on it.
package iaik.security.jsse.provider;

import java.security.Provider;

public class IAIKJSSEProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public IAIKJSSEProvider() {
        super("IAIK_JSSE", 1.0, "IAIK_JSSE stand-in");
        put("SSLContext.SSL", "iaik.security.jsse.IAIKSSLContextSSL");
        put("SSLContext.SSLv2", "iaik.security.jsse.IAIKSSLContextSSLv2");
        put("SSLContext.SSLv3", "iaik.security.jsse.IAIKSSLContextSSLv3");
        put("SSLContext.TLS", "iaik.security.jsse.IAIKSSLContextTLS");
        put("SSLContext.TLSv1", "iaik.security.jsse.IAIKSSLContextTLSv1");
        put("SSLContext.TLSv1.1", "iaik.security.jsse.IAIKSSLContextTLSv11");
    }
}
