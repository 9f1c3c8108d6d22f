// Stand-in for the TLS library's SSLSocket (outside code that can't be had): a TCP socket that
// talks TLS, as client (connected by the constructor) or as server (from SSLServerSocket.accept).
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SSLSocket extends Socket implements SSLCommunication {

  private SSLContext context;
  private boolean clientMode;
  private SSLTransport transport;

  /** A client connection to host:port; the handshake runs on first use. */
  public SSLSocket(String host, int port, SSLContext context) throws IOException {
    super(host, port);
    this.context = context;
    this.clientMode = true;
  }

  /** An unconnected server side socket for SSLServerSocket.accept. */
  SSLSocket(SSLServerContext context) {
    this.context = context;
  }

  synchronized SSLTransport getTransport() throws IOException {
    if (transport == null) {
      // each record is written at once; waiting to join small ones only stalls the handshake
      setTcpNoDelay(true);
      transport = new SSLTransport(new SSLTransportSpi(context, clientMode) {
        {
          socket = SSLSocket.this;
        }

        protected InputStream engineGetInputStream() throws IOException {
          return SSLSocket.super.getInputStream();
        }

        protected OutputStream engineGetOutputStream() throws IOException {
          return SSLSocket.super.getOutputStream();
        }

        protected void engineClose() throws IOException {
          SSLSocket.super.close();
        }
      });
    }
    return transport;
  }

  public void setDebugStream(OutputStream out) {
    try {
      getTransport().setDebugStream(out);
    } catch (IOException ex) {
      // closed: nothing to debug
    }
  }

  public void startHandshake() throws IOException {
    getTransport().startHandshake();
  }

  /** The session of the handshake, null before one. */
  public Session getSession() throws IOException {
    return getTransport().getSession();
  }

  public InputStream getInputStream() throws IOException {
    return getTransport().getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    return getTransport().getOutputStream();
  }

  public synchronized void close() throws IOException {
    if (transport != null) {
      transport.close();
    }
    super.close();
  }
}
