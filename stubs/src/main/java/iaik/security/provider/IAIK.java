// Stand-in for iaik.security.provider.IAIK of the IAIK-JCE library (outside code that can't be
// had): the JCA provider named "IAIK", with only the services the toolkit asks it for:
// MessageDigest SHA256 and RIPEMD160 and CertificateFactory X.509 (certificates and CRLs) from
// BouncyCastle, KeyStore PKCS12 from the JDK (which also reads the JDK's JKS trust store, so this
// provider may be placed first). It registers nothing else, so it shadows no SSL, cipher or
// signature service.
package iaik.security.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public class IAIK extends Provider {

    private static final long serialVersionUID = 1L;

    private static IAIK instance;

    public IAIK() {
        super("IAIK", 1.0, "IAIK stand-in: SHA256, RIPEMD160, X.509 from BouncyCastle; PKCS12 from the JDK");
        put("MessageDigest.SHA256", "org.bouncycastle.jce.provider.JDKMessageDigest$SHA256");
        put("MessageDigest.RIPEMD160", "org.bouncycastle.jce.provider.JDKMessageDigest$RIPEMD160");
        put("CertificateFactory.X.509", "org.bouncycastle.jce.provider.JDKX509CertificateFactory");
        putService(new JdkService(this, Security.getProvider("SUN").getService("KeyStore", "PKCS12")));
    }

    public static synchronized Provider getInstance() {
        if (instance == null)
            instance = new IAIK();
        return instance;
    }

    /** Appends the provider to the JCA list unless one named "IAIK" is there. */
    public static void addAsProvider() {
        if (Security.getProvider("IAIK") == null)
            Security.addProvider(getInstance());
    }

    /** A service of the JDK offered under this provider. */
    private static final class JdkService extends Provider.Service {

        private final Provider.Service target;

        JdkService(Provider provider, Provider.Service target) {
            super(provider, target.getType(), target.getAlgorithm(), target.getClassName(), null, null);
            this.target = target;
        }

        public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
            return target.newInstance(parameter);
        }
    }
}
