// Stand-in for the SSLContext base of the IAIK JSSE layer (outside code that can't be had): a
// JSSE SSLContextSpi on the TLS engine. Each subclass names its protocol by getSSLVersion(),
// which gives the versions its sockets allow; init takes the JDK's key and trust managers.
package iaik.security.jsse;

import iaik.security.jsse.net.IAIKSSLServerSocketFactory;
import iaik.security.jsse.net.IAIKSSLSocketFactory;
import iaik.security.jsse.net.JSSESessionManager;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public abstract class IAIKSSLContext extends SSLContextSpi {

  /**
   * {lowest, highest} version of each getSSLVersion(): 0 SSL (SSL 3.0 to TLS 1.1), 1 SSLv2 (SSL
   * 2.0, which the engine does not speak), 2 SSLv3, 3 TLSv1, 4 TLSv1.1, 5 TLS (TLS 1.0 and 1.1).
   */
  private static final int[][] VERSIONS = { { 0x0300, 0x0302 }, { 0x0002, 0x0002 },
    { 0x0300, 0x0300 }, { 0x0301, 0x0301 }, { 0x0302, 0x0302 }, { 0x0301, 0x0302 } };

  private JSSESessionManager clientSessions_ = new JSSESessionManager();
  private JSSESessionManager serverSessions_ = new JSSESessionManager();
  private SSLSocketFactory socketFactory_;
  private SSLServerSocketFactory serverSocketFactory_;

  /** The protocol of this context, as VERSIONS lists them. */
  public abstract int getSSLVersion();

  /**
   * The first X509KeyManager (none: no own certificate) and X509TrustManager (none given: the
   * default TrustManagerFactory's, from the JDK's trust store).
   */
  protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random)
      throws KeyManagementException {
    X509KeyManager keyManager = null;
    for (int i = 0; (km != null) && (i < km.length) && (keyManager == null); i++) {
      if (km[i] instanceof X509KeyManager) {
        keyManager = (X509KeyManager) km[i];
      }
    }
    if (tm == null) {
      try {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        tm = tmf.getTrustManagers();
      } catch (GeneralSecurityException ex) {
        throw new KeyManagementException("No default trust manager: " + ex);
      }
    }
    X509TrustManager trustManager = null;
    for (int i = 0; (i < tm.length) && (trustManager == null); i++) {
      if (tm[i] instanceof X509TrustManager) {
        trustManager = (X509TrustManager) tm[i];
      }
    }
    if (trustManager == null) {
      throw new KeyManagementException("No X509TrustManager");
    }
    int[] versions = VERSIONS[getSSLVersion()];
    socketFactory_ = new IAIKSSLSocketFactory(keyManager, trustManager, random, versions, clientSessions_);
    serverSocketFactory_ = new IAIKSSLServerSocketFactory(keyManager, trustManager, versions, serverSessions_);
  }

  protected SSLSocketFactory engineGetSocketFactory() {
    if (socketFactory_ == null) {
      throw new IllegalStateException("SSLContext not initialized");
    }
    return socketFactory_;
  }

  protected SSLServerSocketFactory engineGetServerSocketFactory() {
    if (serverSocketFactory_ == null) {
      throw new IllegalStateException("SSLContext not initialized");
    }
    return serverSocketFactory_;
  }

  /** The engine runs over sockets only. */
  protected SSLEngine engineCreateSSLEngine() {
    throw new UnsupportedOperationException("No SSLEngine on the TLS engine");
  }

  protected SSLEngine engineCreateSSLEngine(String host, int port) {
    throw new UnsupportedOperationException("No SSLEngine on the TLS engine");
  }

  protected SSLSessionContext engineGetServerSessionContext() {
    return serverSessions_;
  }

  protected SSLSessionContext engineGetClientSessionContext() {
    return clientSessions_;
  }
}
