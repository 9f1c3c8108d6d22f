/*
 * Opens connections through HttpsURLConnection and, after standard URL parsing, fills in a default
 * port when none is given: 80 for http, otherwise 443.
 */
package iaik.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

  protected URLConnection openConnection(URL u) throws IOException {
    return new HttpsURLConnection(u);
  }

  protected void parseURL(URL u, String spec, int start, int limit) {
    super.parseURL(u, spec, start, limit);

    if (u.getPort() != -1)
      return;

    // default port for SSL ! set SSL port explicitly !
    int port = 443;
    if (u.getProtocol().equalsIgnoreCase("http"))
      port = 80;
    setURL(u, u.getProtocol(), u.getHost(), port, u.getFile(), u.getRef());
  }
}
