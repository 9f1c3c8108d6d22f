/*
 * Checks that the licence classes refuse licences made locally, each with its own message or
 * reason code. setUp writes a configuration that points the server licence at a JKS file, the
 * password database at db.pwd and tracing at a file, then builds that JKS with a self-issued
 * certificate under alias "sl", protected by the password DSServerLicense reports. The tests load
 * that server licence, make instance licences signed by fresh keys, and match exception messages,
 * reason codes, cause chains and trace output. keys and selfIssued make the RSA pairs and
 * short-lived certificates, and causes flattens an exception chain into searchable text.
 */
package com.evvador.dstk.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSInvalidLicenseException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.TestSupport;

/**
 * Every licence made here is self-made, so every check must refuse it, each for its own reason.
 */
public class LicenseTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once in setUp and shared by all tests; slCert is also checked directly by
     * checkCertificate.
     */
    private static File trace;
    private static KeyPair slKeys;
    private static X509Certificate slCert;

    @BeforeClass
    public static void setUp() throws Exception {
        File dir = tmp.getRoot();
        // The license directory must exist before the store file is written into it.
        new File(dir, "license").mkdir();
        trace = new File(dir, "dstk.trc");
        DSConfig.getInstance(TestSupport.writeIni(dir, "[License]\nServer=" + dir + "/license/dstk.sl\n[PWDDB]\nPWDFile=" + dir
                + "/db.pwd\n[Trace]\nTraceFile="
                + trace + "\nTraceLevel=-4\n").getPath());
        slKeys = keys();
        // The CN and OU of this name carry the host name and contract code that the first test
        // reads back.
        slCert = selfIssued("CN=host1,OU=C123,O=ExampleOrg", slKeys);
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        // The key entry and the store file both use the password DSServerLicense returns, so
        // DSServerLicense can open the store.
        char[] pw = DSServerLicense.getServerLicensePassword().toCharArray();
        ks.setKeyEntry("sl", slKeys.getPrivate(), pw, new Certificate[] { slCert });
        OutputStream out = new FileOutputStream(new File(dir, "license/dstk.sl"));
        ks.store(out, pw);
        out.close();
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        return gen.generateKeyPair();
    }

    private static X509Certificate selfIssued(String dn, KeyPair kp) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        // The serial comes from nanoTime, so certificates made one after another get different
        // serials.
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        gen.setIssuerDN(new X500Principal(dn));
        gen.setSubjectDN(new X500Principal(dn));
        // Valid from one minute before now to one day after, so date checks pass and any refusal
        // has to come from the chain or the signature.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(kp.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        return gen.generate(kp.getPrivate());
    }

    /**
     * Appends each throwable in the cause chain on its own line, outermost first, so one contains
     * check can find a message at any depth.
     */
    private static String causes(Throwable e) {
        StringBuilder text = new StringBuilder();
        for (Throwable c = e; c != null; c = c.getCause()) {
            text.append(c).append('\n');
        }
        return text.toString();
    }

    @Test
    public void selfIssuedServerLicenceIsNotValidForWantOfAPathToTheRoot() throws Exception {
        // Host name and contract code are still read from the certificate even though validation
        // fails; the reason for the failure appears only in the trace file.
        DSServerLicense server = DSServerLicense.getInstance();
        assertEquals("host1", server.getHostName());
        assertEquals("C123", server.getContractCode());
        assertFalse(server.isValid());
        String text = FileUtils.readFileToString(trace);
        assertTrue(text, text.contains("DSTK Server License is NOT VALID"));
        assertTrue(text, text.contains("CertPathValidatorException: Trust anchor for certification path not found"));
    }

    @Test
    public void missingServerLicenceFileIsReported() throws Exception {
        String missing = new File(tmp.getRoot(), "none/dstk.sl").getPath();
        try {
            // A path to a file that does not exist fails with DSKeyStoreNotFoundException, whose
            // message names that path.
            new DSServerLicense(missing);
            fail("loaded a server licence from no file");
        } catch (DSKeyStoreNotFoundException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("[DSTK0028] Key store " + missing + " not found"));
        }
    }

    @Test
    public void instanceLicenceSignedWithASelfMadeKeyIsRefused() throws Exception {
        DSServerLicense server = DSServerLicense.getInstance();
        KeyPair kp = keys();
        DSInstanceLicense made = new DSInstanceLicense(server, "C9", 5);
        // The signing key has only its own self-issued certificate, so no chain leads from it to
        // any trusted certificate.
        made.sign(kp.getPrivate(), selfIssued("CN=Someone", kp));
        String path = new File(tmp.getRoot(), "instance.lic").getPath();
        made.saveTo(path);
        // against the server licence's store, then (no server licence) against the licence root
        String[] reasons = { "CertPathBuilderException: Unable to authenticate certificate chain: no trusted certificates",
                "CertPathBuilderException: Unable to find certificate chain" };
        DSServerLicense[] against = { server, null };
        for (int i = 0; i < against.length; i++) {
            try {
                // against[i] and reasons[i] go together: the server licence yields the first
                // path-builder failure, and null yields the second.
                new DSInstanceLicense(path, against[i]);
                fail("accepted an instance licence signed with a self-made key");
            } catch (DSInvalidLicenseException e) {
                // The outer messages name the file and the signature failure; the path-builder
                // reason sits deeper in the chain, which is why the whole chain is searched.
                String text = causes(e);
                assertTrue(text, text.contains("[DSTK0085] Cannot read instance license " + path));
                assertTrue(text, text.contains("[DSTK0081] Cannot verify the license signature"));
                assertTrue(text, text.contains(reasons[i]));
            }
        }
    }

    @Test
    public void malformedInstanceLicenceGivesItsMessage() throws Exception {
        File bad = new File(tmp.getRoot(), "malformed.lic");
        // Plain text is enough to fail parsing, which gives its own reason code and names the file
        // in the message.
        FileUtils.writeStringToFile(bad, "not a licence\n");
        try {
            new DSInstanceLicense(bad.getPath(), DSServerLicense.getInstance());
            fail("accepted a malformed instance licence");
        } catch (DSInvalidLicenseException e) {
            assertEquals(1875, e.getReasonCode());
            assertTrue(e.getMessage(), e.getMessage().contains("[DSTK0085] Cannot read instance license " + bad));
        }
    }

    @Test
    public void selfMadeCertificateFailsCheckCertificate() throws Exception {
        try {
            // Called statically on the certificate in the server licence store; the refusal is a
            // CertificateException with a fixed message.
            DSKeyStoreLicense.checkCertificate(slCert);
            fail("checkCertificate accepted a self-made certificate");
        } catch (CertificateException e) {
            assertEquals("Could not validate certificate signature.", e.getMessage());
        }
    }

    @Test
    public void clientLicenceIsNotMadeWithoutAServerLicence() throws Exception {
        File client = new File(tmp.getRoot(), "client.p12");
        try {
            // The server licence loaded here is not valid, so createClientLicense refuses even
            // though the instance licence object exists.
            new DSInstanceLicense(DSServerLicense.getInstance(), "C9", 5).createClientLicense("host2", client.getPath(), "pw");
            fail("made a client licence");
        } catch (DSInvalidLicenseException e) {
            assertEquals(1878, e.getReasonCode());
            assertTrue(e.getMessage(), e.getMessage().contains("[DSTK0100] No server license available"));
        }
        // The refusal comes before any output is written, so no client file is left behind.
        assertFalse(client.exists());
    }
}
