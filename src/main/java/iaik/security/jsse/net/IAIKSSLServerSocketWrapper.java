package iaik.security.jsse.net;

import iaik.security.jsse.utils.Debug;
import iaik.security.jsse.utils.Util;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLServerContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * Extension of the JSSE <code>SSLServerSocket</code> class.
 * The class which uses IAIKs SSL/TLS implementation.
 */
public class IAIKSSLServerSocketWrapper extends SSLServerSocket {

  /** The debug facility. */
  private static Debug debug_ = Debug.getInstance();

  /** The server context of this SSL socket. */
  private SSLServerContext serverContext_ = null;

  /** The protocols which are enabled for the SSL connection. */
  private String[] enabledProtocols_;

  /** Set to <code>true</code> if the socket should be in the client mode. */
  private boolean clientMode_ = false;

  /** If new SSL session creation is allowed. */
  private boolean sessionCreation_ = true;

  /** Whether a missing client certificate is trusted (client authentication only wanted, not needed). */
  private boolean nullTrusted_ = true;

  /**
   * Creates an SSL server socket.
   * @param port the port for this socket.
   * @param ctx the current SSL server context.
   * @exception IOException if something went wrong while creating the SSL
   *            socket.
   */
  protected IAIKSSLServerSocketWrapper(int port, SSLServerContext ctx)
      throws IOException {
    super(port);
    serverContext_ = ctx;
  }

  /**
   * Creates an SSL server socket.
   * @param port the port for this socket.
   * @param backlog the maximum length that the connection queue will be held on.
   * @param ctx the current SSL server context.
   * @exception IOException if something went wrong while creating the SSL
   *            socket.
   */
  protected IAIKSSLServerSocketWrapper(int port, int backlog,
      SSLServerContext ctx) throws IOException {
    super(port, backlog);
    serverContext_ = ctx;
  }

  /**
   * Creates an SSL server socket.
   * @param port the port for this socket.
   * @param backlog the maximum length that the connection queue will be held on.
   * @param address the address associated with this SSL socket.
   * @param ctx the current SSL server context.
   * @exception IOException if something went wrong while creating the SSL 
   *            socket.
   */
  protected IAIKSSLServerSocketWrapper(int port, int backlog,
      InetAddress address, SSLServerContext ctx) throws IOException {
    super(port, backlog, address);
    serverContext_ = ctx;
  }

  /**
   * {@inheritDoc}
   * 
   * @see java.net.ServerSocket#accept()
   */
  public Socket accept() throws IOException {
    // The accepted plain socket is wrapped with the server context that every accepted socket
    // shares, in the mode setUseClientMode chose.
    Socket socket = super.accept();
    IAIKSSLSocketWrapper sslSocket = new IAIKSSLSocketWrapper(socket,
        serverContext_);
    sslSocket.init(socket, serverContext_, clientMode_);
    // Session creation is copied at accept time, so later calls affect only sockets accepted
    // afterwards.
    sslSocket.setEnableSessionCreation(sessionCreation_);
    return sslSocket;
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.net.ssl.SSLServerSocket#getEnabledCipherSuites()
   */
  public String[] getEnabledCipherSuites() {
    CipherSuite[] list = serverContext_.getEnabledCipherSuiteList().toArray();
    String[] s = new String[list.length];
    for (int i = 0; i < s.length; i++) {
      s[i] = list[i].toString();
    }
    return s;
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.net.ssl.SSLServerSocket#setEnabledCipherSuites(String[])
   */
  public void setEnabledCipherSuites(String[] suites) {
    // This changes the shared server context, so the new list applies to every socket accepted
    // later.
    serverContext_.setEnabledCipherSuiteList(Util.fromStringArray(suites));
    serverContext_.updateCipherSuites();
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.net.ssl.SSLServerSocket#getSupportedCipherSuites()
   */
  public String[] getSupportedCipherSuites() {
    // A fresh list is built on each call, independent of the server context.
    CipherSuiteList list = new CipherSuiteList(3);
    String[] s = new String[list.size()];
    for (int i = 0; i < list.size(); i++) {
      s[i] = ((CipherSuite) list.elementAt(i)).getName();
    }
    return s;
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.net.ssl.SSLServerSocket#getSupportedProtocols()
   */
  public String[] getSupportedProtocols() {
    return Util.supportedProtocolVersions_;
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.net.ssl.SSLServerSocket#getEnabledProtocols()
   */
  public String[] getEnabledProtocols() {
    String[] protocols;
    // Once protocols are set, the caller's own array is returned, not a copy; otherwise they are
    // derived from the context.
    if (enabledProtocols_ != null) {
      protocols = enabledProtocols_;
    } else {
      protocols = Util.toProtocol(serverContext_.getAllowedProtocolVersions());
    }
    return protocols;
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.net.ssl.SSLServerSocket#setEnabledProtocols(String[])
   */
  public void setEnabledProtocols(String[] protocols) {
    int[] protocolVersions = Util.toProtocolVersion(protocols);
    // Only the first two converted values reach the context, and it changes before the array is
    // stored, so a failing conversion keeps the old setting.
    serverContext_.setAllowedProtocolVersions(protocolVersions[0],
        protocolVersions[1]);
    enabledProtocols_ = protocols;
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.net.ssl.SSLServerSocket#setNeedClientAuth(boolean)
   */
  public void setNeedClientAuth(boolean flag) {
    // A false flag only stops certificate requests; it leaves the null trust entry and
    // nullTrusted_ unchanged.
    serverContext_.setRequestClientCertificate(flag);
    if (flag) {
      // Removing the null trusted entry makes a missing client certificate fail; nullTrusted_
      // tracks it so need and want exclude each other.
      serverContext_.getChainVerifier().removeTrustedCertificate(null);
      nullTrusted_ = false;
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.net.ssl.SSLServerSocket#getNeedClientAuth()
   */
  public boolean getNeedClientAuth() {
    // True only while certificates are requested and a missing one is not accepted.
    return serverContext_.getRequestClientCertificate() && !nullTrusted_;
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.net.ssl.SSLServerSocket#setUseClientMode(boolean)
   */
  public void setUseClientMode(boolean flag) {
    clientMode_ = flag;
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.net.ssl.SSLServerSocket#getUseClientMode()
   */
  public boolean getUseClientMode() {
    return clientMode_;
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.net.ssl.SSLServerSocket#setEnableSessionCreation(boolean)
   */
  public void setEnableSessionCreation(boolean flag) {
    sessionCreation_ = flag;
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.net.ssl.SSLServerSocket#getEnableSessionCreation()
   */
  public boolean getEnableSessionCreation() {
    return sessionCreation_;
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.net.ssl.SSLServerSocket#setWantClientAuth(boolean)
   */
  public void setWantClientAuth(boolean want) {
    // A false flag only stops certificate requests and keeps the current null trust entry.
    serverContext_.setRequestClientCertificate(want);
    if (want) {
    	// Trusting null lets a client without a certificate through while one is still requested.
    	serverContext_.getChainVerifier().addTrustedCertificate(null);    	
    	nullTrusted_ = true;
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.net.ssl.SSLServerSocket#getWantClientAuth()
   */
  public boolean getWantClientAuth() {
    return serverContext_.getRequestClientCertificate() && nullTrusted_;
  }
}
