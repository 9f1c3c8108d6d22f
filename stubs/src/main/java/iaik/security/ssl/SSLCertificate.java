// Stand-in for the TLS library's Certificate handshake message (outside code that can't be had):
// a certificate chain, sender's certificate first.
package iaik.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

class SSLCertificate extends HandshakeMessage {

  private X509Certificate[] chain;

  SSLCertificate(X509Certificate[] chain) {
    super(HANDSHAKE_CERTIFICATE);
    this.chain = chain;
  }

  SSLCertificate(InputRecord in) throws IOException {
    super(HANDSHAKE_CERTIFICATE);
    readFrom(in);
  }

  X509Certificate[] getCertificateChain() {
    return chain;
  }

  void readFrom(InputRecord in) throws IOException {
    InputRecord list = new InputRecord(new InputRecord(in.readUInt24Array()).readUInt24Array());
    Vector v = new Vector();
    try {
      CertificateFactory cf = SecurityProvider.getSecurityProvider().getCertificateFactory();
      while (list.available() > 0) {
        v.addElement(cf.generateCertificate(new ByteArrayInputStream(list.readUInt24Array())));
      }
    } catch (GeneralSecurityException ex) {
      throw new SSLException("Bad certificate: " + ex, 2, 42, false);
    }
    chain = new X509Certificate[v.size()];
    v.copyInto(chain);
  }

  void writeTo(OutputRecord out) throws IOException {
    ExtensionOutputRecord list = new ExtensionOutputRecord();
    try {
      for (int i = 0; i < chain.length; i++) {
        list.writeUInt24Array(chain[i].getEncoded());
      }
    } catch (GeneralSecurityException ex) {
      throw new SSLException("Cannot encode certificate: " + ex);
    }
    out.writeUInt8(HANDSHAKE_CERTIFICATE);
    out.writeUInt24(list.size() + 3);
    out.writeUInt24Array(list.toByteArray());
  }
}
