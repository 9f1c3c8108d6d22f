// Stand-in for the TLS library's SSLCommunication (outside code that can't be had): what a TLS
// connection over a socket or over any streams offers its user.
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SSLCommunication {

  /** Handshake debug output goes to this stream (null: none). */
  void setDebugStream(OutputStream out);

  void startHandshake() throws IOException;

  InputStream getInputStream() throws IOException;

  OutputStream getOutputStream() throws IOException;

  void close() throws IOException;
}
