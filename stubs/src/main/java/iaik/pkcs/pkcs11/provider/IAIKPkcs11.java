// Stand-in for iaik.pkcs.pkcs11.provider.IAIKPkcs11 of the IAIK PKCS#11 provider (outside code
// that can't be had): a JCA provider for one slot of a PKCS#11 library, built from the properties
// PKCS11_NATIVE_MODULE (the library) and SLOT_ID. The work is handed on to the JDK's SunPKCS11,
// configured for that library and slot; its services are offered under this provider, its key
// store also under the type "PKCS11KeyStore". The user PIN logs in to the token through SunPKCS11.
// Each instance is named "IAIK PKCS#11 <library> slot <slot>", so two tokens are two providers.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.security.AuthProvider;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.Iterator;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

public class IAIKPkcs11 extends Provider {

    private static final long serialVersionUID = 1L;

    private final AuthProvider token;

    public IAIKPkcs11(Properties properties) {
        super("IAIK PKCS#11 " + properties.getProperty("PKCS11_NATIVE_MODULE") + " slot "
                + properties.getProperty("SLOT_ID", "0"), 1.0, "IAIK PKCS#11 stand-in over SunPKCS11");
        String library = properties.getProperty("PKCS11_NATIVE_MODULE");
        if (library == null)
            throw new ProviderException("PKCS11_NATIVE_MODULE not set");
        String slot = properties.getProperty("SLOT_ID", "0");
        Provider sunPkcs11 = Security.getProvider("SunPKCS11");
        if (sunPkcs11 == null)
            throw new ProviderException("SunPKCS11 is not available");
        token = (AuthProvider) sunPkcs11.configure("--name=DSTK-" + slot + "\nlibrary=" + library + "\nslot=" + slot);
        for (Iterator it = token.getServices().iterator(); it.hasNext();) {
            Provider.Service s = (Provider.Service) it.next();
            putService(new TokenService(this, s, s.getAlgorithm()));
            if ("KeyStore".equals(s.getType()))
                putService(new TokenService(this, s, "PKCS11KeyStore"));
        }
    }

    /** Logs the user in to the token with the PIN; the PIN also serves later log-ins. */
    public void setUserPIN(final char[] pin) {
        CallbackHandler handler = new CallbackHandler() {
            public void handle(Callback[] callbacks) {
                for (int i = 0; i < callbacks.length; i++) {
                    if (callbacks[i] instanceof PasswordCallback)
                        ((PasswordCallback) callbacks[i]).setPassword(pin);
                }
            }
        };
        token.setCallbackHandler(handler);
        try {
            token.login(null, handler);
        } catch (LoginException e) {
            throw new ProviderException("Log-in to the token failed: "
                    + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()), e);
        }
    }

    /** The initialised PKCS#11 module of the library PKCS11_NATIVE_MODULE. */
    public static Module getModule(Properties properties) throws TokenException {
        try {
            Module module = Module.getInstance(properties.getProperty("PKCS11_NATIVE_MODULE"));
            module.initialize(new DefaultInitializeArgs());
            return module;
        } catch (IOException e) {
            throw new TokenException(e.getMessage(), e);
        }
    }

    /** One SunPKCS11 service offered under this provider. */
    private static final class TokenService extends Provider.Service {

        private final Provider.Service target;

        TokenService(Provider provider, Provider.Service target, String algorithm) {
            super(provider, target.getType(), algorithm, target.getClassName(), null, null);
            this.target = target;
        }

        public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
            return target.newInstance(parameter);
        }

        public boolean supportsParameter(Object parameter) {
            return target.supportsParameter(parameter);
        }
    }
}
