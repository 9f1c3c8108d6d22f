/*
 * Turns three SoftHSM2 tokens, A, B and C, into three cryptosystems. Each one's
 * JCEProviderArgument file gives the PKCS#11 library and the slot returned by initToken, and the
 * ini's MyToken section selects A. The password database holds PIN 1234 for A and B but 9999 for
 * C. The tests check that two providers are live at once, that a key generated through B's
 * provider does not appear in the default store, and that a PIN mismatch reports the PKCS#11
 * return code.
 */
package com.evvador.dstk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.datamanager.DSJavaKeyStore;
import com.evvador.dstk.pwddb.impl.DSPasswordDatabaseManager;

/**
 * Three SoftHSM2 tokens as the PKCS#11 cryptosystems A, B and C of one JVM, each by its SLOT_ID
 * (a JCEProviderArgument file); C's PIN in the password database is wrong.
 */
public class DSJCEProviderTokensTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        File dir = tmp.getRoot();
        // The ini text grows in the loop below by one Cryptosystem section per label.
        String ini = "[MyToken]\nCryptosystem=A\nName=a\n[PWDDB]\nPWDFile=" + dir + "/db.pwd\n";
        for (String label : new String[] { "A", "B", "C" }) {
            File props = new File(dir, label + ".properties");
            FileUtils.writeStringToFile(props, "PKCS11_NATIVE_MODULE=/usr/lib/softhsm/libsofthsm2.so\nSLOT_ID="
                    + DSJCEProviderPkcs11Test.initToken(dir, label) + "\n", "UTF-8");
            ini += "[Cryptosystem" + label + "]\nLabel=" + label + "\nJCEProviderArgument=" + props + "\n";
        }
        DSConfig.getInstance(TestSupport.writeIni(dir, ini).getPath());
        DSPasswordDatabaseManager.getInstance().addProfile(null, "A", "a", "1234");
        DSPasswordDatabaseManager.getInstance().addProfile(null, "B", "b", "1234");
        // initToken gave every token PIN 1234, so the 9999 stored for C does not match.
        DSPasswordDatabaseManager.getInstance().addProfile(null, "C", "c", "9999");
    }

    @Test
    public void eachCryptosystemKeepsItsKeysOnItsOwnToken() throws Exception {
        DSJCEProvider.init("A", "a");
        DSJCEProvider.init("B", "b");
        assertNotSame(DSJCEProvider.getProvider("A"), DSJCEProvider.getProvider("B"));
        DSJavaKeyStore b = new DSJavaKeyStore();
        // Points this key store at B's provider, store type and name. A DSJavaKeyStore built
        // without these settings is checked below and lists no alias.
        b.setProvider(DSJCEProvider.getProviderName("B"));
        b.setStoreType("B");
        b.setStoreName("b");
        b.generateCertificate("bkey", "CN=Token B;O=SampleOrg", 30, 2048, "digitalSignature", null, null, null,
                "SHA256withRSA");
        assertEquals(Collections.singletonList("bkey"), Collections.list(b.aliases()));
        assertTrue(Collections.list(new DSJavaKeyStore().aliases()).isEmpty());
    }

    @Test
    public void wrongPinNamesThePkcs11Reason() {
        try {
            DSJCEProvider.init("C", "c");
            fail();
        } catch (DSNoSuchProviderException e) {
            // The message must carry the PKCS#11 return code name.
            assertTrue(e.getMessage(), e.getMessage().contains("CKR_PIN_INCORRECT"));
        }
    }
}
