// Stand-in for the server socket factory of the IAIK JSSE layer (outside code that can't be had):
// server sockets on the TLS engine (IAIKSSLServerSocketWrapper), each with a server context of
// its own holding the server credentials of a JSSE X509KeyManager and trusting clients as a JSSE
// X509TrustManager says.
package iaik.security.jsse.net;

import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLServerContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class IAIKSSLServerSocketFactory extends SSLServerSocketFactory implements KeyTypeNames {

  private X509KeyManager keyManager_;
  private X509TrustManager trustManager_;
  private int[] versions_;
  private JSSESessionManager sessionManager_;

  /** versions: {lowest, highest}; keyManager may be null (only anonymous suites then). */
  public IAIKSSLServerSocketFactory(X509KeyManager keyManager, X509TrustManager trustManager,
      int[] versions, JSSESessionManager sessionManager) {
    keyManager_ = keyManager;
    trustManager_ = trustManager;
    versions_ = versions;
    sessionManager_ = sessionManager;
  }

  /**
   * The credentials of the key manager's RSA, DSA and DH server aliases, the suites they serve;
   * a client without certificate is trusted until client authentication is needed.
   */
  private SSLServerContext newContext() {
    SSLServerContext context = new SSLServerContext();
    String[] types = { RSA, DSA, DH };
    for (int t = 0; (keyManager_ != null) && (t < types.length); t++) {
      String[] aliases = keyManager_.getServerAliases(types[t], null);
      for (int i = 0; (aliases != null) && (i < aliases.length); i++) {
        X509Certificate[] chain = keyManager_.getCertificateChain(aliases[i]);
        PrivateKey key = keyManager_.getPrivateKey(aliases[i]);
        if ((chain != null) && (chain.length > 0) && (key != null)) {
          context.addCredentials(chain, key);
        }
      }
    }
    context.setChainVerifier(new IAIKSSLSocketFactory.TrustManagerVerifier(trustManager_));
    context.getChainVerifier().addTrustedCertificate(null);
    context.setAllowedProtocolVersions(versions_[0], versions_[1]);
    context.updateCipherSuites();
    context.setSessionManager(sessionManager_);
    return context;
  }

  public ServerSocket createServerSocket(int port) throws IOException {
    return new IAIKSSLServerSocketWrapper(port, newContext());
  }

  public ServerSocket createServerSocket(int port, int backlog) throws IOException {
    return new IAIKSSLServerSocketWrapper(port, backlog, newContext());
  }

  public ServerSocket createServerSocket(int port, int backlog, InetAddress address)
      throws IOException {
    return new IAIKSSLServerSocketWrapper(port, backlog, address, newContext());
  }

  public String[] getDefaultCipherSuites() {
    return IAIKSSLSocketWrapper.names(newContext().getEnabledCipherSuiteList());
  }

  public String[] getSupportedCipherSuites() {
    return IAIKSSLSocketWrapper.names(new CipherSuiteList(CipherSuiteList.L_IMPLEMENTED));
  }
}
