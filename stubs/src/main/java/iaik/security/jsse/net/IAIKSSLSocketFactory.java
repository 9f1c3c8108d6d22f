// Stand-in for the client socket factory of the IAIK JSSE layer (outside code that can't be had):
// sockets on the TLS engine whose client context takes the client certificate from a JSSE
// X509KeyManager (JSSEClientContext) and trusts the server as a JSSE X509TrustManager says.
package iaik.security.jsse.net;

import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLTransport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class IAIKSSLSocketFactory extends SSLSocketFactory {

  private JSSEClientContext context_;

  /** versions: {lowest, highest}; keyManager may be null (no client certificate). */
  public IAIKSSLSocketFactory(X509KeyManager keyManager, X509TrustManager trustManager,
      SecureRandom random, int[] versions, JSSESessionManager sessionManager) {
    context_ = (random == null) ? new JSSEClientContext() : new JSSEClientContext(random);
    context_.setJSSEKeyManager(keyManager);
    context_.setChainVerifier(new TrustManagerVerifier(trustManager));
    context_.setAllowedProtocolVersions(versions[0], versions[1]);
    context_.setSessionManager(sessionManager);
  }

  /** A client socket over s, with a context of its own (a copy of this factory's). */
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    SSLContext context = (SSLContext) context_.clone();
    IAIKSSLSocketWrapper socket = new IAIKSSLSocketWrapper(s, context);
    socket.init(s, context, true);
    return socket;
  }

  public Socket createSocket(String host, int port) throws IOException {
    return createSocket(new Socket(host, port), host, port, true);
  }

  public Socket createSocket(InetAddress address, int port) throws IOException {
    return createSocket(new Socket(address, port), address.getHostName(), port, true);
  }

  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
      throws IOException {
    return createSocket(new Socket(host, port, localAddress, localPort), host, port, true);
  }

  public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
      int localPort) throws IOException {
    return createSocket(new Socket(address, port, localAddress, localPort), address.getHostName(),
      port, true);
  }

  public String[] getDefaultCipherSuites() {
    return IAIKSSLSocketWrapper.names(context_.getEnabledCipherSuiteList());
  }

  public String[] getSupportedCipherSuites() {
    return IAIKSSLSocketWrapper.names(new CipherSuiteList(CipherSuiteList.L_IMPLEMENTED));
  }

  /**
   * Trusts a peer's chain as the X509TrustManager does (a server's for a client context, a
   * client's for a server context); no chain only if null is trusted. A server asks for client
   * certificates of the trust manager's issuers.
   */
  static class TrustManagerVerifier extends ChainVerifier {

    private X509TrustManager trustManager_;

    TrustManagerVerifier(X509TrustManager trustManager) {
      trustManager_ = trustManager;
    }

    public boolean verifyChain(X509Certificate[] chain, SSLTransport transport) {
      if ((chain == null) || (chain.length == 0)) {
        return isTrustedCertificate(null);
      }
      try {
        chain = toJdkCertificates(chain);
        if (transport.getContext() instanceof SSLClientContext) {
          trustManager_.checkServerTrusted(chain,
            transport.getSession().getCipherSuite().getKeyExchangeAlgorithm());
        } else {
          trustManager_.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
        }
        return true;
      } catch (GeneralSecurityException ex) {
        return false;
      }
    }

    /**
     * The chain as the JDK's own certificates: the engine parses with the first provider's
     * CertificateFactory, whose certificates the JDK's trust managers may not verify.
     */
    private static X509Certificate[] toJdkCertificates(X509Certificate[] chain)
        throws GeneralSecurityException {
      CertificateFactory factory = CertificateFactory.getInstance("X.509", "SUN");
      X509Certificate[] jdk = new X509Certificate[chain.length];
      for (int i = 0; i < chain.length; i++) {
        jdk[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(chain[i].getEncoded()));
      }
      return jdk;
    }

    public Principal[] getTrustedPrincipalsArray() {
      X509Certificate[] issuers = trustManager_.getAcceptedIssuers();
      Principal[] principals = new Principal[issuers.length];
      for (int i = 0; i < issuers.length; i++) {
        principals[i] = issuers[i].getSubjectX500Principal();
      }
      return principals;
    }
  }
}
