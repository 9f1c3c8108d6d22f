// Stand-in for the TLS library's ServerHelloDone (outside code that can't be had): the end of the
// server's first flight (empty body).
package iaik.security.ssl;

import java.io.IOException;

class ServerHelloDone extends HandshakeMessage {

  ServerHelloDone() {
    super(HANDSHAKE_SERVER_HELLO_DONE);
  }

  void readFrom(InputRecord in) throws IOException {
    in.readUInt24Array();
  }

  void writeTo(OutputRecord out) throws IOException {
    out.writeUInt8(HANDSHAKE_SERVER_HELLO_DONE);
    out.writeUInt24(0);
  }
}
