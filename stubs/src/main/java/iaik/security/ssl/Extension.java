// Stand-in for the TLS library's hello extension base (outside code that can't be had): one TLS
// extension (RFC 4366), its type and its encoded data.
package iaik.security.ssl;

class Extension {

  private ExtensionType type;
  byte[] data;
  private boolean critical;

  Extension(ExtensionType type, byte[] data) {
    this.type = type;
    this.data = (data == null) ? new byte[0] : data;
  }

  ExtensionType getType() {
    return type;
  }

  /** Whether the handshake fails if this extension cannot be served; set by its owner. */
  boolean isCritical() {
    return critical;
  }

  void setCritical(boolean critical) {
    this.critical = critical;
  }

  public String toString() {
    return type.toString();
  }
}
