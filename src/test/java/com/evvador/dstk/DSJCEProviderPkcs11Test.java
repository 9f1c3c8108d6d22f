/*
 * Runs the JCE provider setup against a SoftHSM2 token. setUp creates a token labelled dstk and
 * writes an ini with two cryptosystems: HSM uses the real library, and BAD names a library file
 * that does not exist. It then stores the token's PIN in the password database. The tests check
 * provider order after init, the error for a bad library path, and a key pair generated on the
 * token that signs and verifies a CMS message. All three tests share the class-rule folder and the
 * DSConfig singleton.
 */
package com.evvador.dstk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.datamanager.DSCMSMessageFactory;
import com.evvador.dstk.datamanager.DSJavaKeyStore;
import com.evvador.dstk.datamanager.DSSignerInfo;
import com.evvador.dstk.esb.DSMessageMediation;
import com.evvador.dstk.esb.DSSignatureMediation;
import com.evvador.dstk.pwddb.impl.DSPasswordDatabaseManager;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

/**
 * The PKCS#11 cryptosystem on a SoftHSM2 token, initialised in a temporary folder through the
 * configuration $SOFTHSM2_CONF (target/softhsm2.conf, set by surefire).
 */
public class DSJCEProviderPkcs11Test {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        File dir = tmp.getRoot();
        initToken(dir, "dstk");

        // This is the certificate store directory that [CDB] points at. The signing test later
        // writes the token's certificate here.
        new File(dir, "cdb").mkdir();
        DSConfig.getInstance(TestSupport.writeIni(dir, "[CryptosystemHSM]\nLabel=HSM\n"
                + "PKCS11Library=/usr/lib/softhsm/libsofthsm2.so\n[CryptosystemBad]\nLabel=BAD\n"
                + "PKCS11Library=" + dir + "/missing.so\n[MyToken]\nCryptosystem=HSM\nName=dstk\n[PWDDB]\nPWDFile="
                + dir + "/db.pwd\n[CDB]\nType=Dir\nCDBName=" + dir + "/cdb\n").getPath());
        // Registers a profile for cryptosystem HSM and token dstk with user PIN 1234, the PIN that
        // initToken sets.
        DSPasswordDatabaseManager.getInstance().addProfile(null, "HSM", "dstk", "1234");
    }

    /** A token labelled label, user PIN 1234, in dir/tokens ($SOFTHSM2_CONF written the first time); its slot. */
    static long initToken(File dir, String label) throws Exception {
        File tokens = new File(dir, "tokens");
        // mkdir returns true only when it creates the folder, so SOFTHSM2_CONF is written once per
        // folder. Later calls add more tokens to the same token directory.
        if (tokens.mkdir()) {
            OutputStream out = new FileOutputStream(System.getenv("SOFTHSM2_CONF"));
            out.write(("directories.tokendir = " + tokens + "\nobjectstore.backend = file\n").getBytes("UTF-8"));
            out.close();
        }
        // --free takes the first free slot. The SO PIN 0000 and the user PIN 1234 are the same for
        // every token these tests create.
        Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", label, "--so-pin",
                "0000", "--pin", "1234").redirectErrorStream(true).start();
        // Error output is merged into standard output. The log then holds the tool's whole output,
        // which serves both as the assertion message and as the source of the slot number.
        String log = new String(IOUtils.toByteArray(p.getInputStream()));
        assertEquals(log, 0, p.waitFor());
        // The slot is read from the "reassigned to slot N" text. If the log lacks that text,
        // replaceAll leaves it unchanged and parseLong throws NumberFormatException.
        return Long.parseLong(log.replaceAll("(?s).*reassigned to slot (\\d+).*", "$1"));
    }

    @Test
    public void initPutsTokenProviderFirstAndIaikSecond() throws Exception {
        DSJCEProvider.init();
        // The provider name is the library path followed by the slot.
        assertTrue(DSJCEProvider.getProviderName().startsWith("IAIK PKCS#11 /usr/lib/softhsm/libsofthsm2.so slot "));
        assertSame(IAIKPkcs11.class, DSJCEProvider.getProviderClass());
        // As the first provider in the Security list, the token provider answers algorithm
        // requests that name no provider.
        assertSame(DSJCEProvider.getProvider(), Security.getProviders()[0]);
        assertEquals("IAIK", Security.getProviders()[1].getName());
    }

    @Test
    public void wrongLibraryPathIsNoSuchProvider() {
        try {
            DSJCEProvider.init("BAD");
            fail();
        } catch (DSNoSuchProviderException e) {
            // The message names the configured library path. The reason 0x6D0 is the same 1744
            // that DSErrorDescriptionTest expects.
            assertEquals("File " + tmp.getRoot() + "/missing.so does not exist", e.getMessage());
            assertEquals(0x6D0, e.getReasonCode());
        }
        // A failed init leaves BAD with no provider name.
        assertNull(DSJCEProvider.getProviderName("BAD"));
    }

    /** Key pair and certificate on the token, a CMS signature with its private key, delete. */
    @Test
    public void keyStoreOnTokenSignsCms() throws Exception {
        DSJavaKeyStore ks = new DSJavaKeyStore();
        // Generates an RSA 2048 key pair on the token under alias hsmkey, with a certificate
        // signed SHA256withRSA.
        X509Certificate cert = (X509Certificate) ks.generateCertificate("hsmkey", "CN=Token;O=SampleOrg", 30, 2048,
                "digitalSignature", null, null, null, "SHA256withRSA");
        assertEquals(Collections.singletonList("hsmkey"), Collections.list(ks.aliases()));
        // The DER certificate goes into the configured CDB directory before the signature is
        // opened.
        OutputStream out = new FileOutputStream(new File(tmp.getRoot(), "cdb/token.der"));
        out.write(cert.getEncoded());
        out.close();

        Properties p = new Properties();
        // Action 1 signs. Action 2, set below on the same properties, opens and verifies.
        p.setProperty("dstkActionId", "1");
        p.setProperty("dstkKeyAlias", "hsmkey");
        p.setProperty("dstkMyTokenType", "HSM");
        p.setProperty("dstkMyTokenName", "dstk");
        byte[] data = "signed on the token".getBytes();
        // exec on the data returns the CMS signature as bytes.
        byte[] signature = (byte[]) ((DSMessageMediation) new DSCMSMessageFactory(p).getInstance()).exec(data);
        p.setProperty("dstkActionId", "2");
        DSMessageMediation open = (DSMessageMediation) new DSCMSMessageFactory(p).getInstance();
        assertArrayEquals(data, (byte[]) open.exec(signature));
        // The first signer's status and its certificate tie the signature to the key generated on
        // the token.
        DSSignerInfo info = ((DSSignatureMediation) open).getSignerInfo()[0];
        assertTrue(info.getStatus());
        assertEquals(cert, info.getCertificate());

        // After the delete, the token lists no alias.
        ks.delete("hsmkey");
        assertTrue(Collections.list(ks.aliases()).isEmpty());
    }
}
