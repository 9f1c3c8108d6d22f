/*
 * Each test obtains contexts from IAIK_JSSE by protocol name and runs real loopback connections
 * through them. init registers the toolkit's providers once. keys and trust build in-memory PKCS12
 * stores of fresh self-signed RSA certificates, and context turns them into an IAIK_JSSE
 * SSLContext. echo serves one connection on a thread and ping makes one client connection; each
 * stores its SSLSession in a one-element array that the test reads after joining. The tests cover
 * how protocol names map to negotiated versions, refusal of untrusted peers, refusal of SSL 2.0,
 * client authentication, and a server socket running the client side against the engine's own
 * SSLTransport.
 */
package iaik.security.jsse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.TestSupport;
import com.evvador.dstk.ssl.DSJSSEProvider;

import demo.DemoUtil;
import demo.streamssl.StreamTransport;

import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLTransport;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/** SSLContexts of the IAIK_JSSE provider by name, with the JDK's key and trust managers. */
public class IAIKJSSETest {

  /**
   * Every key entry is stored under this password and the KeyManagerFactory is initialised with
   * it. keys() and context() must agree on it or the keys cannot be read back.
   */
  public static final char[] PW = "pw".toCharArray();

  /** The providers as the toolkit sets them up: IAIK_JSSE last. */
  @BeforeClass
  public static void init() throws Exception {
    // A folder relative to the working directory that holds the ini this class writes.
    File dir = new File("target/jsse");
    dir.mkdirs();
    DSConfig.getInstance(TestSupport.writeIni(dir, "[SSL]\nCryptoSystem=JKS\n").getPath());
    DSJSSEProvider.init();
    // A context asked for without a provider still comes from SunJSSE, which shows IAIK_JSSE was
    // registered after it. context() therefore names IAIK_JSSE explicitly.
    assertEquals("SunJSSE", SSLContext.getInstance("TLSv1").getProvider().getName());
  }

