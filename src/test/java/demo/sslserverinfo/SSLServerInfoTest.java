/*
 * Checks SSLServerInfo's report in three forms: on the command line, as its own HTTP server and as
 * a servlet in Jetty. The main probe target is one engine server started for the whole class; one
 * test uses an openssl s_server instead. That engine server accepts in a loop on a daemon thread
 * and only runs each handshake, so refused probes just close. assertReport holds the lines every
 * report against it must contain. start, java and get launch a server JVM, read its port from its
 * output and fetch pages over HTTP.
 */
package demo.sslserverinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvador.dstk.TestSupport;

import demo.DemoUtil;

import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLServerSocket;
import iaik.security.ssl.SSLSocket;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** SSLServerInfo on the command line, as HTTP server (-server) and as servlet in Jetty. */
public class SSLServerInfoTest {

  private static final File DIR = new File("target");
  /** A server of the TLS engine: TLS 1.0 and 1.1, every suite but PSK. */
  private static SSLServerSocket engine;
  private static int suites;

  @BeforeClass
  public static void startEngineServer() throws IOException {
    SSLServerContext context = new SSLServerContext();
    DemoUtil.setServerCertificates(context);
    context.setAllowedProtocolVersions(0x0301, 0x0302);
    context.setEnabledCipherSuiteList(new CipherSuiteList(CipherSuiteList.L_IMPLEMENTED));
    context.updateCipherSuites();
    // The count is taken after updateCipherSuites; commandLine compares the number of suites in
    // the report with it.
    suites = context.getEnabledCipherSuiteList().size();
    engine = new SSLServerSocket(0, context);
    Thread t = new Thread() {
      public void run() {
        try {
          while (true) {
            SSLSocket s = (SSLSocket) engine.accept();
            try {
              // Only the handshake is run, since a probe exchanges no data.
              s.startHandshake();
            } catch (IOException ex) {
              // a probe the server refuses
            }
            s.close();
          }
        } catch (IOException ex) {
          // closed
        }
      }
    };
    // As a daemon, the thread does not keep the JVM alive; closing engine in stopEngineServer ends
    // the loop through an IOException from accept.
    t.setDaemon(true);
    t.start();
  }

  @AfterClass
  public static void stopEngineServer() throws IOException {
    engine.close();
  }

  static void assertReport(String report) {
    assertTrue(report, report.contains("TLS 1.1: supported"));
    assertTrue(report, report.contains("TLS 1.0: supported"));
    // The server allows only TLS 1.0 and 1.1, so an SSL 3.0 probe gets a protocol_version alert,
    // which the report quotes.
    assertTrue(report, report.contains("SSL 3.0: not supported (Received fatal alert protocol_version (70))"));
    assertTrue(report, report.contains("TLS_DH_anon_WITH_AES_128_CBC_SHA"));
    assertTrue(report, report.contains("[0] Subject: CN=DSTK Demo Server RSA"));
    assertTrue(report, report.contains("[1] Subject: CN=DSTK Demo Root CA"));
  }

  @Test(timeout = 120000)
  public void commandLine() throws Exception {
    TestSupport.Result r = TestSupport.run(DIR, "", "demo.sslserverinfo.SSLServerInfo", "127.0.0.1",
      "" + engine.getLocalPort());
    assertEquals(r.toString(), 0, r.exit);
    assertReport(r.out);
    // Takes the text between the suite heading and the certificate chain.
    String list = r.out.substring(r.out.indexOf("Cipher suites (TLS 1.1"), r.out.indexOf("Certificate chain"));
    // Each suite line starts with a newline, two spaces and SSL_ or TLS_, so the split gives one
    // more piece than there are suites: 3 suites give 4 pieces.
    assertEquals(list, suites, list.split("\n  (SSL|TLS)_").length - 1);
  }

