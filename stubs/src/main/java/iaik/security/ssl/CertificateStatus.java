// Stand-in for the TLS library's CertificateStatus (outside code that can't be had): the status
// response (e.g. OCSP) for the server certificate (RFC 4366).
package iaik.security.ssl;

import java.io.IOException;

class CertificateStatus extends HandshakeMessage {

  private int statusType;
  private byte[] response;

  CertificateStatus(int statusType, byte[] response) {
    super(HANDSHAKE_CERTIFICATE_STATUS);
    this.statusType = statusType;
    this.response = response;
  }

  void readFrom(InputRecord in) throws IOException {
    InputRecord body = new InputRecord(in.readUInt24Array());
    statusType = body.readUInt8();
    response = body.readUInt24Array();
  }

  void writeTo(OutputRecord out) throws IOException {
    out.writeUInt8(HANDSHAKE_CERTIFICATE_STATUS);
    out.writeUInt24(response.length + 4);
    out.writeUInt8(statusType);
    out.writeUInt24Array(response);
  }
}
