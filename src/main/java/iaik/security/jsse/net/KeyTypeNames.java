package iaik.security.jsse.net;

/**
 * The names in this interface are used internally by JSSE classes
 * to match the received key types (as described in <code>getKeyType</code> of
 * class <code>ClientCertRequest</code>) with local key type entries.
 */
public interface KeyTypeNames {

    /**
     * The RSA type.
     */
    public static final String RSA = "RSA";

    /**
     * The DSA type.
     */
    public static final String DSA = "DSA";

    /**
     * The DH type.
     */
    public static final String DH  = "DH";

}
