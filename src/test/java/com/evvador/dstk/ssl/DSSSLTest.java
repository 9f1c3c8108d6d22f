/*
 * Tests the toolkit's SSL socket, URL-connection, key-manager and trust-manager factories against
 * TLS servers on the loopback address. setUp runs once. It loads a configuration, initialises
 * DSJSSEProvider and builds two self-signed CAs. It writes only the first CA into the CDB folder,
 * stores "server" and "client" key entries signed by that CA in ssl.jks, and registers the
 * keystore's password. Each test then rewrites the configuration with its own [SSL] lines before
 * it builds the objects under test. serverStandIn and rogueStandIn are plain JSSE contexts that
 * serve only the server side, so what is checked is mostly the toolkit's client behaviour.
 */
package com.evvador.dstk.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.TestSupport;
import com.evvador.dstk.datamanager.DSCertStoreParameters;
import com.evvador.dstk.pwddb.impl.DSPasswordDatabaseManager;
import com.evvador.dstk.ssl.engine.DSKeyManagerFactoryClientEngineImpl;
import com.evvador.dstk.ssl.engine.DSKeyManagerFactoryServerEngineImpl;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The SSL jobs against TLS servers on loopback: a CA in the CDB issues "localhost" (server) and
 * "client" certificates, kept in a JKS named in [SSL]; a second CA, not in the CDB, issues "rogue".
 */
public class DSSSLTest {

    /**
     * One folder for the whole class, created before setUp runs. The CDB, keystore, password file,
     * peer log and peer files therefore persist from one test to the next.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Root of the class-wide temporary folder. It is set at the start of setUp, before the first
     * config call uses it.
     */
    static File dir;
    /**
     * serverStandIn is built while the keystore holds only the "server" entry. rogueStandIn holds
     * a key whose issuer is never written to the CDB.
     */
    static SSLContext serverStandIn, rogueStandIn;
    /**
     * Written into [HTTP]SSLCipherSuites by every config call. The strict-factory test asserts
     * that the negotiated suite equals it. It is an ECDHE_RSA suite, so it matches the RSA keys
     * from keys().
     */
    static final String SUITE = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";

    /**
     * Builds the ini from fixed [CDB], [PWDDB], [HTTP] and [SSL] sections and appends ssl at the
     * end of [SSL]. Each extra line in ssl must therefore end with "\n"; pass "" for the defaults.
     */
    static void config(String ssl) throws Exception {
        // The singleton is reset before getInstance so that the file just written is loaded.
        // Without the reset, the previous test's settings could still apply.
        DSConfig.resetInstance();
        DSConfig.getInstance(TestSupport.writeIni(dir, "[CDB]\nCDBName=" + dir + "/cdb\nType=Dir\n[PWDDB]\nPWDFile="
                + dir + "/db.pwd\nType=v3\n[HTTP]\nSSLCipherSuites=" + SUITE + "\n[SSL]\nCryptoSystem=JKS\nTokenName="
                + dir + "/ssl.jks\n" + ssl).getPath());
    }

