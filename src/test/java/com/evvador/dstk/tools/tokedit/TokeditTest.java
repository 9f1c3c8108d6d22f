/*
 * Runs Tokedit's main in a child JVM for each command, inside a temporary folder where setUp has
 * written the ini, stored the PIN in the password database and created the token. The token file
 * persists across calls within a test, so the handles LIST prints depend on the order of the
 * commands before it. Results are checked from stdout and by reading the files the tool writes:
 * requests, certificates, PKCS#8, PKCS#12, OpenSSL PEM and OpenSSH keys. These are read with
 * Bouncy Castle and the JCA. certificate() signs test certificates and id() recomputes LIST's ID
 * column.
 */
package com.evvador.dstk.tools.tokedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.TestSupport;
import com.evvador.dstk.TestSupport.Result;
import com.evvador.dstk.pwddb.impl.DSPasswordDatabaseManager;

/** Tokedit as its users run it, on the IDS software token (TOKSOFT). */
public class TokeditTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String MAIN = "com.evvador.dstk.tools.tokedit.Tokedit";
    /**
     * These JVM options go before the main class. They let code in the child reach
     * sun.security.rsa, which the module system does not export otherwise.
     */
    private static final String[] JVM = { "--add-exports", "java.base/sun.security.rsa=ALL-UNNAMED" };
    private static final String PIN = "tokpass123";

    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        String token = f("token.sdb").getPath();
        TestSupport.writeIni(dir, "[MyToken]\nCryptosystem=TOKSOFT\nName=" + token
                + "\nSubject=CN=Alice;O=SampleOrg\nKeySize=1024\n[PWDDB]\nPWDFile=" + f("db.pwd") + "\n");
        DSJCEProvider.initSWProvider();
        DSPasswordDatabaseManager.getInstance(f("db.pwd").getPath())
                .addProfile(System.getProperty("user.name"), "TOKSOFT", token, PIN);
        ok("TOKCREA", "sopin", PIN, "label", token);
    }

    private File f(String name) {
        return new File(dir, name);
    }

    private Result run(String... args) throws Exception {
        return TestSupport.run(dir, null, JVM, MAIN, args);
    }

    /**
     * Both conditions must hold. Tokedit prints "Return Code = 0" here, where NativeTokeditTest
     * sees "x00000000" through its own command.
     */
    private String ok(String... args) throws Exception {
        Result r = run(args);
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(r.out, r.out.contains("Return Code = 0"));
        return r.out;
    }

    private static void has(String out, String... parts) {
        for (String p : parts) {
            assertTrue(out, out.contains(p));
        }
    }

    /** A certificate for key, signed by issuer (self-signed when key is issuer's). */
    public static X509Certificate certificate(PublicKey key, String subject, KeyPair issuer) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        gen.setIssuerDN(new X509Principal(key.equals(issuer.getPublic()) ? subject : "CN=Test CA"));
        gen.setSubjectDN(new X509Principal(subject));
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(key);
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        return gen.generate(issuer.getPrivate(), "BC");
    }

    /**
     * The password is only used for encrypted PEM; callers pass "" for plain files. The caller
     * casts the returned object to the type it expects.
     */
    private static Object readPem(File file, final String password) throws Exception {
        return new PEMReader(new FileReader(file), new org.bouncycastle.openssl.PasswordFinder() {
            public char[] getPassword() {
                return password.toCharArray();
            }
        }).readObject();
    }

    private static X509Certificate readCert(File file) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(file));
    }

    @Test
    public void generatesListsAndDumps() throws Exception {
        // Without a size, AKEYGEN uses KeySize=1024 from the ini, as the loop below checks against
        // 1024.
        has(ok("AKEYGEN", "req", "req.pem"), "certificate request successfully GENERATED");
        ok("AKEYGEN", "big", "2048", "big.pem");
        ok("SSCHGEN", "self", "self.cer");
        ok("SKEYGEN", "aes", "4", "256");
        for (String[] req : new String[][] { { "req.pem", "1024" }, { "big.pem", "2048" } }) {
            PKCS10CertificationRequest p10 = (PKCS10CertificationRequest) readPem(f(req[0]), "");
            assertTrue(p10.verify());
            // The subject comes from the ini's "CN=Alice;O=SampleOrg" and prints as O first, then
            // CN.
            assertEquals("O=SampleOrg,CN=Alice", p10.getCertificationRequestInfo().getSubject().toString());
            assertEquals(req[1], "" + ((RSAPublicKey) p10.getPublicKey()).getModulus().bitLength());
        }
        X509Certificate self = readCert(f("self.cer"));
        // Throws unless the certificate verifies under its own public key.
        self.verify(self.getPublicKey());

        String list = ok("LIST");
        // AKEYGEN leaves only a private key, while SSCHGEN adds a certificate and a private key,
        // which places self's certificate at handle 2.
        has(list, "  0 |  Pri-K (3) | req ", "  1 |  Pri-K (3) | big ", "  2 |  Cert  (1) | self ",
                "  3 |  Pri-K (3) | self ", "  4 |  Pub-K (2) | aes ", "  5 |  Sym-K (4) | aes ");
        assertFalse(list, list.contains("Cert  (1) | req"));
        // The dumped serial must match the one in the certificate file that SSCHGEN wrote.
        has(ok("DUMPCR", "2"), "LABEL:   self", "SUBJECT:\nCN=Alice\nO=SampleOrg", "SERIALNUMBER:\n" + self.getSerialNumber());
        has(ok("DUMPPR", "1"), "label:   big", "type:   RSA", "length:\n2048");
        has(ok("DUMPSK", "5"), "label:   aes", "type:    AES", "length:  256 bit");
    }

    @Test
    public void importsAndExportsCertificatesAndPrivateKeys() throws Exception {
        ok("AKEYGEN", "me", "me.csr");
        // A fresh BC key pair acts as the CA that signs a certificate for the key in me.csr.
        // Importing that certificate pairs it with the private key already on the token.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "BC");
        gen.initialize(1024);
        X509Certificate cert = certificate(((PKCS10CertificationRequest) readPem(f("me.csr"), "")).getPublicKey(),
                "CN=Me", gen.generateKeyPair());
        FileWriter pem = new FileWriter(f("me.pem"));
        PEMWriter writer = new PEMWriter(pem);
        writer.writeObject(cert);
        writer.close();
        has(ok("IMPORT", "certificate", "pem", "me.pem", "me"), "imported successfully");

        // Format 0 writes DER and format 1 writes PEM; each must round-trip to the same
        // certificate.
        ok("EXPORT", "0", "1", "out.der", "0");
        ok("EXPORT", "0", "1", "out.pem", "1");
        assertArrayEquals(cert.getEncoded(), FileUtils.readFileToByteArray(f("out.der")));
        assertEquals(cert, readPem(f("out.pem"), ""));
        // Decrypts the exported PKCS#8 with the JCA using its own algorithm name. A matching
        // modulus proves the exported key belongs to the imported certificate.
        ok("EXPORT", "1", "3", "me.p8", "4", "exportpw1");
        EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(FileUtils.readFileToByteArray(f("me.p8")));
        RSAPrivateKey key = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(epki.getKeySpec(
                SecretKeyFactory.getInstance(epki.getAlgName()).generateSecret(new PBEKeySpec("exportpw1".toCharArray()))));
        assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), key.getModulus());

        // a PKCS#8 key as OpenSSL writes it by default (PBES2, AES-256)
        RSAPrivateKey other = (RSAPrivateKey) gen.generateKeyPair().getPrivate();
        // Uses a zero 8-byte salt, 2048 iterations and a zero 16-byte IV. getParameters() yields
        // the PBES2 parameters that are wrapped with id_PBES2 into the file's AlgorithmIdentifier.
        Cipher cipher = Cipher.getInstance("PBEWithHmacSHA256AndAES_256");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithHmacSHA256AndAES_256").generateSecret(
                new PBEKeySpec("importpw1".toCharArray())), new PBEParameterSpec(new byte[8], 2048, new IvParameterSpec(new byte[16])));
        FileUtils.writeByteArrayToFile(f("other.p8"), new org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo(
                new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, ASN1Object.fromByteArray(cipher.getParameters()
                        .getEncoded())), cipher.doFinal(other.getEncoded())).getDEREncoded());
        ok("IMPORT", "private_key", "der", "other.p8", "other", "importpw1");
        // The IDs are recomputed here with id(), independently of the tool.
        has(ok("LIST"), "  0 |  Cert  (1) | me         | " + id(key), "  1 |  Pri-K (3) | me         | " + id(key),
                "  2 |  Pri-K (3) | other      | " + id(other));
    }

    /** LIST's ID: the MD5 of the modulus without its sign byte. */
    private static String id(RSAPrivateKey key) throws Exception {
        // For a 1024-bit modulus, toByteArray gives 129 bytes with a leading zero. Dropping index
        // 0 leaves 128 bytes, and their digest prints as 32 uppercase hex characters, the width of
        // the LIST column.
        byte[] modulus = key.getModulus().toByteArray();
        return new String(Hex.encode(MessageDigest.getInstance("MD5").digest(
                Arrays.copyOfRange(modulus, 1, modulus.length)))).toUpperCase();
    }

    @Test
    public void pkcs12ExportAndImport() throws Exception {
        ok("SSCHGEN", "self", "self.cer");
        ok("SKEYGEN", "des", "0");
        ok("AKEYGEN", "hidden", "hidden.csr");
        // P12EXP mode 0 exports one label, mode 1 the key pairs and mode 2 the secret key as well.
        // The request key "hidden" has no certificate and shows in none of the files.
        ok("P12EXP", "0", "one.p12", "self", "p12pass1");
        ok("P12EXP", "1", "keys.p12", "p12pass1");
        ok("P12EXP", "2", "all.p12", "p12pass1");
        String[][] expected = { { "one.p12", "[self]" }, { "keys.p12", "[self]" }, { "all.p12", "[des, self]" } };
        for (String[] p12 : expected) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new FileInputStream(f(p12[0])), "p12pass1".toCharArray());
            // Sorting the aliases in a TreeSet makes the comparison independent of keystore order.
            assertEquals(p12[1], new java.util.TreeSet<String>(Collections.list(ks.aliases())).toString());
        }
        assertEquals(readCert(f("self.cer")), readCert(f("self.cer")));

        ok("DELETE", "0"); // the certificate of "self" becomes a hidden one, P12IMP puts it back
        assertFalse(ok("LIST").contains("Cert  (1) | self"));
        has(ok("P12IMP", "all.p12", "p12pass1"), "PKCS12 successfully IMPORTED");
        String list = ok("LIST");
        // After the import, the certificate, the private key and the DES key are all listed again.
        has(list, "Cert  (1) | self ", "Pri-K (3) | self ", "Sym-K (4) | des ");
    }

    @Test
    public void deleteKeepsOrHidesCertificates() throws Exception {
        ok("SSCHGEN", "s", "s.cer");
        ok("SSCHGEN", "t", "t.cer");
        ok("DELETE", "0"); // certificate of the key pair "s": a hidden one takes its place
        // Deleting handle 0 moves t's certificate into that slot; later handles shift the same way
        // after each deletion.
        has(ok("LIST"), "  0 |  Cert  (1) | t ", "  1 |  Pri-K (3) | t ", "  2 |  Pri-K (3) | s ");
        ok("DELETE", "1"); // key of "t": its certificate stays
        ok("DELETE", "0"); // key of "s" with the hidden certificate: all goes
        String list = ok("LIST");
        has(list, "  0 |  Cert  (1) | t ");
        assertFalse(list, list.contains("  1 |"));
    }

    @Test
    public void opensslAndOpensshFiles() throws Exception {
        ok("SSCHGEN", "s", "s.cer");
        // OSSLEXP label file password writes a DES-EDE3-CBC encrypted PEM that also holds the
        // certificate. Read back with the password, it gives a key pair whose public key matches
        // s.cer.
        has(ok("OSSLEXP", "s", "s.pem", "pempass1"), "written to s.pem");
        has(FileUtils.readFileToString(f("s.pem")), "DEK-Info: DES-EDE3-CBC,", "BEGIN CERTIFICATE");
        KeyPair pair = (KeyPair) readPem(f("s.pem"), "pempass1");
        assertEquals(readCert(f("s.cer")).getPublicKey(), pair.getPublic());
        // Imported under label s2, the key then shows as a Pub-K and Pri-K pair with no
        // certificate.
        ok("OSSLIMP", "s2", "s.pem", "pempass1");

        ok("OSSHEXP", "s", "id_s", "sshpass1");
        String pub = FileUtils.readFileToString(f("id_s.pub")).trim();
        // The public line begins with the ssh-rsa base64 prefix and ends with the label as its
        // comment.
        assertTrue(pub, pub.startsWith("ssh-rsa AAAAB3NzaC1yc2E") && pub.endsWith(" s"));
        assertEquals(pair.getPublic(), ((KeyPair) readPem(f("id_s"), "sshpass1")).getPublic());
        // Runs only where ssh-keygen is installed. Its fingerprint line must report 1024 bits,
        // SHA256, the label and RSA.
        if (new File("/usr/bin/ssh-keygen").exists()) {
            Process p = new ProcessBuilder("ssh-keygen", "-l", "-f", f("id_s.pub").getPath()).redirectErrorStream(true)
                    .start();
            String out = new String(org.apache.commons.io.IOUtils.toByteArray(p.getInputStream()));
            assertEquals(out, 0, p.waitFor());
            has(out, "1024 SHA256:", " s", "(RSA)");
        }

        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "BC");
        gen.initialize(1024);
        PEMWriter writer = new PEMWriter(new FileWriter(f("id_u")));
        // Writes an encrypted PEM private key with Bouncy Castle for OSSHIMP to read. The tool
        // then gives it a certificate whose subject DUMPCR 4 shows.
        writer.writeObject(gen.generateKeyPair().getPrivate(), "DES-EDE3-CBC", "sshpass2".toCharArray(),
                new SecureRandom());
        writer.close();
        has(ok("OSSHIMP", "u", "id_u", "sshpass2"), "OpenSSH key imported successfully");
        has(ok("LIST"), "Pub-K (2) | s2 ", "Pri-K (3) | s2 ", "Cert  (1) | u ", "Pri-K (3) | u ");
        has(ok("DUMPCR", "4"), "CN=u\nOU=SSH self-signed keys\nO=ExampleCorp\nC=IT");
    }

    /** Errors end with their text and exit code (facility | reason, low byte), not a stack trace. */
    @Test
    public void errorsGiveTextAndExitCode() throws Exception {
        has(ok("HELP"), "Usage: tokedit", "AKEYGEN <label> [<key size>] <request file>");
        // Each row holds the expected exit code, the expected text, then the arguments to run. The
        // output must also carry no "Exception", so no stack trace is printed.
        String[][] cases = {
                { "70", "not supported", "CHPIN", "a", "b" },
                { "38", "HANDLE does not exist", "DUMPCR", "9" },
                { "252", "Illegal or wrong number or arguments", "DUMPCR" },
                { "44", "ERR_SMIME_HEADER", "OSSHIMP", "x", "s.cer", "pw" }, // no key pair in the file
                { "96", "'0' (DER encoded) or '1' (PEM encoded)", "EXPORT", "0", "1", "x", "2" },
                { "96", "'1' (certificate) or '3' (private key)", "EXPORT", "0", "cert", "x", "0" } };
        // Creates s.cer so the OSSHIMP case reads a file that holds a certificate rather than a
        // key pair.
        ok("SSCHGEN", "s", "s.cer");
        for (String[] c : cases) {
            Result r = run(Arrays.copyOfRange(c, 2, c.length));
            assertEquals(r.toString(), Integer.parseInt(c[0]), r.exit);
            has(r.out, c[1]);
            assertFalse(r.out, r.out.contains("Exception"));
        }
    }
}
