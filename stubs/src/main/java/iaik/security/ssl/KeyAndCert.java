// Stand-in for the TLS library's KeyAndCert (outside code that can't be had): a certificate chain
// with the private key of its first certificate.
package iaik.security.ssl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class KeyAndCert {

  private X509Certificate[] chain;
  private PrivateKey key;

  public KeyAndCert(X509Certificate[] chain, PrivateKey key) {
    this.chain = chain;
    this.key = key;
  }

  public X509Certificate[] getCertificateChain() {
    return chain;
  }

  public PrivateKey getPrivateKey() {
    return key;
  }

  /**
   * The status response (e.g. OCSP) of the certificate for a status_request extension; this
   * engine holds none for its credentials, so there is nothing to send (null).
   */
  public byte[] getCertificateStatus(int statusType, Object statusRequest, SSLTransport transport)
    throws SSLException {
    return null;
  }
}