    /**
     * 1024-bit keys keep the five generations in setUp fast. They still suit the RSA-signed suite
     * in SUITE.
     */
    static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    /**
     * When ca is null the certificate is self-signed: the issuer DN repeats the subject and the
     * caller passes the subject's own pair as caKeys. The validity runs from one minute before now
     * to 86400000 ms (24 h) after. The serial comes from nanoTime, so certificates issued in a row
     * get different serials.
     */
    static X509Certificate issue(String cn, KeyPair subject, X509Certificate ca, KeyPair caKeys) throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        g.setSubjectDN(new X500Principal("CN=" + cn));
        g.setIssuerDN(ca == null ? new X500Principal("CN=" + cn) : ca.getSubjectX500Principal());
        g.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        g.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
        g.setPublicKey(subject.getPublic());
        g.setSignatureAlgorithm("SHA256WithRSAEncryption");
        // Signs with caKeys' private key through the provider registered as "BC" (Bouncy Castle).
        return g.generate(caKeys.getPrivate(), "BC");
    }

    /**
     * A null trust-manager array makes SSLContext.init search the installed factories for the
     * defaults, and a null SecureRandom uses the default source.
     */
    static SSLContext context(KeyManager[] km, TrustManager[] tm) throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(km, tm, null);
        return ctx;
    }

    /**
     * SunX509 takes a single password for the store and all its keys. Every entry in setUp is
     * therefore stored under "storepass".
     */
    static SSLContext standIn(KeyStore ks) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "storepass".toCharArray());
        return context(kmf.getKeyManagers(), null);
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // dir must be set before config, which writes the ini into it and names paths under it.
        dir = tmp.getRoot();
        // Creates the CDB folder tree named by [CDB]CDBName before any configuration is loaded.
        new File(dir, "cdb/cfg").mkdirs();
        config("");
        // The DSPKIX_* algorithm names requested later through the standard getInstance calls must
        // be resolvable by then. This is the only provider setup in the class.
        DSJSSEProvider.init();
        KeyPair caKeys = keys(), srvKeys = keys(), cliKeys = keys(), rogueCaKeys = keys(), rogueKeys = keys();
        X509Certificate ca = issue("DSTK Test CA", caKeys, null, caKeys);
        X509Certificate rogueCa = issue("Rogue CA", rogueCaKeys, null, rogueCaKeys);
        // Only the test CA goes into the CDB, DER-encoded. The rogue CA is never written, and that
        // is why chains ending in it fail validation.
        Files.write(new File(dir, "cdb/ca.cer").toPath(), ca.getEncoded());
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        char[] pw = "storepass".toCharArray();
        // The chain is sent leaf first, then the CA. The peer-log regex in the first test expects
        // exactly that pair, in that order.
        ks.setKeyEntry("server", srvKeys.getPrivate(), pw, new X509Certificate[] { issue("localhost", srvKeys, ca, caKeys), ca });
        serverStandIn = standIn(ks);
        // Added after serverStandIn is built, so ssl.jks ends up with both "server" and "client"
        // while the server context offers only "server".
        ks.setKeyEntry("client", cliKeys.getPrivate(), pw, new X509Certificate[] { issue("client", cliKeys, ca, caKeys), ca });
        FileOutputStream out = new FileOutputStream(new File(dir, "ssl.jks"));
        ks.store(out, pw);
        out.close();
        KeyStore rogue = KeyStore.getInstance("JKS");
        rogue.load(null, null);
        // The rogue chain has one certificate and still names localhost. Only its unknown issuer
        // sets it apart from the good server.
        rogue.setKeyEntry("rogue", rogueKeys.getPrivate(), pw, new X509Certificate[] { issue("localhost", rogueKeys, rogueCa, rogueCaKeys) });
        rogueStandIn = standIn(rogue);
        // Records the ssl.jks path and its password "storepass" in the password database named in
        // [PWDDB].
        DSPasswordDatabaseManager.getInstance().addProfile(null, "JKS", dir + "/ssl.jks", "storepass");
    }

    /**
     * A server on loopback that answers every connection with "hello" and keeps the subject of
     * the client certificate (if any) in peer[0].
     */
    static int serve(SSLContext ctx, boolean needClientAuth, final String[] peer) throws Exception {
        // Port 0 picks a free ephemeral port, the backlog is 5, and the socket binds to loopback
        // only. Each call therefore gets its own port and its own accept thread.
        final SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5,
                InetAddress.getLoopbackAddress());
        // With needClientAuth set, a client that sends no certificate fails the handshake. That
        // failure is caught below, and the loop goes on to the next connection.
        ss.setNeedClientAuth(needClientAuth);
        Thread t = new Thread() {
            public void run() {
                // Runs for the life of the JVM. Failed handshakes only end the current connection.
                while (true) {
                    try (SSLSocket s = (SSLSocket) ss.accept()) {
                        if (peer != null) {
                            // getSession runs the handshake. When the client sent no certificate,
                            // getPeerCertificates throws an IOException, so callers pass a peer
                            // array only together with needClientAuth. peer[0] is set before
                            // "hello" is written, so a client that has read the line can also read
                            // peer[0].
                            peer[0] = ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectDN().getName();
                        }
                        s.getOutputStream().write("hello\n".getBytes());
                    } catch (IOException e) {
                        // the client refused this server: wait for the next one
                    }
                }
            }
        };
        // A daemon thread, so the endless accept loop does not keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    /**
     * On a fresh SSLSocket the first read triggers the handshake, so a refused server shows up
     * here as an IOException. The finally block closes the socket in both cases.
     */
    static String hello(Socket s) throws IOException {
        try {
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        } finally {
            s.close();
        }
    }

    static List<String> lines(File f) throws IOException {
        return Files.readAllLines(f.toPath());
    }

    @Test
    public void socketFactoryTrustsCdbChainsOnlyAndLogsPeers() throws Exception {
        File log = new File(dir, "peers.log");
        File peers = new File(dir, "peers");
        config("PeerLog=" + log + "\nPeerDir=" + peers + "\n");
        int good = serve(serverStandIn, false, null);
        int rogue = serve(rogueStandIn, false, null);
        // The folder is shared across tests, so the log may already hold lines. All later indexes
        // are offset by this count.
        int before = log.exists() ? lines(log).size() : 0;

        assertEquals("hello", hello(DSSSLSocketFactory.getDefault().createSocket("localhost", good)));
        List<String> l = lines(log);
        // Pins the line layout: a 10-character date, an 8-character time, the word unknown, the
        // quoted chain (leaf then CA, each as a PeerDir file name and subject), the status
        // 0X00000000 and the message.
        assertTrue(l.get(before), l.get(before).matches("[0-9/]{10} [0-9:]{8},unknown,\"\\[\\w+\\.cer:CN=localhost "
                + "\\w+\\.cer:CN=DSTK Test CA\\]\",0X00000000:Certificate chain successfully validated\\."));
        // One file per certificate of the two-certificate chain. Both file names must appear in
        // the log line.
        String[] cers = peers.list();
        assertEquals(2, cers.length);
        assertTrue(l.get(before).contains(cers[0]) && l.get(before).contains(cers[1]));
        // Each saved certificate is PEM text, not DER.
        assertTrue(new String(Files.readAllBytes(new File(peers, cers[0]).toPath())).startsWith("-----BEGIN CERTIFICATE-----"));

        try {
            // The handshake with the rogue server fails, either in createSocket or in the first
            // read inside hello.
            hello(DSSSLSocketFactory.getDefault().createSocket("localhost", rogue));
            fail("server outside the CDB accepted");
        } catch (IOException expected) {
        }
        l = lines(log);
        // The refused chain is still logged as one more line. Its status code differs from
        // 0X00000000.
        assertEquals(before + 2, l.size());
        assertTrue(l.get(before + 1), l.get(before + 1).contains(":CN=localhost]\",0X"));
        assertFalse(l.get(before + 1).contains("0X00000000"));
        // The rogue chain adds one file: the 2 from before plus 1 makes 3.
        assertEquals(3, peers.list().length);

        // without PeerLog and PeerDir nothing more is written
        for (File f : peers.listFiles()) {
            // Empties PeerDir so that the check below can expect zero files.
            f.delete();
        }
        config("");
        int fresh = serve(serverStandIn, false, null); // another port: no session to resume
        assertEquals("hello", hello(DSSSLSocketFactory.getDefault().createSocket("localhost", fresh)));
        // With PeerLog and PeerDir gone from [SSL], the earlier log file stays at the same length.
        assertEquals(before + 2, lines(log).size());
        assertEquals(0, peers.list().length);
    }

    @Test
    public void urlConnectionFactoryReadsHttpsPageAndChecksAllowedHost() throws Exception {
        config("");
        // Backlog 0 lets the HTTP server use its default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverStandIn));
        server.createContext("/", ex -> {
            // Content length 4 matches the four bytes of "page".
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("page".getBytes());
            ex.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            // The second argument is a host pattern; the escaped dots on the next call show that
            // it is a regular expression.
            assertEquals("page", read("https://localhost:" + port + "/", "localhost"));
            // the certificate names localhost: for 127.0.0.1 the allowed-host pattern decides
            assertEquals("page", read("https://127.0.0.1:" + port + "/", "127\\.0\\.0\\.1"));
            try {
                read("https://127.0.0.1:" + port + "/", "localhost");
                fail("host outside the allowed pattern accepted");
            } catch (IOException expected) {
                // The refusal message names the host that failed the pattern.
                assertTrue(expected.getMessage(), expected.getMessage().contains("127.0.0.1"));
            }
        } finally {
            // Inside finally, so the server stops even when an assertion fails. A delay of 0 stops
            // it at once.
            server.stop(0);
        }
    }

    /**
     * Reads only the first line of the response body. Any TLS or host refusal surfaces from
     * getInputStream as an IOException.
     */
    static String read(String url, String allowed) throws Exception {
        return new BufferedReader(new InputStreamReader(DSUrlConnectionFactory.getInstance(url, allowed).getInputStream()))
                .readLine();
    }

    /**
     * No keystore or password is passed to init. In these tests the keys follow the [SSL] settings
     * in force at the time of the call, which is why each test calls config first.
     */
    static KeyManager[] dsKeys(String alg) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(alg);
        kmf.init(null, null);
        return kmf.getKeyManagers();
    }

    /**
     * Passes the toolkit's parameters object through the standard ManagerFactoryParameters form of
     * init.
     */
    static TrustManager[] dsTrust(String alg, DSManagerFactoryParameters params) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(alg);
        tmf.init(params);
        return tmf.getTrustManagers();
    }

    @Test
    public void pkixFactoriesAuthenticateBothSidesFromConfiguredJks() throws Exception {
        System.setProperty("dstk.server_key_map.file", "/com/evvador/dstk/ssl/server-key-map.properties");
        // KeyID selects the alias for the server managers built on the next line, before the
        // configuration changes again.
        config("KeyID=server\n");
        String[] peer = new String[1];
        // The server side passes no expected host (null) and port -1, and needs a client
        // certificate, whose subject lands in peer[0].
        int port = serve(context(dsKeys("DSPKIX_SERVER"), dsTrust("DSPKIX_SERVER", new DSManagerFactoryParameters(null, null, null, -1))), true, peer);

        // the client has no KeyID: its alias comes from the server key map (LOCALHOST=client)
        config("");
        // Built under a configuration with no KeyID, so the alias must come from the mapping named
        // by the system property set above.
        KeyManager[] clientKeys = dsKeys("DSPKIX_CLIENT");
        // The expected host and port go into the trust parameters. That host is compared with the
        // server's CN below.
        SSLSocket s = (SSLSocket) context(clientKeys, dsTrust("DSPKIX_CLIENT", new DSManagerFactoryParameters(null, null, "localhost", port)))
                .getSocketFactory().createSocket("localhost", port);
        // An explicit handshake, so the session holds the peer chain before any data is read.
        s.startHandshake();
        assertEquals("CN=localhost", ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectDN().getName());
        assertEquals("hello", hello(s));
        // The server thread sets peer[0] before it writes the line, so after hello returns the
        // value is in place.
        assertEquals("CN=client", peer[0]);

        // ServerHostMatch: a server whose CN is not the expected host name is refused
        try {
            // Same client keys and same server. Only the expected host in the trust parameters
            // differs.
            hello(context(clientKeys, dsTrust("DSPKIX_CLIENT", new DSManagerFactoryParameters(null, null, "otherhost", port)))
                    .getSocketFactory().createSocket("localhost", port));
            fail("CN localhost accepted for otherhost");
        } catch (IOException expected) {
        }

        // serverAuth=false: a server outside the CDB is accepted
        int rogue = serve(rogueStandIn, false, null);
        // Set after the rogue server starts but before the trust managers are built, which read
        // it.
        config("serverAuth=false\n");
        // A null key-manager array means the client offers no certificate, which the rogue server
        // does not ask for.
        assertEquals("hello", hello(context(null, dsTrust("DSPKIX_CLIENT", new DSManagerFactoryParameters(DSCertStoreParameters.getDefault(), true)))
                .getSocketFactory().createSocket("localhost", rogue)));
    }

    @Test
    public void engineKeyManagersChooseConfiguredAliasesInSslEngineHandshake() throws Exception {
        // Each SPI's engineInit runs right after its own config call, so the server engine gets
        // KeyID=server and the client engine gets KeyID=client.
        config("KeyID=server\n");
        DSKeyManagerFactoryServerEngineImpl serverKeys = new DSKeyManagerFactoryServerEngineImpl();
        serverKeys.engineInit(null, null);
        SSLEngine server = context(serverKeys.engineGetKeyManagers(), dsTrust("DSPKIX_SERVER", new DSManagerFactoryParameters(null, null, null, -1)))
                .createSSLEngine();
        // Server mode and required client auth must be set before beginHandshake.
        server.setUseClientMode(false);
        server.setNeedClientAuth(true);
        config("KeyID=client\n");
        DSKeyManagerFactoryClientEngineImpl clientKeys = new DSKeyManagerFactoryClientEngineImpl();
        clientKeys.engineInit(null, null);
        SSLEngine client = context(clientKeys.engineGetKeyManagers(), dsTrust("DSPKIX_CLIENT", new DSManagerFactoryParameters(null, null, "localhost", 0)))
                .createSSLEngine("localhost", 0);
        client.setUseClientMode(true);

        // c2s carries client output to the server and s2c the reverse. Both stay in write mode
        // between steps. in receives decrypted data for both engines and is never read.
        ByteBuffer empty = ByteBuffer.allocate(0), c2s = ByteBuffer.allocate(65536), s2c = ByteBuffer.allocate(65536),
                in = ByteBuffer.allocate(65536);
        client.beginHandshake();
        server.beginHandshake();
        // Each round gives the client one step and then the server one step, and stops when
        // neither is handshaking. The 100-round cap turns a stall into a failed assertion below
        // instead of a hang.
        for (int i = 0; i < 100 && (busy(client) || busy(server)); i++) {
            step(client, empty, c2s, s2c, in);
            step(server, empty, s2c, c2s, in);
        }
        assertEquals("CN=localhost", ((X509Certificate) client.getSession().getPeerCertificates()[0]).getSubjectDN().getName());
        assertEquals("CN=client", ((X509Certificate) server.getSession().getPeerCertificates()[0]).getSubjectDN().getName());
    }

    /**
     * NOT_HANDSHAKING and FINISHED mean no more steps are needed. Any other status keeps the loop
     * running.
     */
    static boolean busy(SSLEngine e) {
        HandshakeStatus h = e.getHandshakeStatus();
        return h != HandshakeStatus.NOT_HANDSHAKING && h != HandshakeStatus.FINISHED;
    }

    /** One handshake step of e: wraps into out, unwraps what the peer left in peerOut. */
    static void step(SSLEngine e, ByteBuffer empty, ByteBuffer out, ByteBuffer peerOut, ByteBuffer in) throws Exception {
        // Each step is chosen from the status reported at this moment.
        switch (e.getHandshakeStatus()) {
        case NEED_TASK:
            // Delegated tasks run on this thread until none remain. Only then can the status move
            // on.
            for (Runnable r; (r = e.getDelegatedTask()) != null;) {
                r.run();
            }
            break;
        case NEED_WRAP:
            // Wrapping from an empty source produces handshake bytes only, appended to out.
            e.wrap(empty, out);
            break;
        case NEED_UNWRAP:
            // flip turns the peer's buffer into read mode. After unwrap consumes what it can,
            // compact keeps any unread bytes and returns the buffer to write mode for the peer's
            // next wrap.
            peerOut.flip();
            e.unwrap(peerOut, in);
            peerOut.compact();
            break;
        default:
        }
    }

    @Test
    public void strictFactoryAppliesCipherSuitesAndHostNameValidator() throws Exception {
        config("");
        int port = serve(serverStandIn, false, null);
        // The constructor takes the default certificate-store parameters and true. The suite and
        // host checks below show how it behaves.
        StrictSSLProtocolSocketFactory f = new StrictSSLProtocolSocketFactory(DSCertStoreParameters.getDefault(), true);
        SSLSocket s = (SSLSocket) f.createSocket("localhost", port);
        // The negotiated suite equals the one written in [HTTP]SSLCipherSuites.
        assertEquals(SUITE, s.getSession().getCipherSuite());
        assertEquals("hello", hello(s));
        try {
            // The refusal comes from createSocket itself, so this factory handshakes and checks
            // the host before it returns the socket.
            f.createSocket("127.0.0.1", port);
            fail("peer host 127.0.0.1 accepted for CN=localhost");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("127.0.0.1"));
        }
    }
}
