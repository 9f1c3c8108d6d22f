/*
 * Starts a TLS server on a free port in a daemon thread and opens https URLs against it, then
 * checks the status, the content type and the echoed request. Each reply is one line holding the
 * request line, the Host header and the body, joined by "|". The first URL gets its handler passed
 * to the constructor directly. The second is resolved through the factory installed with
 * URL.setURLStreamHandlerFactory, which a JVM accepts only once, so that step must come last.
 */
package iaik.protocol.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import demo.DemoUtil;

import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLServerSocket;
import iaik.security.ssl.SSLSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.junit.Test;

/** https URLs through the handler and its factory, against an HTTPS server of the TLS engine (TLS 1.0 to 1.1). */
public class HttpsHandlerTest {

  /** Answers each request with its request line, the Host header and the body it got. */
  static SSLServerSocket server() throws IOException {
    SSLServerContext context = new SSLServerContext();
    DemoUtil.setServerCertificates(context);
    context.setAllowedProtocolVersions(0x0301, 0x0302);
    context.updateCipherSuites();
    final SSLServerSocket ss = new SSLServerSocket(0, context);
    Thread t = new Thread() {
      public void run() {
        try {
          while (true) {
            SSLSocket s = (SSLSocket) ss.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            String request = in.readLine();
            String host = null;
            int length = 0;
            // Header lines run until the blank line that ends them; the last Host and
            // Content-Length values win, and a request without Content-Length keeps a body length
            // of 0.
            for (String line; (line = in.readLine()).length() > 0;) {
              host = line.startsWith("Host: ") ? line.substring(6) : host;
              length = line.startsWith("Content-Length: ") ? Integer.parseInt(line.substring(16)) : length;
            }
            char[] body = new char[length];
            // read may return fewer chars than asked, so n advances by each count until the body
            // is complete; ISO-8859-1 maps one byte to one char, so Content-Length in bytes equals
            // the chars to read.
            for (int n = 0; n < length; n += in.read(body, n, length - n)) {
            }
            OutputStream out = s.getOutputStream();
            // The reply carries no Content-Length: under HTTP/1.0 the body ends when the socket
            // closes.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n" + request + "|" + host + "|"
              + new String(body)).getBytes("ISO-8859-1"));
            s.close();
          }
        } catch (IOException ex) {
          // closed
        }
      }
    };
    // A daemon thread lets the JVM exit while accept still blocks.
    t.setDaemon(true);
    t.start();
    return ss;
  }

  static String read(URLConnection c) throws IOException {
    InputStream in = c.getInputStream();
    // Only the first line is kept, which is the whole reply as long as the request body holds no
    // line break.
    String page = new BufferedReader(new InputStreamReader(in, "ISO-8859-1")).readLine();
    in.close();
    return page;
  }

  @Test(timeout = 60000)
  public void handlerAndFactory() throws Exception {
    SSLServerSocket ss = server();
    int port = ss.getLocalPort();
    URL url = new URL(null, "https://127.0.0.1:" + port + "/x?a=1", new Handler());
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    // A GET has no body, so the reply ends in an empty third field after the last "|".
    assertEquals("GET /x?a=1 HTTP/1.0|127.0.0.1:" + port + "|", read(c));
    assertEquals(200, c.getResponseCode());
    assertEquals("text/plain", c.getContentType());

    URL.setURLStreamHandlerFactory(new HttpsURLStreamHandlerFactory());
    c = (HttpURLConnection) new URL("https://127.0.0.1:" + port + "/form").openConnection();
    assertTrue(c instanceof HttpsURLConnection);
    c.setDoOutput(true);
    // Writing to the output stream of a doOutput connection sends a POST, and its body comes back
    // as the third field.
    c.getOutputStream().write("q=ssl".getBytes());
    assertEquals("POST /form HTTP/1.0|127.0.0.1:" + port + "|q=ssl", read(c));
    ss.close();
  }
}
