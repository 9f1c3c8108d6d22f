/*
 * Runs DSJSSEProvider through init, remove and a second init in one test. Before init no provider
 * exists; init installs IAIK_JSSE with the DSPKIX key and trust manager factories, puts IAIK first
 * among the providers, adds BC, installs DSSSLSecurityProvider and opens the IAIK debug file.
 * remove takes the JSSE provider out, and the closing asserts show that a second init leaves it
 * uninstalled while the name is still reported.
 */
package com.evvador.dstk.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.TestSupport;

import iaik.security.jsse.provider.IAIKJSSEProvider;
import iaik.security.ssl.SecurityProvider;

public class DSJSSEProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void initInstallsProvidersOnceAndRemoveTakesJsseOut() throws Exception {
        DSConfig.getInstance(TestSupport.writeIni(tmp.getRoot(), "[SSL]\nCryptoSystem=JKS\n").getPath());
        File debug = new File(tmp.getRoot(), "jsse-debug.log");
        // The debug file path must be set before init, which creates the file there.
        System.setProperty("iaik.jsse.debug.file", debug.getPath());
        assertFalse(DSJSSEProvider.isInit());
        assertNull(DSJSSEProvider.getProvider());

        DSJSSEProvider.init();
        assertTrue(DSJSSEProvider.isInit());
        Provider jsse = DSJSSEProvider.getProvider();
        assertEquals("IAIK_JSSE", jsse.getName());
        assertSame(IAIKJSSEProvider.class, DSJSSEProvider.getProviderClass());
        assertEquals(DSKeyManagerFactoryServerImpl.class.getName(), jsse.get("KeyManagerFactory.DSPKIX_SERVER"));
        assertEquals(DSKeyManagerFactoryClientImpl.class.getName(), jsse.get("KeyManagerFactory.DSPKIX_CLIENT"));
        assertEquals(DSTrustManagerFactoryServerImpl.class.getName(), jsse.get("TrustManagerFactory.DSPKIX_SERVER"));
        assertEquals(DSTrustManagerFactoryClientImpl.class.getName(), jsse.get("TrustManagerFactory.DSPKIX_CLIENT"));
        // The factory is found through a plain JCA lookup without naming a provider, and the
        // answer is the installed IAIK_JSSE instance.
        assertSame(jsse, KeyManagerFactory.getInstance("DSPKIX_CLIENT").getProvider());
        Provider[] all = Security.getProviders();
        assertEquals("IAIK", all[0].getName());
        // appended after the JDK's providers: SunJSSE still gives the SSLContext
        assertTrue(Arrays.asList(all).indexOf(jsse) > Arrays.asList(all).indexOf(Security.getProvider("SunJSSE")));
        assertTrue(Security.getProvider("BC") != null);
        assertTrue(SecurityProvider.getSecurityProvider() instanceof DSSSLSecurityProvider);
        assertTrue(debug.exists());

        DSJSSEProvider.remove();
        assertFalse(DSJSSEProvider.isInit());
        assertNull(DSJSSEProvider.getProvider());
        // as documented, the init flag stays set: a later init registers nothing again
        DSJSSEProvider.init();
        assertFalse(DSJSSEProvider.isInit());
        // The provider name is still reported even though getProvider now returns null.
        assertEquals("IAIK_JSSE", DSJSSEProvider.getProviderName());
    }
}
