/*
 * Runs the CRL downloader tool in a child process against four loopback endpoints and checks which
 * CRLs it stores in the CDB's crl folder. setUp makes a CA, writes the ini and the CDB, and starts
 * an HTTP and an HTTPS server that both return whatever the served field holds when the request
 * arrives. It also starts an in-memory LDAP directory with a plain and an LDAPS listener, which
 * holds one fixed CRL, and writes crldp.ini with one URL per endpoint. Each test sets served
 * before calling download, then reads the stored files back by their hash-plus-index names.
 * tearDown stops all three servers.
 */
package com.evvador.dstk.tools.crledit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.TestSupport;
import com.evvador.dstk.crl.TestPki;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

public class DSCRLDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestPki ca;
    /**
     * Written by the test thread and read on the servers' handler threads, so it is volatile. Set
     * it before any download that reaches Web or SecureWeb, because the handler sends its length
     * and bytes as they stand.
     */
    private volatile byte[] served;
    /**
     * CRL number 2, placed once in the directory entry; every LDAP and LDAPS download is compared
     * against these exact bytes.
     */
    private byte[] inLdap;
    private HttpServer http;
    private HttpsServer https;
    private InMemoryDirectoryServer ldap;
    private File crls;

    /**
     * The CDB holds the CA; crldp.ini names its CRL on loopback HTTP and HTTPS servers and on an in-memory
     * LDAP server with an LDAPS listener, both TLS servers showing a "localhost" certificate of that CA.
     */
    @Before
    public void setUp() throws Exception {
        File dir = tmp.getRoot();
        ca = new TestPki("CN=CA,O=X");
        // The CA certificate goes in the CDB folder; storesOnlyValidNewerCrls expects CRLs to be
        // checked against this CA.
        TestPki.write(new File(tmp.newFolder("cdb"), "ca.der"), ca.cert.getEncoded());
        TestSupport.writeIni(dir, "[CDB]\nCDBName=" + dir + "/cdb\n[PWDDB]\nPWDFile=" + dir + "/db.pwd\n");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // The TLS key entry chains a "localhost" leaf, issued by the test CA, to the CA itself.
        // The leaf's name matches the host used in the SecureWeb and SecureDir URLs.
        ks.setKeyEntry("srv", ca.key.getPrivate(), "pw".toCharArray(),
                new Certificate[] { ca.issue("localhost", "http://localhost/"), ca.cert });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "pw".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the platform defaults; this context
        // only plays the server side of HTTPS and LDAPS.
        tls.init(kmf.getKeyManagers(), null, null);
        // One handler serves both the HTTP and the HTTPS server: any path gets status 200, and the
        // current served array gives both the body and the Content-Length.
        HttpHandler crl = ex -> {
            ex.sendResponseHeaders(200, served.length);
            ex.getResponseBody().write(served);
            ex.close();
        };
        // Port 0 lets the OS pick a free port; the actual port is read back through getAddress()
        // when crldp.ini is written.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", crl);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", crl);
        https.start();
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=X");
        // With the schema cleared, the entries below may use the cRLDistributionPoint class and
        // the ";binary" attribute option without any schema check.
        cfg.setSchema(null);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", lo, 0, null),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", lo, 0, tls.getServerSocketFactory(), null));
        ldap = new InMemoryDirectoryServer(cfg);
        ldap.add(new Entry("o=X", new Attribute("objectClass", "organization")));
        ldap.add(new Entry("cn=CA,o=X", new Attribute("objectClass", "cRLDistributionPoint"),
                new Attribute("certificateRevocationList;binary", inLdap = ca.crl(2))));
        ldap.startListening();
        // LDAP URL tail shared by Dir and SecureDir: the entry DN, then after "?" the attribute to
        // fetch.
        String entry = "/cn=CA,o=X?certificateRevocationList;binary\n";
        new File(dir, "cdb/cfg").mkdir();
        TestPki.write(new File(dir, "cdb/cfg/crldp.ini"), ("[CRLDP]\nWeb=http://127.0.0.1:" + http.getAddress().getPort()
                + "/ca.crl\nDir=ldap://127.0.0.1:" + ldap.getListenPort("ldap") + entry
                + "SecureWeb=https://localhost:" + https.getAddress().getPort() + "/ca.crl\n"
                + "SecureDir=ldaps://localhost:" + ldap.getListenPort("ldaps") + entry).getBytes("UTF-8"));
        crls = new File(dir, "cdb/crl");
    }

    @After
    public void tearDown() {
        http.stop(0);
        https.stop(0);
        ldap.shutDown(true);
    }

    /**
     * Puts --download-dp before the point names. With no names the tool fetches every point, as
     * downloadsNamedAndAllDps checks. Only the child's standard output is returned.
     */
    private String download(String... names) throws Exception {
        String[] args = new String[names.length + 1];
        args[0] = "--download-dp";
        System.arraycopy(names, 0, args, 1, names.length);
        return TestSupport.run(tmp.getRoot(), null, DSCRLDownloader.class.getName(), args).out;
    }

    /**
     * Stored files are named by the hex SHA-1 of the CA's DER-encoded subject, then "." and an
     * index. For example, <hash>.0 is the first CRL stored and <hash>.1 the next.
     */
    private byte[] stored(int n) throws Exception {
        String hash = new String(Hex.encode(MessageDigest.getInstance("SHA-1").digest(
                ca.cert.getSubjectX500Principal().getEncoded())));
        return Files.readAllBytes(new File(crls, hash + "." + n).toPath());
    }

    @Test
    public void downloadsNamedAndAllDps() throws Exception {
        served = ca.crl(1);
        // The name "web" in lower case still selects the Web point, whose CRL number 1 is stored
        // as index 0.
        String out = download("web");
        assertTrue(out, out.contains("Download http://127.0.0.1:"));
        assertArrayEquals(served, stored(0));
        // With no names every point is tried. The Web CRL is already stored, so only the directory
        // CRL, number 2, adds a second file, and the total stays at two.
        out = download();
        assertTrue(out, out.contains("Download ldap://127.0.0.1:"));
        assertArrayEquals(inLdap, stored(1));
        assertEquals(2, crls.list().length);
    }

    /** Only a CRL signed by its CA in the CDB and newer by CRL number is stored. */
    @Test
    public void storesOnlyValidNewerCrls() throws Exception {
        // The directory CRL, number 2, is stored first as index 0.
        download("Dir");
        // Same subject name but a new key, so the signature does not verify against the CDB's CA;
        // nothing is stored despite the high number 9.
        served = new TestPki("CN=CA,O=X").crl(9);
        download("Web");
        // Number 1 is older than the stored number 2, so it is dropped.
        served = ca.crl(1);
        download("Web");
        assertEquals(1, crls.list().length);
        // Number 3 beats the stored 2 and is written as the next index, 1.
        served = ca.crl(3);
        download("Web");
        assertArrayEquals(served, stored(1));
    }

    /** ldaps puts the provider "IAIK" (BouncyCastle's CRLs) first: the issuer is still found. */
    @Test
    public void downloadsOverHttpsAndLdaps() throws Exception {
        served = ca.crl(1);
        // The HTTPS server presents the localhost certificate, and the CRL it serves is stored
        // like one fetched over plain HTTP.
        String out = download("SecureWeb");
        assertTrue(out, out.contains("Download https://localhost:"));
        assertArrayEquals(served, stored(0));
        download("SecureDir");
        assertArrayEquals(inLdap, stored(1));
    }
}
