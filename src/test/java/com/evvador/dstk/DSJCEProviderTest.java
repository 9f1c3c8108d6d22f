/*
 * Runs DSJCEProvider.init under four [MyToken] settings and checks that each one registers the
 * BouncyCastle provider with the toolkit's extra entries, and that cleanUp removes it again. Both
 * the provider and DSConfig are reset after the test, and DSConfig also between iterations.
 */
package com.evvador.dstk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.security.Provider;
import java.security.Security;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DSJCEProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        DSJCEProvider.cleanUp();
        DSConfig.resetInstance();
    }

    /** The default [MyToken] (TOKSOFT) and the other software cryptosystems a dstk.ini may name. */
    @Test
    public void initRegistersSoftwareProviderIaikAndDstkEntries() throws Exception {
        // null stands for no dstk.ini at all, which falls back to the default cryptosystem
        // TOKSOFT.
        String[] labels = { null, "JKS", "PKCS12", "TOKSOFT" };
        for (int i = 0; i < labels.length; i++) {
            String ini = labels[i] == null ? new File(tmp.getRoot(), "missing.ini").getPath()
                    : TestSupport.writeIni(tmp.getRoot(), "[MyToken]\nCryptosystem=" + labels[i] + "\n").getPath();
            // Without this reset the singleton would keep the first iteration's file and ignore
            // the new one.
            DSConfig.resetInstance();
            DSConfig.getInstance(ini);
            DSJCEProvider.init();

            assertEquals("BC", DSJCEProvider.getProviderName());
            Provider bc = DSJCEProvider.getProvider();
            assertSame(Security.getProvider("BC"), bc);
            assertNotNull(Security.getProvider("IAIK"));
            // Beyond its own algorithms, the BC provider must carry the toolkit's keystore, trust
            // manager and cipher alias entries.
            assertEquals("com.evvador.dstk.ids.keystore.IDSKeyStore", bc.get("KeyStore.I.D.S"));
            assertEquals("com.evvador.dstk.ids.keystore.IDSKeyStore", bc.get("KeyStore.TOKSOFT"));
            assertEquals("com.evvador.dstk.ssl.DSTrustManagerFactoryClientImpl",
                    bc.get("TrustManagerFactory.DSPKIX_CLIENT"));
            assertEquals("DPC2CBC", bc.get("Alg.Alias.Cipher.DPC2/CBC/NOPADDING"));

            // Removing BC here lets the next iteration check that init registers it afresh.
            DSJCEProvider.cleanUp();
            assertNull(Security.getProvider("BC"));
        }
    }
}
