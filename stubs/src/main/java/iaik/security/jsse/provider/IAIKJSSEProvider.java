// Stand-in for the JSSE provider of the IAIK TLS library (outside code that can't be had): the
// provider named "IAIK_JSSE". It registers no service of its own; DSJSSEProvider puts the
// DSPKIX_* key and trust manager factory entries on it.
package iaik.security.jsse.provider;

import java.security.Provider;

public class IAIKJSSEProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public IAIKJSSEProvider() {
        super("IAIK_JSSE", 1.0, "IAIK_JSSE stand-in");
    }
}
