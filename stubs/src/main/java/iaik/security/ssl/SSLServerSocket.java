// Stand-in for the TLS library's SSLServerSocket (outside code that can't be had): a server
// socket whose accepted connections talk TLS with the server context.
package iaik.security.ssl;

import java.io.IOException;
import java.net.Socket;

public class SSLServerSocket extends java.net.ServerSocket {

  private SSLServerContext context;

  public SSLServerSocket(int port, SSLServerContext context) throws IOException {
    super(port);
    this.context = context;
  }

  /** An SSLSocket; the handshake runs on its first use. */
  public Socket accept() throws IOException {
    SSLSocket socket = new SSLSocket(context);
    implAccept(socket);
    return socket;
  }
}
