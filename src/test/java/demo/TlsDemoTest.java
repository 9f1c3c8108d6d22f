/*
 * Runs the TLS demo programs as separate JVMs through TestSupport.run in the target folder and
 * checks what they print. It also tests interoperation with the openssl command-line tool in both
 * directions. That test is skipped when openssl cannot be started. It creates a throwaway key and
 * self-signed certificate, connects the engine's client to s_server, then connects s_client to the
 * engine's server. The helpers start openssl processes, drain their output and pick a free port.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvador.dstk.TestSupport;

import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLServerSocket;
import iaik.security.ssl.SSLSocket;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assume;
import org.junit.Test;

/** The TLS demos as their users start them, and the engine against OpenSSL. */
public class TlsDemoTest {

  private static final File DIR = new File("target");

  @Test(timeout = 120000)
  public void streamMain() throws Exception {
    TestSupport.Result r = TestSupport.run(DIR, "", "demo.streamssl.StreamMain");
    // The demo picks its own number, and the test reads it back to check the square: "Sending
    // 12..." requires "Server responded: 12 squared is 144".
    Matcher m = Pattern.compile("Sending (\\d+)\\.\\.\\.").matcher(r.out);
    assertTrue(r.toString(), m.find());
    // Parsed as long so that i * i is computed in 64 bits.
    long i = Long.parseLong(m.group(1));
    assertTrue(r.toString(), r.out.contains("Server responded: " + i + " squared is " + (i * i)));
    assertEquals(0, r.exit);
  }

  @Test(timeout = 300000)
  public void cipherSuiteTestSocketAndStream() throws Exception {
    for (String mode : new String[] { "socket", "stream" }) {
      // The same checks hold for both mode arguments.
      TestSupport.Result r = TestSupport.run(DIR, "\n", "demo.cstest.CipherSuiteTest", mode);
      assertTrue(r.toString(), r.out.contains("All tests ok!"));
      assertFalse(r.toString(), r.out.contains("not o.k."));
      // One named PSK suite over TLS 1.1 must be listed as passing, so a run that left out that
      // suite fails even when it prints "All tests ok!".
      assertTrue(r.out.contains("Testing TLS 1.1 CipherSuite \"TLS_DHE_PSK_WITH_AES_128_CBC_SHA\"  o.k."));
      assertEquals(0, r.exit);
    }
  }

  private static Process openssl(File dir, String... args) throws IOException {
    String[] cmd = new String[args.length + 1];
    cmd[0] = "openssl";
    System.arraycopy(args, 0, cmd, 1, args.length);
    // Errors are merged into the output so output() reads a single stream and the error pipe
    // cannot fill up.
    return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
  }

  private static String output(Process p) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = p.getInputStream();
    byte[] b = new byte[4096];
    // Reads until end of stream; a blocking read into a non-empty buffer returns -1 there and
    // never 0 before it.
    for (int n; (n = in.read(b)) > 0;) {
      out.write(b, 0, n);
    }
    // The output is already drained, so this waits at most 20 s for the exit; the result is not
    // checked.
    p.waitFor(20, TimeUnit.SECONDS);
    return out.toString("UTF-8");
  }

  private static int freePort() throws IOException {
    // Binding port 0 gets a free port from the system; the socket is closed so openssl can bind
    // that port.
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  /** A client of the engine against "openssl s_server -tls1_1", an "openssl s_client -tls1" against its server. */
  @Test(timeout = 120000)
  public void interoperability() throws Exception {
    Process p;
    try {
      p = openssl(DIR, "version");
    } catch (IOException ex) {
      p = null;
    }
    // Skips rather than fails when openssl cannot be started or "openssl version" exits non-zero.
    Assume.assumeTrue("openssl installed", (p != null) && (p.waitFor() == 0));
    File dir = new File(DIR, "tls-interop");
    dir.mkdirs();
    // -nodes leaves the key unencrypted, so s_server loads it without a passphrase.
    assertEquals(0, openssl(dir, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "k.pem",
      "-out", "c.pem", "-subj", "/CN=localhost", "-days", "1").waitFor());
    int port = freePort();
    // -www makes s_server answer an HTTP GET with a status page; @SECLEVEL=0 lowers openssl's
    // security level so the older protocol and suites stay usable.
    Process server = openssl(dir, "s_server", "-tls1_1", "-cipher", "DEFAULT:@SECLEVEL=0", "-key", "k.pem",
      "-cert", "c.pem", "-accept", "" + port, "-www");
    try {
      SSLSocket s = null;
      // Up to 50 tries 200 ms apart, about 10 s, while s_server starts; if every try fails, s is
      // still null after the loop.
      for (int i = 0; (s == null) && (i < 50); i++) {
        try {
          s = new SSLSocket("127.0.0.1", port, new SSLClientContext());
        } catch (IOException ex) {
          Thread.sleep(200);
        }
      }
      s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
      s.getOutputStream().flush();
      // The first line of s_server's -www reply is this status line.
      assertEquals("HTTP/1.0 200 ok",
        new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
      s.close();
    } finally {
      server.destroy();
    }

    SSLServerContext context = new SSLServerContext();
    DemoUtil.setServerCertificates(context);
    // L_IMPLEMENTED enables every suite the engine implements, so s_client can find one it accepts
    // under TLS 1.0.
    context.setEnabledCipherSuiteList(new CipherSuiteList(CipherSuiteList.L_IMPLEMENTED));
    context.updateCipherSuites();
    final SSLServerSocket ss = new SSLServerSocket(0, context);
    final String[] received = new String[1];
    Thread t = new Thread() {
      public void run() {
        try {
          SSLSocket s = (SSLSocket) ss.accept();
          received[0] = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
          s.getOutputStream().write(("echo " + received[0] + "\n").getBytes());
          s.close();
        } catch (IOException ex) {
          // The exception text is kept, so the final assertion shows why the server side failed.
          received[0] = ex.toString();
        }
      }
    };
    t.start();
    Process client = openssl(dir, "s_client", "-tls1", "-cipher", "DEFAULT:@SECLEVEL=0",
      "-legacy_server_connect", "-ign_eof", "-connect", "127.0.0.1:" + ss.getLocalPort());
    client.getOutputStream().write("hello\n".getBytes());
    // Closing stdin after the line is what lets s_client, and then output(), reach the end.
    client.getOutputStream().close();
    String out = output(client);
    t.join(20000);
    ss.close();
    assertEquals("hello", received[0]);
    assertTrue(out, out.contains("echo hello"));
    // s_client's session summary must report TLSv1, the version that -tls1 forces.
    assertTrue(out, out.contains("Protocol  : TLSv1\n"));
  }
}
