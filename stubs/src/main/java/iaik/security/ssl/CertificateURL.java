// Stand-in for the TLS library's CertificateURL (outside code that can't be had): a client's
// certificate chain given as URLs (RFC 4366): chain type and the encoded URL and hash list.
package iaik.security.ssl;

import java.io.IOException;

class CertificateURL extends HandshakeMessage {

  private int certChainType;
  private byte[] urlAndHashList;

  CertificateURL(InputRecord in) throws IOException {
    super(HANDSHAKE_CERTIFICATE_URL);
    readFrom(in);
  }

  int getCertChainType() {
    return certChainType;
  }

  Object getURLAndOptionalHashList() {
    return urlAndHashList;
  }

  void readFrom(InputRecord in) throws IOException {
    InputRecord body = new InputRecord(in.readUInt24Array());
    certChainType = body.readUInt8();
    urlAndHashList = body.readUInt16Array();
  }

  void writeTo(OutputRecord out) throws IOException {
    out.writeUInt8(HANDSHAKE_CERTIFICATE_URL);
    out.writeUInt24(urlAndHashList.length + 3);
    out.writeUInt8(certChainType);
    out.writeUInt16Array(urlAndHashList);
  }
}
