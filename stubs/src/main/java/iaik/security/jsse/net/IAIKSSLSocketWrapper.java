// Stand-in for the JSSE socket of the IAIK JSSE layer (outside code that can't be had): a
// javax.net.ssl.SSLSocket that runs the TLS engine (iaik.security.ssl.SSLTransport) over a
// connected socket, as client with a client context or as server with a server context.
package iaik.security.jsse.net;

import iaik.security.jsse.utils.Util;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLException;
import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLTransport;
import iaik.security.ssl.SSLTransportSpi;
import iaik.security.ssl.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class IAIKSSLSocketWrapper extends SSLSocket {

  /** The connected socket the TLS records go over. */
  private Socket socket_;
  private SSLContext context_;
  private boolean clientMode_;
  private boolean sessionCreation_ = true;
  private boolean needClientAuth_;
  private boolean wantClientAuth_;
  private SSLTransport transport_;
  private Vector listeners_ = new Vector();

  IAIKSSLSocketWrapper(Socket socket, SSLContext context) {
    socket_ = socket;
    context_ = context;
  }

  /** The socket to run TLS over, its context, and whether this side is the client. */
  void init(Socket socket, SSLContext context, boolean clientMode) throws IOException {
    if (!socket.isConnected()) {
      throw new SocketException("Socket is not connected");
    }
    socket_ = socket;
    context_ = context;
    clientMode_ = clientMode;
  }

  /**
   * The TLS connection, made on first use. A client mode socket with a server context takes a
   * client context with the same settings; a server mode socket needs a server context.
   */
  private synchronized SSLTransport getTransport() throws IOException {
    if (transport_ == null) {
      if (clientMode_ && !(context_ instanceof SSLClientContext)) {
        context_ = new SSLClientContext(context_);
      } else if (!clientMode_ && !(context_ instanceof SSLServerContext)) {
        throw new SSLException("Server mode needs a server context");
      }
      socket_.setTcpNoDelay(true);
      transport_ = new SSLTransport(new SSLTransportSpi(context_, clientMode_) {
        {
          socket = socket_;
        }

        protected InputStream engineGetInputStream() throws IOException {
          return socket_.getInputStream();
        }

        protected OutputStream engineGetOutputStream() throws IOException {
          return socket_.getOutputStream();
        }

        protected void engineClose() throws IOException {
          socket_.close();
        }
      });
    }
    return transport_;
  }

  /** The session cache of the context; one of its own for a context that has none. */
  private synchronized JSSESessionManager getSessionManager() {
    if (!(context_.getSessionManager() instanceof JSSESessionManager)) {
      context_.setSessionManager(new JSSESessionManager());
    }
    return (JSSESessionManager) context_.getSessionManager();
  }

  /**
   * Runs the handshake unless it has run; without session creation only a known session may be
   * resumed. The listeners hear of the handshake this call ran.
   */
  public void startHandshake() throws IOException {
    SSLTransport transport = getTransport();
    boolean started = (transport.getSession() != null);
    JSSESessionManager manager = getSessionManager();
    transport.startHandshake();
    Session session = transport.getSession();
    if (started || (session == null)) {
      return;
    }
    if (!sessionCreation_ && !manager.contains(session)) {
      transport.close();
      throw new SSLException("Session creation is not enabled");
    }
    HandshakeCompletedEvent event = new HandshakeCompletedEvent(this,
      manager.getSessionWrapper(session, transport));
    for (int i = 0; i < listeners_.size(); i++) {
      ((HandshakeCompletedListener) listeners_.elementAt(i)).handshakeCompleted(event);
    }
  }

  /** The session, after a handshake run if none has; an invalid one if it fails. */
  public SSLSession getSession() {
    try {
      startHandshake();
    } catch (IOException ex) {
      // no session: the wrapper of none
    }
    SSLTransport transport = transport_;
    return (transport == null) ? null
      : getSessionManager().getSessionWrapper(transport.getSession(), transport);
  }

  /** The handshake runs first. */
  public InputStream getInputStream() throws IOException {
    startHandshake();
    return getTransport().getInputStream();
  }

  /** The handshake runs first. */
  public OutputStream getOutputStream() throws IOException {
    startHandshake();
    return getTransport().getOutputStream();
  }

  public synchronized void close() throws IOException {
    if (transport_ != null) {
      transport_.close();
    }
    socket_.close();
  }

  public String[] getSupportedCipherSuites() {
    return names(new CipherSuiteList(CipherSuiteList.L_IMPLEMENTED));
  }

  public String[] getEnabledCipherSuites() {
    return names(context_.getEnabledCipherSuiteList());
  }

  static String[] names(CipherSuiteList list) {
    CipherSuite[] suites = list.toArray();
    String[] names = new String[suites.length];
    for (int i = 0; i < suites.length; i++) {
      names[i] = suites[i].getName();
    }
    return names;
  }

  public void setEnabledCipherSuites(String[] suites) {
    context_.setEnabledCipherSuiteList(Util.fromStringArray(suites));
  }

  public String[] getSupportedProtocols() {
    return Util.supportedProtocolVersions_;
  }

  public String[] getEnabledProtocols() {
    return Util.toProtocol(context_.getAllowedProtocolVersions());
  }

  public void setEnabledProtocols(String[] protocols) {
    int[] versions = Util.toProtocolVersion(protocols);
    context_.setAllowedProtocolVersions(versions[0], versions[1]);
  }

  public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
    listeners_.addElement(listener);
  }

  public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
    if (!listeners_.removeElement(listener)) {
      throw new IllegalArgumentException("Listener not registered");
    }
  }

  /** Before the handshake only. */
  public synchronized void setUseClientMode(boolean mode) {
    if (transport_ != null) {
      throw new IllegalArgumentException("Handshake has begun");
    }
    clientMode_ = mode;
  }

  public boolean getUseClientMode() {
    return clientMode_;
  }

  /** A server asks for a client certificate and refuses a client without one. */
  public void setNeedClientAuth(boolean need) {
    needClientAuth_ = need;
    wantClientAuth_ = false;
    if (context_ instanceof SSLServerContext) {
      ((SSLServerContext) context_).setRequestClientCertificate(need);
      if (need) {
        context_.getChainVerifier().removeTrustedCertificate(null);
      }
    }
  }

  public boolean getNeedClientAuth() {
    return needClientAuth_;
  }

  /** A server asks for a client certificate and lets a client without one through. */
  public void setWantClientAuth(boolean want) {
    wantClientAuth_ = want;
    needClientAuth_ = false;
    if (context_ instanceof SSLServerContext) {
      ((SSLServerContext) context_).setRequestClientCertificate(want);
      if (want) {
        context_.getChainVerifier().addTrustedCertificate(null);
      }
    }
  }

  public boolean getWantClientAuth() {
    return wantClientAuth_;
  }

  public void setEnableSessionCreation(boolean flag) {
    sessionCreation_ = flag;
  }

  public boolean getEnableSessionCreation() {
    return sessionCreation_;
  }

  public InetAddress getInetAddress() {
    return socket_.getInetAddress();
  }

  public int getPort() {
    return socket_.getPort();
  }

  public InetAddress getLocalAddress() {
    return socket_.getLocalAddress();
  }

  public int getLocalPort() {
    return socket_.getLocalPort();
  }

  public boolean isConnected() {
    return socket_.isConnected();
  }

  public boolean isClosed() {
    return socket_.isClosed();
  }

  public void setSoTimeout(int timeout) throws SocketException {
    socket_.setSoTimeout(timeout);
  }

  public int getSoTimeout() throws SocketException {
    return socket_.getSoTimeout();
  }

  public String toString() {
    return "IAIKSSLSocketWrapper[" + socket_ + "]";
  }
}
