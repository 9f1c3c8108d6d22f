// Stand-in for the TLS library's session_ticket extension (outside code that can't be had): the
// ticket a client sends (RFC 5077), or locally the lifetime of the tickets a server issues.
package iaik.security.ssl;

class SessionTicket extends Extension {

  static final ExtensionType TYPE = new ExtensionType(35, "session_ticket");

  private int lifetime;

  SessionTicket(byte[] ticket) {
    super(TYPE, ticket);
  }

  /** Server side: tickets valid for lifetime seconds. */
  SessionTicket(int lifetime) {
    super(TYPE, null);
    this.lifetime = lifetime;
  }

  int getTicketLifetime() {
    return lifetime;
  }

  /** The ticket, null if the extension is empty. */
  byte[] getTicket() {
    return (data.length == 0) ? null : data;
  }
}
