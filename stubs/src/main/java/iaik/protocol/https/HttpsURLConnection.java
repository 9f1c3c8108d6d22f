// Stand-in for the https URL connection of the IAIK TLS library (outside code that can't be had):
// HTTP/1.0 GET (or POST when output is wanted) over an SSLSocket of the TLS engine, with a client
// context of the engine's defaults (SSL 3.0 to TLS 1.1; no trusted certificates, so it takes any
// server chain). An http URL (Handler's port 80) goes over a plain socket.
package iaik.protocol.https;

import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class HttpsURLConnection extends HttpURLConnection {

  private Socket socket;
  /** The request header fields, as they were when the connection was made. */
  private Map properties;
  private ByteArrayOutputStream body;
  private InputStream in;
  /** Response header names (null for the status line) and values, in order. */
  private Vector keys = new Vector();
  private Vector values = new Vector();

  public HttpsURLConnection(URL url) {
    super(url);
  }

  public void connect() throws IOException {
    if (connected) {
      return;
    }
    properties = getRequestProperties();
    // Handler gives every URL its port
    if (url.getProtocol().equalsIgnoreCase("https")) {
      socket = new SSLSocket(url.getHost(), url.getPort(), new SSLClientContext());
    } else {
      socket = new Socket(url.getHost(), url.getPort());
    }
    socket.setSoTimeout(getReadTimeout());
    connected = true;
  }

  /** The request body, sent with the request when the response is read (POST). */
  public OutputStream getOutputStream() throws IOException {
    if (!doOutput) {
      throw new ProtocolException("Output not enabled: setDoOutput(true)");
    }
    if (in != null) {
      throw new ProtocolException("Response already read");
    }
    if (method.equals("GET")) {
      method = "POST";
    }
    if (body == null) {
      body = new ByteArrayOutputStream();
    }
    return body;
  }

  /** Sends the request and reads the response header; the rest is the page. */
  public synchronized InputStream getInputStream() throws IOException {
    if (in != null) {
      return in;
    }
    connect();
    String file = url.getFile();
    StringBuffer request = new StringBuffer();
    request.append(method).append(' ').append(file.length() == 0 ? "/" : file).append(" HTTP/1.0\r\n");
    request.append("Host: ").append(url.getHost());
    request.append((url.getPort() != -1) ? ":" + url.getPort() : "").append("\r\n");
    for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      for (Iterator v = ((List) e.getValue()).iterator(); v.hasNext();) {
        request.append(e.getKey()).append(": ").append(v.next()).append("\r\n");
      }
    }
    if (body != null) {
      request.append("Content-Length: ").append(body.size()).append("\r\n");
    }
    request.append("\r\n");
    OutputStream out = socket.getOutputStream();
    out.write(request.toString().getBytes("ISO-8859-1"));
    if (body != null) {
      body.writeTo(out);
    }
    out.flush();
    in = new BufferedInputStream(socket.getInputStream());
    for (String line = readLine(in); (line != null) && (line.length() > 0); line = readLine(in)) {
      int colon = line.indexOf(':');
      boolean isStatusLine = keys.isEmpty();
      keys.addElement((isStatusLine || (colon < 0)) ? null : line.substring(0, colon).trim());
      values.addElement((isStatusLine || (colon < 0)) ? line : line.substring(colon + 1).trim());
    }
    if (keys.isEmpty()) {
      throw new ProtocolException("No response from " + url);
    }
    int code = getResponseCode();
    if (code >= 400) {
      throw new IOException("Server returned HTTP response code: " + code + " for URL: " + url);
    }
    return in;
  }

  private static String readLine(InputStream in) throws IOException {
    StringBuffer line = new StringBuffer();
    for (int c = in.read(); c != '\n'; c = in.read()) {
      if (c < 0) {
        return (line.length() == 0) ? null : line.toString();
      }
      if (c != '\r') {
        line.append((char) c);
      }
    }
    return line.toString();
  }

  /** The response header is read first (getResponseCode reads field 0, the status line). */
  private void readResponse() {
    if (in == null) {
      try {
        getInputStream();
      } catch (IOException ex) {
        // a status of 400 or above, or no response: the header as far as it came
      }
    }
  }

  public String getHeaderField(int n) {
    readResponse();
    return (n < values.size()) ? (String) values.elementAt(n) : null;
  }

  public String getHeaderFieldKey(int n) {
    readResponse();
    return (n < keys.size()) ? (String) keys.elementAt(n) : null;
  }

  /** The last field of that name (any case). */
  public String getHeaderField(String name) {
    readResponse();
    for (int i = keys.size() - 1; i >= 0; i--) {
      if (name.equalsIgnoreCase((String) keys.elementAt(i))) {
        return (String) values.elementAt(i);
      }
    }
    return null;
  }

  public void disconnect() {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException ex) {
      // closed already
    }
    connected = false;
  }

  public boolean usingProxy() {
    return false;
  }
}
