package iaik.security.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import demo.DemoUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.Test;

/** The rules the handshake rests on, between a client and a server of the engine over loopback. */
public class HandshakeTest {

  static final CipherSuite A = CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA;
  static final CipherSuite B = CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA;

  static class Result {
    SSLTransport client;
    SSLTransport server;
    SSLException clientError;
    SSLException serverError;
    String echo;
  }

  static SSLServerContext server(int min, int max, CipherSuite... suites) {
    SSLServerContext sc = new SSLServerContext();
    DemoUtil.setServerCertificates(sc);
    sc.setAllowedProtocolVersions(min, max);
    sc.setEnabledCipherSuites(suites);
    return sc;
  }

  static SSLClientContext client(int min, int max, CipherSuite... suites) {
    SSLClientContext cc = new SSLClientContext();
    cc.addTrustedCertificate(DemoUtil.getRootCertificate());
    cc.setAllowedProtocolVersions(min, max);
    cc.setEnabledCipherSuites(suites);
    return cc;
  }

  static Result run(SSLServerContext sc, SSLClientContext cc) throws Exception {
    SSLServerSocket ss = new SSLServerSocket(0, sc);
    Result r = run(ss, cc);
    ss.close();
    return r;
  }

  /** One connection: handshake, the client sends a line, the server echoes it. */
  static Result run(final SSLServerSocket ss, SSLClientContext cc) throws Exception {
    final Result r = new Result();
    Thread t = new Thread() {
      public void run() {
        try {
          SSLSocket s = (SSLSocket) ss.accept();
          r.server = s.getTransport();
          String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
          s.getOutputStream().write(("echo " + line + "\n").getBytes());
          s.close();
        } catch (SSLException ex) {
          r.serverError = ex;
        } catch (IOException ex) {
          throw new IllegalStateException(ex);
        }
      }
    };
    t.start();
    SSLSocket s = new SSLSocket("127.0.0.1", ss.getLocalPort(), cc);
    try {
      r.client = s.getTransport();
      s.getOutputStream().write("ping\n".getBytes());
      s.getOutputStream().flush();
      r.echo = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
    } catch (SSLException ex) {
      r.clientError = ex;
    }
    s.close();
    t.join(20000);
    return r;
  }

  @Test
  public void versionNegotiation() throws Exception {
    // the highest version both allow
    Result r = run(server(0x0300, 0x0301, A), client(0x0300, 0x0302, A));
    assertEquals("echo ping", r.echo);
    assertEquals(0x0301, r.client.handshaker.activeVersion);
    assertEquals(0x0301, r.server.handshaker.session.getVersion());
    // the server's highest is below the client's range: the client refuses it
    r = run(server(0x0300, 0x0301, A), client(0x0302, 0x0302, A));
    assertEquals(70, r.clientError.getAlertDescription());
    assertFalse(r.clientError.isAlertReceived());
    assertEquals(70, r.serverError.getAlertDescription());
    assertTrue(r.serverError.isAlertReceived());
    // the client's highest is below the server's range: the server refuses it
    r = run(server(0x0301, 0x0302, A), client(0x0300, 0x0300, A));
    assertEquals(70, r.clientError.getAlertDescription());
    assertTrue(r.clientError.isAlertReceived());
  }

  @Test
  public void suiteChoiceAndNoCommonSuite() throws Exception {
    // the first suite of the client's list that the server enables
    Result r = run(server(0x0300, 0x0302, B, A), client(0x0300, 0x0302, A, B));
    assertEquals(A, r.client.handshaker.cipher_suite);
    r = run(server(0x0300, 0x0302, A, B), client(0x0300, 0x0302, B, A));
    assertEquals(B, r.server.handshaker.cipher_suite);
    assertEquals("echo ping", r.echo);
    // no common suite: handshake_failure alert from the server
    r = run(server(0x0300, 0x0302, A), client(0x0300, 0x0302, B));
    assertNull(r.echo);
    assertEquals(40, r.serverError.getAlertDescription());
    assertEquals(40, r.clientError.getAlertDescription());
    assertTrue(r.clientError.isAlertReceived());
  }

  @Test
  public void dhKeyExchangeWithEmptyPublicValue() throws Exception {
    // the public value is in the client's DH certificate; the empty vector is read, not the next message
    InputRecord in = new InputRecord(new byte[] { 0, 0, 2, 0, 0, 15 });
    new ClientDHKeyExchange(in);
    assertEquals(15, in.readUInt8());
  }

  @Test
  public void resumption() throws Exception {
    SessionManager.setDefault(new SessionManager());
    SSLServerSocket sc = new SSLServerSocket(0, server(0x0300, 0x0302, A, B));
    SSLClientContext cc = client(0x0300, 0x0302, B, A);
    Result first = run(sc, cc);
    assertFalse(first.client.handshaker.resumeSession);
    Result second = run(sc, cc);
    assertTrue(second.client.handshaker.resumeSession);
    assertTrue(second.server.handshaker.resumeSession);
    assertEquals("echo ping", second.echo);
    assertArrayEquals(first.client.handshaker.session.getSessionID().getID(),
      second.server.handshaker.session.getSessionID().getID());
    // an invalidated session is not resumed
    second.server.handshaker.session.invalidate();
    assertFalse(run(sc, cc).server.handshaker.resumeSession);
    // nor one of a context without session cache
    SessionManager.setDefault(null);
    SSLClientContext other = client(0x0300, 0x0302, B);
    run(sc, other);
    assertFalse(run(sc, other).client.handshaker.resumeSession);
    sc.close();
  }
}
