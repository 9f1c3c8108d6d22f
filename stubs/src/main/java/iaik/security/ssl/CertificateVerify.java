// Stand-in for the TLS library's CertificateVerify (outside code that can't be had): the client's
// signature over the handshake messages, proving it holds its certificate's key.
package iaik.security.ssl;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;

class CertificateVerify extends HandshakeMessage {

  private byte[] signature;

  CertificateVerify(PrivateKey key, Handshaker handshaker) throws IOException {
    super(HANDSHAKE_CERTIFICATE_VERIFY);
    signature = Handshaker.sign(key, handshaker.getCertificateVerifyHash());
  }

  CertificateVerify(InputRecord in) throws IOException {
    super(HANDSHAKE_CERTIFICATE_VERIFY);
    readFrom(in);
  }

  boolean verifySignature(PublicKey key, Handshaker handshaker) throws IOException {
    return Handshaker.verify(key, handshaker.getCertificateVerifyHash(), signature);
  }

  void readFrom(InputRecord in) throws IOException {
    signature = new InputRecord(in.readUInt24Array()).readUInt16Array();
  }

  void writeTo(OutputRecord out) throws IOException {
    out.writeUInt8(HANDSHAKE_CERTIFICATE_VERIFY);
    out.writeUInt24(signature.length + 2);
    out.writeUInt16Array(signature);
  }
}