  /** A key store with a self-signed RSA key (a CA certificate) of each name. */
  public static KeyStore keys(String... names) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    // load(null, null) initialises an empty store, which setKeyEntry requires.
    ks.load(null, null);
    for (String name : names) {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
      // Each name gets its own 1024-bit key pair, so certificates of different names never share a
      // key.
      kpg.initialize(1024);
      KeyPair kp = kpg.generateKeyPair();
      X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
      gen.setSerialNumber(BigInteger.ONE);
      gen.setSubjectDN(new X500Principal("CN=" + name));
      gen.setIssuerDN(new X500Principal("CN=" + name));
      // Valid from one hour before to one hour after creation, which covers the whole run.
      gen.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
      gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000L));
      gen.setPublicKey(kp.getPublic());
      gen.setSignatureAlgorithm("SHA256withRSA");
      // Marks each certificate as a CA with a critical extension.
      gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
      // as a peer sees it
      Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
        new ByteArrayInputStream(gen.generate(kp.getPrivate()).getEncoded()));
      // The chain holds only the self-signed certificate.
      ks.setKeyEntry(name, kp.getPrivate(), PW, new Certificate[] { cert });
    }
    return ks;
  }

  static KeyStore trust(Certificate... certs) throws Exception {
    // A store of the given certificates as entries ca0, ca1 and so on. With no arguments it stays
    // empty, so the context trusts no peer.
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    for (int i = 0; i < certs.length; i++) {
      ks.setCertificateEntry("ca" + i, certs[i]);
    }
    return ks;
  }

  static SSLContext context(String protocol, KeyStore keys, KeyStore trust) throws Exception {
    // Default-algorithm factories supply the JDK's key and trust managers; only the SSLContext
    // comes from IAIK_JSSE.
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PW);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trust);
    SSLContext context = SSLContext.getInstance(protocol, "IAIK_JSSE");
    // null leaves the choice of random source to the provider.
    context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    return context;
  }

  /** Accepts one connection, echoes a line and keeps the server's view of the session. */
  static Thread echo(final SSLServerSocket ss, final SSLSession[] session) {
    Thread t = new Thread() {
      public void run() {
        try {
          // Serves exactly one connection and then ends.
          SSLSocket s = (SSLSocket) ss.accept();
          // The first read drives the handshake, so the session taken next is the completed one.
          String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
          session[0] = s.getSession();
          s.getOutputStream().write(("echo " + line + "\n").getBytes());
          s.close();
        } catch (IOException ex) {
          // the client sees the handshake fail
        }
      }
    };
    t.start();
    return t;
  }

  static String ping(SSLContext context, int port, SSLSession[] session) throws Exception {
    // Connects to the echo server over loopback; the port comes from a server socket bound to port
    // 0.
    SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port);
    try {
      s.getOutputStream().write("ping\n".getBytes());
      s.getOutputStream().flush();
      // Taken after the flush, once the handshake that the first write started is complete.
      session[0] = s.getSession();
      return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
    } finally {
      // The socket is closed even when the handshake fails, and the IOException reaches the
      // caller.
      s.close();
    }
  }

  @Test(timeout = 120000)
  public void contextsByName() throws Exception {
    KeyStore serverKeys = keys("server");
    X509Certificate serverCert = (X509Certificate) serverKeys.getCertificate("server");
    // Each pair is the name asked for and the protocol that must be negotiated. For example, "SSL"
    // and "TLS" both end at TLSv1.1 when both ends use that context.
    String[][] cases = { { "SSL", "TLSv1.1" }, { "TLS", "TLSv1.1" }, { "SSLv3", "SSLv3" },
      { "TLSv1", "TLSv1" }, { "TLSv1.1", "TLSv1.1" } };
    for (String[] c : cases) {
      // The server trusts nothing, which is enough because it asks for no client certificate.
      SSLContext server = context(c[0], serverKeys, trust());
      assertEquals("IAIK_JSSE", server.getProvider().getName());
      SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0);
      SSLSession[] serverSession = new SSLSession[1];
      SSLSession[] clientSession = new SSLSession[1];
      Thread t = echo(ss, serverSession);
      // The client has no keys and trusts only the server's certificate.
      assertEquals("echo ping", ping(context(c[0], keys(), trust(serverCert)), ss.getLocalPort(), clientSession));
      // Bounded join so serverSession is read only after the echo thread has set it.
      t.join(20000);
      ss.close();
      assertEquals(c[0], c[1], clientSession[0].getProtocol());
      assertEquals(serverCert, clientSession[0].getPeerCertificates()[0]);
      assertEquals(clientSession[0].getCipherSuite(), serverSession[0].getCipherSuite());
      // Every suite allowed here starts with "TLS_RSA_" or "SSL_".
      assertTrue(clientSession[0].getCipherSuite().startsWith("TLS_RSA_") || clientSession[0].getCipherSuite().startsWith("SSL_"));
    }
    // an untrusted server is refused
    SSLServerSocket ss = (SSLServerSocket) context("TLS", serverKeys, trust()).getServerSocketFactory().createServerSocket(0);
    echo(ss, new SSLSession[1]);
    try {
      // The client trusts only an unrelated self-signed certificate, so the server's certificate
      // must be rejected.
      ping(context("TLS", keys(), trust(keys("other").getCertificate("other"))), ss.getLocalPort(), new SSLSession[1]);
      fail("untrusted server accepted");
    } catch (IOException ex) {
      assertTrue(ex.toString(), ex.getMessage().contains("not trusted"));
    }
    ss.close();
    // G11: a session id shorter than two bytes
    assertNull(context("TLS", keys(), trust()).getClientSessionContext().getSession(new byte[] { 1 }));
  }

  /**
   * The engine has no SSL 2.0: an SSLv2 client and server both fail at once, and a server refuses
   * an SSL 2.0 hello whose lengths go past its record without waiting for more.
   */
  @Test(timeout = 20000)
  public void sslv2HandshakesFailAtOnce() throws Exception {
    KeyStore serverKeys = keys("server");
    // An SSLv2 context and server socket can still be created; the failure comes only at
    // handshake.
    final SSLServerSocket ss = (SSLServerSocket) context("SSLv2", serverKeys, trust()).getServerSocketFactory()
      .createServerSocket(0);
    // Round 0 uses an IAIK_JSSE client, round 1 a hand-made SSL 2.0 hello on a plain socket.
    for (int round = 0; round < 2; round++) {
      final IOException[] serverFailure = new IOException[1];
      Thread t = new Thread() {
        public void run() {
          try {
            ((SSLSocket) ss.accept()).startHandshake();
          } catch (IOException ex) {
            serverFailure[0] = ex;
          }
        }
      };
      t.start();
      if (round == 0) {
        try {
          ping(context("SSLv2", keys(), trust(serverKeys.getCertificate("server"))), ss.getLocalPort(),
            new SSLSession[1]);
          fail("SSLv2 handshake succeeded");
        } catch (IOException ex) {
          // the client's own refusal, before any answer
          assertEquals(ex.toString(), "SSLException", ex.getClass().getSimpleName());
          assertTrue(ex.getMessage(), ex.getMessage().contains("SSL 2.0 is not supported"));
        }
        // The server's handshake also fails once ping closes its socket. The 20 s test timeout
        // bounds this join.
        t.join();
      } else {
        Socket raw = new Socket("127.0.0.1", ss.getLocalPort());
        // a record of 12 bytes: client hello, version 0x0301, 30 bytes of suites (3 of them there),
        // no session id, 16 bytes of challenge
        raw.getOutputStream().write(new byte[] { (byte) 0x80, 12, 1, 3, 1, 0, 30, 0, 0, 0, 16, 0, 0, 4 });
        // Joining before raw is closed is the point of this round. If the server waited for the
        // rest of the hello, this join would run into the test timeout.
        t.join();
        raw.close();
      }
      // In both rounds the server side must end with an exception named SSLException.
      assertEquals(String.valueOf(serverFailure[0]), "SSLException", serverFailure[0].getClass().getSimpleName());
    }
    ss.close();
  }

  /** The server needs a client certificate; the client's key manager picks the one the server trusts. */
  @Test(timeout = 60000)
  public void clientAuthentication() throws Exception {
    KeyStore serverKeys = keys("server");
    // The client store holds two keys, but the server trusts only "client". The key manager has to
    // choose by the authorities in the server's request.
    KeyStore clientKeys = keys("other", "client");
    SSLContext server = context("TLSv1", serverKeys, trust(clientKeys.getCertificate("client")));
    SSLContext client = context("TLSv1", clientKeys, trust(serverKeys.getCertificate("server")));
    SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0);
    // Accepted sockets take on the server socket's need-client-auth setting.
    ss.setNeedClientAuth(true);
    assertTrue(ss.getNeedClientAuth());
    SSLSession[] serverSession = new SSLSession[1];
    Thread t = echo(ss, serverSession);
    assertEquals("echo ping", ping(client, ss.getLocalPort(), new SSLSession[1]));
    t.join(20000);
    // The server must see "client", not "other".
    assertEquals(clientKeys.getCertificate("client"), serverSession[0].getPeerCertificates()[0]);

    // without a certificate the client is refused
    echo(ss, serverSession);
    try {
      // An empty key store leaves the client nothing to send. The same server socket serves this
      // second connection through the new echo thread.
      ping(context("TLSv1", keys(), trust(serverKeys.getCertificate("server"))), ss.getLocalPort(), new SSLSession[1]);
      fail("client without certificate accepted");
    } catch (IOException ex) {
      // handshake_failure / certificate alert
    }
    ss.close();
  }

  /** G5: a server socket in client mode accepts connections it runs the client side of. */
  @Test(timeout = 60000)
  public void serverSocketInClientMode() throws Exception {
    // The trust store holds only the demo root. The server chain that DemoUtil puts on
    // serverContext must verify against it.
    SSLContext context = context("TLS", keys("server"), trust(DemoUtil.getRootCertificate()));
    SSLServerSocket ss = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
    // Sockets that ss accepts run the client side of the handshake.
    ss.setUseClientMode(true);
    // This plain TCP connection carries the server side, which the IAIK engine's SSLTransport runs
    // over the socket's streams.
    Socket plain = new Socket("127.0.0.1", ss.getLocalPort());
    SSLServerContext serverContext = new SSLServerContext();
    DemoUtil.setServerCertificates(serverContext);
    serverContext.updateCipherSuites();
    final SSLTransport server = new SSLTransport(new StreamTransport(plain.getInputStream(),
      plain.getOutputStream(), serverContext, false));
    Thread t = new Thread() {
      public void run() {
        try {
          // Runs on its own thread because each side of the handshake blocks until the other
          // answers.
          server.startHandshake();
          server.getOutputStream().write("hello\n".getBytes());
          server.getOutputStream().flush();
        } catch (IOException ex) {
          // the accepted socket sees the handshake fail
        }
      }
    };
    t.start();
    SSLSocket s = (SSLSocket) ss.accept();
    assertTrue(s.getUseClientMode());
    // Reading drives the accepted socket's client handshake and then returns the line that the
    // server side wrote.
    assertEquals("hello", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
    // The peer seen by the accepted socket is the demo server certificate.
    assertEquals("CN=DSTK Demo Server RSA",
      ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName());
    // Bounded join on the server-side thread before closing.
    t.join(20000);
    s.close();
    ss.close();
  }
}
