// Stand-in for the TLS library's HelloRequest (outside code that can't be had): a server's
// request for a new handshake (empty body).
package iaik.security.ssl;

import java.io.IOException;

class HelloRequest extends HandshakeMessage {

  HelloRequest() {
    super(HANDSHAKE_HELLO_REQUEST);
  }

  void readFrom(InputRecord in) throws IOException {
    in.readUInt24Array();
  }

  void writeTo(OutputRecord out) throws IOException {
    out.writeUInt8(HANDSHAKE_HELLO_REQUEST);
    out.writeUInt24(0);
  }
}
