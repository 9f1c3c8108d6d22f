/*
 * Tests DSJavaKeyStore on new JCEKS stores in a temporary folder. A class-wide DSConfig holds a
 * [MyToken] subject and key usages and a [PWDDB] password file, and DSJCEProvider is registered
 * once. The tests cover a self-signed key pair, a PKCS#10 request checked by BouncyCastle and by
 * openssl when present, secret keys with alias listing and deletion, and a certificate issued by a
 * CA from a request. Each test starts from an empty store file of its own made by newStore.
 */
package com.evvador.dstk.datamanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.TestSupport;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.utils.RFC2253NameParser;
import iaik.utils.Util;

public class DSJavaKeyStoreTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static DSConfig cfg;

    @BeforeClass
    public static void setUp() throws Exception {
        File dir = tmp.getRoot();
        // The subject separates RDNs with semicolons; the certificates below show it read as
        // CN=SampleTest,OU=Test,O=SampleOrg.
        cfg = DSConfig.getInstance(TestSupport.writeIni(dir, "[MyToken]\nCryptosystem=JCEKS\nName=" + dir
                + "/user.jceks\nSubject=CN=SampleTest;OU=Test;O=SampleOrg\nKeyUsage=digitalSignature,keyEncipherment\n"
                + "ExtKeyUsage=sslClientAuth,ipsecTunnel\n[PWDDB]\nPWDFile=" + dir + "/db.pwd\n").getPath());
        DSJCEProvider.init();
    }

    /**
     * Names the store file under the shared class folder, sets its password and creates it; each
     * test passes a different name, so no two tests share a file.
     */
    private static DSJavaKeyStore newStore(String name) throws Exception {
        DSJavaKeyStore ks = new DSJavaKeyStore();
        ks.setStoreName(new File(tmp.getRoot(), name).getPath());
        ks.setStorePassword("storepass");
        ks.createNew();
        return ks;
    }

    /** Key pair and self-signed certificate with the [MyToken] subject and usages, as Tokedit SSCHGEN asks. */
    private static X509Certificate selfSigned(DSJavaKeyStore ks, String label) throws Exception {
        // Reads the three [MyToken] values from the config loaded in setUp, so setUp must have run
        // first.
        return (X509Certificate) ks.generateCertificate(label, cfg.getProperty("MyToken", "Subject"), 30, 1024,
                cfg.getProperty("MyToken", "KeyUsage"), cfg.getProperty("MyToken", "ExtKeyUsage"), null, null,
                "SHA256withRSA");
    }

    @Test
    public void keyPairWithSelfSignedCertificate() throws Exception {
        DSJavaKeyStore ks = newStore("self.jceks");
        X509Certificate cert = selfSigned(ks, "me");
        cert.verify(cert.getPublicKey());
        // getName gives RFC 2253 form with commas, whatever separator the configured subject used.
        assertEquals("CN=SampleTest,OU=Test,O=SampleOrg", cert.getSubjectX500Principal().getName());
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        assertEquals("SHA256withRSA", cert.getSigAlgName());
        // digitalSignature, keyEncipherment, and keyCertSign for a self-signed certificate
        assertEquals("[true, false, true, false, false, true, false, false, false]",
                Arrays.toString(cert.getKeyUsage()));
        // The extended key usage comes back as an ordered list of two OIDs.
        assertEquals(Arrays.asList("1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.6"), cert.getExtendedKeyUsage());

        // getKeyPair, getPrivateKey and getCertificateFromPrivateKey act on the alias set here, so
        // setKeyAlias must come first.
        ks.setKeyAlias("me");
        KeyPair pair = ks.getKeyPair();
        assertEquals(cert.getPublicKey(), pair.getPublic());
        assertEquals(pair.getPrivate(), ks.getPrivateKey().getPKI());
        assertEquals(cert, ks.getCertificateFromPrivateKey());
    }

    @Test
    public void pkcs10RequestIsVerifiable() throws Exception {
        DSJavaKeyStore ks = newStore("req.jceks");
        selfSigned(ks, "req");
        ks.setKeyAlias("req");
        KeyPair pair = ks.getKeyPair();
        // The request gets its own subject, CN=Req;O=SampleOrg, and is signed with the pair's
        // private key, independent of the self-signed certificate's subject.
        CertificateRequest req = ks.generatePKCS10Request(AlgorithmID.sha1WithRSAEncryption,
                new RFC2253NameParser("CN=Req;O=SampleOrg").parse(), pair.getPublic(), pair.getPrivate(), null, null);
        // BouncyCastle re-parses the DER bytes that the IAIK request produced, so a second library
        // checks the signature.
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(req.toByteArray());
        assertTrue(p10.verify());
        assertEquals(pair.getPublic(), p10.getPublicKey());

        // The openssl check runs only where /usr/bin/openssl exists; elsewhere the BouncyCastle
        // check stands alone.
        if (new File("/usr/bin/openssl").exists()) {
            File pem = new File(tmp.getRoot(), "req.pem");
            Util.saveToFile(Util.toPemArray(req.toByteArray(), "CERTIFICATE REQUEST"), pem.getPath());
            Process p = new ProcessBuilder("openssl", "req", "-in", pem.getPath(), "-verify", "-noout", "-text")
                    .redirectErrorStream(true).start();
            // Output is read in full before waitFor, so a full pipe cannot stall the child.
            String out = new String(org.apache.commons.io.IOUtils.toByteArray(p.getInputStream()));
            assertEquals(out, 0, p.waitFor());
            // openssl prints the subject with spaces around the equals signs, as O = SampleOrg, CN
            // = Req, and the request must also carry both extended key usages.
            assertTrue(out, out.contains("verify OK") && out.contains("Subject: O = SampleOrg, CN = Req")
                    && out.contains("TLS Web Client Authentication, IPSec Tunnel"));
        }
    }

    @Test
    public void secretKeysAliasesAndDelete() throws Exception {
        DSJavaKeyStore ks = newStore("secret.jceks");
        // AES is generated with 128 bits, checked below as 16 encoded bytes; DESede is given a
        // size of 0.
        ks.generateKey("aes", "AES", 128, null);
        ks.generateKey("des3", "DESede", 0, null);
        // getSecretKey reads whichever alias is current, so switching away and back shows that
        // each entry keeps its own key.
        ks.setKeyAlias("aes");
        byte[] aes = ks.getSecretKey().getPKI().getEncoded();
        ks.setKeyAlias("des3");
        assertEquals("DESede", ks.getSecretKey().getPKI().getAlgorithm());
        ks.setKeyAlias("aes");
        assertArrayEquals(aes, ks.getSecretKey().getPKI().getEncoded());
        assertEquals(16, aes.length);

        // aliases has no set order, so the list is sorted before comparing.
        assertEquals(Arrays.asList("aes", "des3"), sorted(Collections.list(ks.aliases())));
        ks.delete("aes");
        assertFalse(ks.containsAlias("aes"));
        // Only des3 remains, so no sort is needed.
        assertEquals(Arrays.asList("des3"), Collections.list(ks.aliases()));
    }

    @Test
    public void certificateIssuedFromPkcs10WithCaKey() throws Exception {
        DSJavaKeyStore caStore = newStore("ca.jceks");
        // This overload takes the label first and an AlgorithmID, with a final true.
        // getBasicConstraints returning 1 means a CA certificate with a path-length limit of 1.
        X509Certificate caCert = (X509Certificate) caStore.generateCertificate("ca", 30, 1024, "CN=Test CA,O=SampleOrg",
                "keyCertSign,crlSign", "", null, null, AlgorithmID.sha256WithRSAEncryption, true);
        assertEquals(1, caCert.getBasicConstraints());
        // The CA's private key is fetched by alias, without setKeyAlias.
        PrivateKey caKey = caStore.getPrivateKey("ca");

        DSJavaKeyStore ks = newStore("issued.jceks");
        selfSigned(ks, "user");
        ks.setKeyAlias("user");
        KeyPair pair = ks.getKeyPair();
        CertificateRequest req = ks.generatePKCS10Request(AlgorithmID.sha256WithRSAEncryption,
                new RFC2253NameParser("CN=User,O=SampleOrg").parse(), pair.getPublic(), pair.getPrivate(), null, null);
        // Issues from the parsed request, signed with the CA key. Its subject and public key come
        // from the request, and the assertions below check both.
        X509Certificate cert = ks.generateCertificate(caCert, caKey, pair.getPrivate(),
                new PKCS10CertificationRequest(req.toByteArray()), "SHA256withRSA", 10, null,
                "digitalSignature", "emailProtection");

        cert.verify(caCert.getPublicKey());
        assertEquals("CN=User,O=SampleOrg", cert.getSubjectX500Principal().getName());
        assertEquals(caCert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        assertEquals(pair.getPublic(), cert.getPublicKey());
        // The issued certificate is stored under user with the CA certificate after it, and
        // getCertificate then returns it in place of the self-signed one.
        Certificate[] chain = ks.getCertificateChain("user");
        assertEquals(Arrays.asList(cert, caCert), Arrays.asList(chain));
        assertEquals(cert, ks.getCertificate("user"));
    }

    /**
     * Sorts l in place and returns the same list, for use inside an assertion.
     */
    private static java.util.List sorted(java.util.List l) {
        Collections.sort(l);
        return l;
    }
}