  @Test(timeout = 120000)
  public void openssl() throws Exception {
    File dir = new File(DIR, "tls-interop");
    dir.mkdirs();
    Process p;
    try {
      p = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "k.pem",
        "-out", "c.pem", "-subj", "/CN=localhost", "-days", "1").directory(dir).redirectErrorStream(true).start();
    } catch (IOException ex) {
      p = null;
    }
    Assume.assumeTrue("openssl installed", (p != null) && (p.waitFor() == 0));
    // Binds port 0 for a free port, then closes it so s_server can take that port.
    java.net.ServerSocket free = new java.net.ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    Process server = new ProcessBuilder("openssl", "s_server", "-tls1_1", "-cipher", "DEFAULT:@SECLEVEL=0",
      "-key", "k.pem", "-cert", "c.pem", "-accept", "" + port, "-www").directory(dir).redirectErrorStream(true).start();
    try {
      TestSupport.Result r = null;
      // Retries while the report says "Cannot connect", up to 50 runs 200 ms apart, because
      // s_server may not be listening yet; the first run always happens because r starts out null.
      for (int i = 0; (i < 50) && ((r == null) || r.out.contains("Cannot connect")); i++) {
        Thread.sleep(200);
        r = TestSupport.run(DIR, "", "demo.sslserverinfo.SSLServerInfo", "127.0.0.1", "" + port);
      }
      assertTrue(r.out, r.out.contains("TLS 1.1: supported"));
      // s_server was started with -tls1_1, so TLS 1.0 must be reported as not supported.
      assertTrue(r.out, r.out.contains("TLS 1.0: not supported"));
      assertTrue(r.out, r.out.contains("  TLS_RSA_WITH_AES_128_CBC_SHA\n"));
      assertTrue(r.out, r.out.contains("[0] Subject: CN=localhost"));
    } finally {
      server.destroy();
    }
  }

  /** Starts a server program and waits for the line that gives its port. */
  static Process start(List<String> cmd, int[] port) throws IOException {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
    for (String line; (line = in.readLine()) != null;) {
      if (line.matches(".*(port |http://localhost:)\\d+.*")) {
        // $2 is the digit group of the same pattern.
        port[0] = Integer.parseInt(line.replaceAll(".*(port |http://localhost:)(\\d+).*", "$2"));
        return p;
      }
    }
    throw new IOException("no port: " + cmd);
  }

  static String get(String url) throws IOException {
    InputStream in = new URL(url).openStream();
    // The \A delimiter makes Scanner return the whole stream as one token; ISO-8859-1 maps each
    // byte to one character.
    String page = new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
    in.close();
    return page;
  }

  static List<String> java(String classPath, String main, String... args) {
    List<String> cmd = new ArrayList<String>();
    // The child runs on the same Java installation as the test.
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.add("-cp");
    cmd.add(classPath);
    cmd.add(main);
    for (String a : args) {
      cmd.add(a);
    }
    return cmd;
  }

  @Test(timeout = 120000)
  public void httpServer() throws Exception {
    int[] port = new int[1];
    // The test uses whatever port the program prints, which start() parses into port[0].
    Process p = start(java(System.getProperty("java.class.path"), "demo.sslserverinfo.SSLServerInfo", "-server", "0"), port);
    try {
      String base = "http://127.0.0.1:" + port[0] + "/";
      assertTrue(get(base).contains("<FORM method=\"GET\" action=\"info\">"));
      String report = get(base + "info?hostname=127.0.0.1&port=" + engine.getLocalPort());
      assertReport(report);
      // In this form the link back to the form page is the root path "/".
      assertTrue(report, report.contains("<A HREF=\"/\">"));
    } finally {
      p.destroy();
    }
  }

  /** The web application of src/main/webapp in Jetty, with the JVM's class path. */
  public static class Container {
    public static void main(String[] args) throws Exception {
      // Port 0 gives a system-chosen port, which is printed as "port N" for start() to parse.
      Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
      server.setHandler(new WebAppContext(args[0], "/"));
      server.start();
      System.out.println("port " + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
      // join blocks until the test destroys the process.
      server.join();
    }
  }

  @Test(timeout = 120000)
  public void servletInContainer() throws Exception {
    // the container's servlet API (3.1), not the 2.5 one the servlet is compiled with
    String classPath = System.getProperty("java.class.path").replaceAll("[^" + File.pathSeparator + "]*servlet-api-2\\.5\\.jar", "");
    int[] port = new int[1];
    // The regex removes each class-path entry that ends in servlet-api-2.5.jar and leaves an empty
    // entry in its place.
    Process p = start(java(classPath, Container.class.getName(), "src/main/webapp"), port);
    try {
      // Container maps the webapp to "/", so "sslserverinfo/" is a path inside the webapp.
      String base = "http://127.0.0.1:" + port[0] + "/sslserverinfo/";
      assertTrue(get(base).contains("<FORM method=\"GET\" action=\"info\">"));
      String report = get(base + "info?hostname=127.0.0.1&port=" + engine.getLocalPort());
      assertReport(report);
      // In the servlet, the link back is the full base URL, not a root-relative path.
      assertTrue(report, report.contains("<A HREF=\"" + base + "\">"));
    } finally {
      p.destroy();
    }
  }
}
