/*
 * Exercises two demo plug-ins of the TLS engine over a real loopback connection:
 * ExtendedChainVerifier as the client's chain verifier, and XorCompression as the only compression
 * method on both sides. echo runs one accept, read and reply on a server thread while the caller
 * acts as the client. It hands back the server-side session so a test can inspect what was
 * negotiated. server() builds the demo-certificate server context that both tests use.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import demo.chainverifier.ExtendedChainVerifier;
import demo.compression.XorCompression;

import iaik.security.jsse.IAIKJSSETest;
import iaik.security.ssl.CompressionMethod;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLException;
import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLServerSocket;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.Test;

/** The library demos ExtendedChainVerifier and XorCompression installed on contexts of the TLS engine. */
public class LibraryDemosTest {

  /** One connection: the client sends a line, the server echoes it; the server's session in session[0]. */
  static String echo(SSLServerContext server, SSLClientContext client, final Session[] session) throws Exception {
    // Port 0 lets the system pick a free port, which the client reads back with getLocalPort.
    final SSLServerSocket ss = new SSLServerSocket(0, server);
    Thread t = new Thread() {
      public void run() {
        try {
          SSLSocket s = (SSLSocket) ss.accept();
          String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
          // The session is stored before the reply is written, and the join in the finally block
          // makes it visible to the caller once echo returns.
          session[0] = s.getSession();
          s.getOutputStream().write(("echo " + line + "\n").getBytes());
          s.close();
        } catch (IOException ex) {
          // the client sees the handshake fail
        }
      }
    };
    t.start();
    SSLSocket s = new SSLSocket("127.0.0.1", ss.getLocalPort(), client);
    try {
      s.getOutputStream().write("ping\n".getBytes());
      s.getOutputStream().flush();
      // The server's reply line is returned; a failed handshake surfaces as an SSLException from
      // here or from the socket constructor.
      return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
    } finally {
      // The client closes first, the server thread gets up to 20 s to finish, and only then is the
      // listening socket closed.
      s.close();
      t.join(20000);
      ss.close();
    }
  }

  static SSLServerContext server() {
    SSLServerContext context = new SSLServerContext();
    DemoUtil.setServerCertificates(context);
    context.updateCipherSuites();
    return context;
  }

  @Test(timeout = 60000)
  public void extendedChainVerifier() throws Exception {
    ExtendedChainVerifier verifier = new ExtendedChainVerifier();
    // Only the demo root is trusted, which is enough for the default demo server's chain to pass.
    verifier.addTrustedCertificate(DemoUtil.getRootCertificate());
    SSLClientContext client = new SSLClientContext();
    client.setChainVerifier(verifier);
    assertEquals("echo ping", echo(server(), client, new Session[1]));

    // a self-signed server certificate in the table (G10: compared as any X509Certificate)
    KeyStore keys = IAIKJSSETest.keys("self");
    X509Certificate self = (X509Certificate) keys.getCertificate("self");
    SSLServerContext selfServer = new SSLServerContext();
    // The self-signed certificate alone is the whole chain this server sends.
    selfServer.addCredentials(new X509Certificate[] { self }, (PrivateKey) keys.getKey("self", IAIKJSSETest.PW));
    selfServer.updateCipherSuites();
    ExtendedChainVerifier selfVerifier = new ExtendedChainVerifier();
    selfVerifier.addTrustedCertificate(self);
    // The same client context is reused; only its verifier changes, and with it the set of
    // accepted roots.
    client.setChainVerifier(selfVerifier);
    assertEquals("echo ping", echo(selfServer, client, new Session[1]));

    // With only the self-signed certificate trusted, the demo server's chain must be rejected, and
    // the message must name the server's subject.
    client.setChainVerifier(selfVerifier);
    try {
      echo(server(), client, new Session[1]);
      fail("chain of a root not in the table accepted");
    } catch (SSLException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("not trusted: CN=DSTK Demo Server RSA"));
    }
  }

  @Test(timeout = 60000)
  public void xorCompression() throws Exception {
    // One array is shared by both sides, so XOR is the only method either side offers and it must
    // be the one chosen.
    CompressionMethod[] xor = { new XorCompression() };
    SSLServerContext server = server();
    server.setEnabledCompressionMethods(xor);
    SSLClientContext client = new SSLClientContext();
    client.setEnabledCompressionMethods(xor);
    Session[] session = new Session[1];
    assertEquals("echo ping", echo(server, client, session));
    // The name is read from the server's session, so it reflects what the handshake actually
    // agreed.
    assertEquals("XOR Compression Demo", session[0].getCompressionMethod().getName());
  }
}
