// Stand-in for the TLS library's NewSessionTicket (outside code that can't be had): a session
// ticket the server issues (RFC 5077); empty if it cannot issue one.
package iaik.security.ssl;

import java.io.IOException;

class NewSessionTicket extends HandshakeMessage {

  private int lifetime;
  private byte[] ticket;

  NewSessionTicket() {
    this(0, new byte[0]);
  }

  /** @param lifetime the lifetime hint in seconds */
  NewSessionTicket(int lifetime, byte[] ticket) {
    super(HANDSHAKE_NEW_SESSION_TICKET);
    this.lifetime = lifetime;
    this.ticket = ticket;
  }

  void readFrom(InputRecord in) throws IOException {
    InputRecord body = new InputRecord(in.readUInt24Array());
    lifetime = body.readUInt32();
    ticket = body.readUInt16Array();
  }

  void writeTo(OutputRecord out) throws IOException {
    out.writeUInt8(HANDSHAKE_NEW_SESSION_TICKET);
    out.writeUInt24(ticket.length + 6);
    out.writeUInt32(lifetime);
    out.writeUInt16Array(ticket);
  }
}
